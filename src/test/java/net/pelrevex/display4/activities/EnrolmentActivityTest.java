package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.campaign.PreferencesManager;
import app.databinding.EnrolmentBinding;
import app.device.DeviceConfig;
import app.device.PreferenceCache;

import com.elrilia.networkbroadcast.CommandTCP;
import com.elrilia.networkbroadcast.MessageTCP;
import com.elrilia.networkbroadcast.TypeTCP;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.InformationDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;

/** The enrolment screen against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class EnrolmentActivityTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        PreferenceCache.clear(TheApp.getInstance());
        backend = HostedTheApp.startBackend(new File("stubs/backend/backend-data.json"));
    }

    @After
    public void stopBackend() {
        HostedTheApp.stopBackend(backend);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper while the screen's background thread works, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The main screen's enrol row opens the enrolment screen; the screen as that intent starts it. */
    private static EnrolmentActivity openFromMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Object binding = DataBindingUtil.findBinding(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
        Field row = binding.getClass().getDeclaredField("enrollRowLayout");
        row.setAccessible(true);
        ((View) row.get(binding)).performClick();
        Intent next = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(EnrolmentActivity.class.getName(), next.getComponent().getClassName());
        // The main screen's own first-run start (the terms, the settings being cleared) is dropped,
        // so a later wait for a started activity sees only what the enrolment screen starts.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        return open(next);
    }

    private static EnrolmentActivity open(Intent intent) {
        ActivityController<EnrolmentActivity> controller = Robolectric.buildActivity(EnrolmentActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void validate(EnrolmentActivity screen, String code) {
        EnrolmentBinding views = EnrolmentActivity.getBinding(screen);
        views.code.setText(code);
        views.buttonValidate.performClick();
    }

    private static JsonObject fixture(JsonObject location, String fixtureId) {
        for (JsonElement f : location.getAsJsonArray("FIXTURE")) {
            if (fixtureId.equals(f.getAsJsonObject().get("ID").getAsString())) {
                return f.getAsJsonObject();
            }
        }
        return null;
    }

    private static String displayMac(JsonObject location, String displayId) {
        for (JsonElement f : location.getAsJsonArray("FIXTURE")) {
            for (JsonElement d : f.getAsJsonObject().getAsJsonArray("DISPLAY")) {
                if (displayId.equals(d.getAsJsonObject().get("ID").getAsString())) {
                    return d.getAsJsonObject().get("MAC").getAsString();
                }
            }
        }
        return null;
    }

    @Test
    public void goodCodeEnrolsTheDeviceAndReturnsToTheMainScreen() throws Exception {
        EnrolmentActivity screen = openFromMainScreen();
        // Location 201 has one fixture with one free display: the screen enrols there by itself.
        validate(screen, "2000000001");
        // The location, fixture and position are stored one setting after another.
        waitFor(() -> DeviceConfig.isLocationConfigured() && !DeviceConfig.getPositionName().isEmpty());

        assertEquals(201, DeviceConfig.getLocationId());
        assertEquals(21, DeviceConfig.getFixtureId());
        assertEquals(211, DeviceConfig.getPositionId());
        assertEquals("Table front", DeviceConfig.getPositionName());
        assertEquals(backend.getState().getEnrolment("2000000001").get("ECODE_HASH").getAsString(), DeviceConfig.getEcodeHash());
        assertEquals(DeviceConfig.getScid(), displayMac(backend.getState().getLocation(201), "211"));

        waitFor(() -> shadowOf(TheApp.getInstance()).peekNextStartedActivity() != null);
        Intent next = shadowOf(TheApp.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsTheCodeErrorAndStoresNothing() throws Exception {
        EnrolmentActivity screen = openFromMainScreen();
        validate(screen, "9999999999");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(screen.getString(R.string.enrolment_error_code2), shadowOf(dialog).getMessage().toString());
        assertEquals(1, backend.getState().getRequests("enrolment_info").size());
        assertTrue(backend.getState().getRequests("enrolment_update").isEmpty());
        assertFalse(DeviceConfig.isLocationConfigured());
        assertEquals("", DeviceConfig.getEcodeHash());
    }

    @Test
    public void unassignClearsTheAssignmentAtTheBackend() throws Exception {
        // This device holds display 111 of fixture 11 at location 101.
        DeviceConfig.setLocationId(101);
        DeviceConfig.setLocationKey("LOC101KEY");
        DeviceConfig.setFixtureId(11);
        DeviceConfig.setPositionId(111);
        EnrolmentActivity screen = openFromMainScreen();
        validate(screen, "1000000001");
        EnrolmentBinding views = EnrolmentActivity.getBinding(screen);
        waitFor(() -> views.buttonUnassign.isShown());
        assertTrue(views.buttonUnassign.isShown());

        views.buttonUnassign.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.getState().getLocationVersion(101) == 2);
        waitFor(() -> screen.getString(R.string.enrolment_success_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        assertEquals("000000000000", displayMac(backend.getState().getLocation(101), "111"));
        assertEquals(screen.getString(R.string.enrolment_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Enrols this device at display 112 of fixture 11, location 101, chosen on the screen's lists. */
    private static EnrolmentActivity enrolAtDisplay112() throws Exception {
        EnrolmentActivity screen = openFromMainScreen();
        // Location 101 has two fixtures: the screen offers its lists.
        validate(screen, "1000000001");
        EnrolmentBinding views = EnrolmentActivity.getBinding(screen);
        waitFor(() -> views.buttonAssign.isShown());

        // Fixture "Front wall" from the drop-down, its second display (112) from the list, a SKU.
        ListView dropDown = new ListView(screen);
        dropDown.setAdapter(views.spinnerFixture.getAdapter());
        views.spinnerFixture.setText("Front wall (FW)", false);
        views.spinnerFixture.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        ShadowLooper.idleMainLooper();
        views.listPosition.performItemClick(null, 1, 0);
        views.spinnerSKU.setText("SKU-200 - Google Pixel Tablet", false);
        views.buttonAssign.performClick();
        waitFor(DeviceConfig::isLocationConfigured);
        return screen;
    }

    @Test
    public void chosenFixtureAndDisplayAreEnrolled() throws Exception {
        EnrolmentActivity screen = enrolAtDisplay112();

        assertEquals(112, DeviceConfig.getPositionId());
        assertEquals(11, DeviceConfig.getFixtureId());
        assertEquals(DeviceConfig.getScid(), displayMac(backend.getState().getLocation(101), "112"));
        assertEquals("AABBCCDDEEFF", displayMac(backend.getState().getLocation(101), "111"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.enrolment_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void scheduledCodeAddsAScheduledEntry() throws Exception {
        EnrolmentActivity screen = openFromMainScreen();
        validate(screen, "2000000001/s/211");
        waitFor(DeviceConfig::isLocationConfigured);

        assertTrue(DeviceConfig.getScheduledEnroll());
        assertEquals("2000000001", DeviceConfig.getEnrollmentCode());
        JsonObject table = fixture(backend.getState().getLocation(201), "21");
        assertEquals(1, table.getAsJsonArray("SCHEDULED").size());
        JsonObject entry = table.getAsJsonArray("SCHEDULED").get(0).getAsJsonObject();
        assertEquals(DeviceConfig.getScid(), entry.get("MAC").getAsString());
        assertEquals("211", entry.get("DISPLAYID").getAsString());
        // The display itself stays free.
        assertEquals("000000000000", displayMac(backend.getState().getLocation(201), "211"));

        // Opened again while the code is stored, the screen resumes it: enrolment_info now carries
        // the scheduled entry with its TYPE, and the location's lists are shown.
        EnrolmentBinding views = EnrolmentActivity.getBinding(open(new Intent(TheApp.getInstance(), EnrolmentActivity.class)));
        waitFor(() -> views.buttonAssign.isShown());
        assertEquals(2, backend.getState().getRequests("enrolment_info").size());
        assertTrue(views.buttonAssign.isShown());
    }

    @Test
    public void updateFailingOnEveryHostIsAnErrorAndStoresNoEnrolment() throws Exception {
        // A host that answers enrolment_info from the stand-in's data and no enrolment_update with JSON.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (ex.getRequestURI().getQuery().contains("enrolment_info")
                    ? backend.getState().enrolmentInfo(JsonParser.parseString(body).getAsJsonObject()).toString()
                    : "maintenance").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        host.start();
        System.setProperty("display4.api.host", "127.0.0.1:" + host.getAddress().getPort());
        PreferencesManager.resetInstance();
        try {
            EnrolmentActivity screen = openFromMainScreen();
            validate(screen, "2000000001");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

            assertEquals(screen.getString(R.string.enrolment_error_code3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(DeviceConfig.isLocationConfigured());
            assertEquals(0, DeviceConfig.getLocationId());
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void scannedTagIsBoundToThePosition() throws Exception {
        enrolAtDisplay112();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.reset();
        // As BarcodeReaderActivity starts the screen with a 12-character tag.
        Intent intent = new Intent(TheApp.getInstance(), EnrolmentActivity.class).putExtra("Barcode", "TAG000000112");
        EnrolmentActivity screen = open(intent);
        waitFor(() -> "TAG000000112".equals(DeviceConfig.getPositionTag()));

        assertEquals("TAG000000112", DeviceConfig.getPositionTag());
        boolean bound = false;
        for (JsonElement pad : backend.getState().getLocation(101).getAsJsonArray("SENSORPAD")) {
            JsonObject p = pad.getAsJsonObject();
            bound |= p.get("SCID").getAsString().equals("TAG000000112") && p.get("DISPLAYID").getAsString().equals("112")
                    && p.get("CTLSCID").getAsString().equals("QR0000000151");
        }
        assertTrue(bound);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.enrolment_success_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void codeOfANearbyDeviceIsOfferedAndUsed() throws Exception {
        EnrolmentActivity screen = openFromMainScreen();
        // An INFO reply of a device enrolled at location 201, as the local network layer hands it on.
        InformationDevice other = new InformationDevice("2000000001", "LOC201KEY", "Demo Store Seattle", "US-0201", 201, "TB", 21, 211, "TB-1", null);
        MessageTCP reply = new MessageTCP.Builder(false, CommandTCP.INFO, new Gson().toJsonTree(other), TypeTCP.OUT, "info").build();
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent("com.elrilia.networkbroadcast.nds.MESSAGE_RECEIVED")
                .putExtra("message", MessageTCP.toWireJson(reply)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("LOC201KEY"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(DeviceConfig::isLocationConfigured);

        assertEquals("2000000001", backend.getState().getRequests("enrolment_info").get(0).get("ENROLMENTCODE").getAsString());
        assertEquals(201, DeviceConfig.getLocationId());
    }

    @Test
    public void forgottenKeyOpensTheRecoveryPage() throws Exception {
        EnrolmentActivity screen = openFromMainScreen();
        EnrolmentActivity.getBinding(screen).buttonForgotten.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent browser = shadowOf(TheApp.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://accounts.vendor.example/account/key-recovery.php"), browser.getData());
    }

    @Test
    public void cancelClearsTheStoredCodeAndOpensTheMainScreen() throws Exception {
        DeviceConfig.setEnrollmentCode("9999999999");
        EnrolmentActivity screen = openFromMainScreen();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.id_cancel));
        assertEquals("", DeviceConfig.getEnrollmentCode());
        Intent next = shadowOf(TheApp.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
