package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.device.DeviceConfig;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.pelrevex.display4.HostedTheApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

/** The client alert and the provisioning check, against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class BackendCallsTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = HostedTheApp.startBackend(new File("stubs/backend/backend-data.json"));
    }

    @After
    public void stopBackend() {
        HostedTheApp.stopBackend(backend);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    }

    @Test
    public void alertArrivesWithTheFieldsSent() throws Exception {
        DeviceConfig.setLocationKey("LK-101");
        NetworkHelper.logEvent(1_700_000_000_000L, "PowerRemoval");
        waitFor(() -> !backend.getState().getClientAlerts().isEmpty());
        List<JsonObject> alerts = backend.getState().getClientAlerts();
        assertEquals(1, alerts.size());
        assertEquals("PowerRemoval", alerts.get(0).get("EventType").getAsString());
        assertEquals("LK-101", alerts.get(0).get("KEY").getAsString());
        assertEquals(DeviceConfig.getScid(), alerts.get(0).get("WIFI").getAsString());
    }

    @Test
    public void provisionedModelIsRecorded() throws Exception {
        DeviceConfig.setScModelProvisionable(false);
        DeviceUtils.ProvisionHelper.checkModelProvisioned();
        waitFor(DeviceConfig::getScModelProvisionable);
        assertEquals(1, backend.getState().getRequests("get_provisioned").size());
        assertTrue(DeviceConfig.getScModelProvisionable());
    }
}
