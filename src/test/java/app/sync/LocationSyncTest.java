package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.campaign.ApiStats;
import app.campaign.PreferencesManager;

import java.io.File;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.data.PreferencesDisplay;
import net.pelrevex.display4.manager.PreferencesFixture;
import net.pelrevex.display4.manager.PreferencesLocation;
import net.pelrevex.display4.manager.PreferencesSensorPad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

/**
 * LocationSync against the backend stand-in: the location of enrolment 1000000001 (location 101 in
 * stubs/backend/backend-data.json) is fetched with its ecode hash and held as parsed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class LocationSyncTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = HostedTheApp.startBackend(new File("stubs/backend/backend-data.json"));
    }

    @After
    public void stopBackend() {
        HostedTheApp.stopBackend(backend);
    }

    @Test
    public void syncStoresTheServersLocation() {
        String hash = backend.getState().getEnrolment("1000000001").get("ECODE_HASH").getAsString();
        LocationSync sync = new LocationSync(hash, 101);

        assertTrue(sync.syncFromServer());

        assertEquals(1, sync.getLocations().size());
        PreferencesLocation location = (PreferencesLocation) sync.getLocations().get(101);
        assertEquals("Demo Store Toronto", location.name);
        assertEquals("LOC101KEY", location.key);
        assertEquals("CA-0101", location.code);
        assertEquals(1, location.version);
        assertEquals(2, location.fixtures.size());
        PreferencesFixture fixture = (PreferencesFixture) location.fixtures.get(11);
        assertEquals("Front wall", fixture.name);
        assertEquals(2, fixture.displays.size());
        assertEquals(1, fixture.displayds.size());
        PreferencesDisplay display = (PreferencesDisplay) fixture.displays.get(111);
        assertEquals(1, display.type);
        assertEquals("Tablet A", display.tag);
        assertEquals("samsung", display.manufacturer);
        assertEquals("SM-T510", display.model);
        assertEquals("QR0000000151", display.ctlSCID);
        assertEquals("PAD000000161", display.padSCID);
        PreferencesSensorPad pad = (PreferencesSensorPad) location.sensorpads.get(161);
        assertEquals(111, pad.displayID);
        assertEquals(1, location.controllers.size());
        assertEquals(1, location.remoteds.size());

        ApiStats stats = (ApiStats) PreferencesManager.getInstance().getExtraCampaigns().get(22);
        assertEquals(1, stats.successCount);
        assertEquals(hash, backend.getState().getRequests("manager-location10").get(0).get("HASH").getAsString());

        // the held location goes up at its current version, so the server has nothing new to send
        assertFalse(sync.syncFromServer());
        assertEquals(1, backend.getState().getRequests("manager-location10").get(1).getAsJsonArray("LOCATION").size());
        assertEquals(2, stats.successCount);
    }
}
