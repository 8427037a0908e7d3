package net.pelrevex.display4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.device.DeviceConfig;
import app.device.PreferenceCache;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

/** Push messages delivered to the FCM service run their command; an unknown command is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class PushCommandTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void setTimers(long time) {
        DeviceConfig.setTimeBackendCall(time);
        DeviceConfig.setTimeStatisticsCall(time);
        DeviceConfig.setTimeDownuploadCall(time);
        DeviceConfig.setTimeStatisticsDCall(time);
        DeviceConfig.setTimeHeartbeatCall(time);
    }

    @Test
    public void pushedSyncWithItsOpRunsThatSyncAndStartsTheStateMachine() {
        DeviceConfig.setSetupCompleted(true);
        setTimers(1_000L);
        MyGcmListenerService service = Robolectric.setupService(MyGcmListenerService.class);

        service.onMessageReceived(new RemoteMessage.Builder("display@fcm.googleapis.com")
                .addData("command", "sync").addData("op", "heartbeat").build());

        // op=heartbeat: the heartbeat is due now, the other timers keep their time
        // (an unhandled push would have reset those).
        assertEquals(0L, DeviceConfig.getTimeHeartbeatCall());
        assertEquals(1_000L, DeviceConfig.getTimeBackendCall());
        assertEquals(1_000L, DeviceConfig.getTimeStatisticsCall());
        Intent started;
        do {
            started = shadowOf(TheApp.getInstance()).getNextStartedService();
            assertNotNull(started);
        } while (!StateMachineService.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void pushedConfigSyncMakesTheLoopApplyTheFixtureConfigChangedAtTheBackend() throws Exception {
        PreferenceCache.clear(TheApp.getInstance());
        // At the backend, fixture 11's config for no manager around is now version 7.
        JsonObject data = JsonParser.parseString(Files.readString(new File("stubs/backend/backend-data.json").toPath())).getAsJsonObject();
        JsonObject fixture = data.getAsJsonArray("locations").get(0).getAsJsonObject().getAsJsonArray("FIXTURE").get(0).getAsJsonObject();
        fixture.addProperty("C_NOMANAGER_ID", "7");
        fixture.addProperty("C_NOMANAGER", "{\"pin\":\"4321\"}");
        File file = tmp.newFile("backend-data.json");
        Files.writeString(file.toPath(), data.toString());
        BackendServer backend = HostedTheApp.startBackend(file);
        // Enrolled at display 111 of fixture 11, location 101; no call is due.
        DeviceConfig.setLocationId(101);
        DeviceConfig.setLocationKey("LOC101KEY");
        DeviceConfig.setFixtureId(11);
        DeviceConfig.setPositionId(111);
        DeviceConfig.setEcodeHash(backend.getState().getEnrolment("1000000001").get("ECODE_HASH").getAsString());
        setTimers(System.currentTimeMillis());
        ServiceController<StateMachineService> machine = Robolectric.buildService(StateMachineService.class).create().startCommand(0, 1);
        try {
            Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("display@fcm.googleapis.com")
                    .addData("command", "sync").addData("op", "config").build());
            // The loop stores the config and its version before it applies the config (the PIN).
            for (int i = 0; i < 100 && (DeviceConfig.getConfigVerDn() != 7 || !"4321".equals(DeviceConfig.getPin())); i++) {
                Thread.sleep(100);
            }
        } finally {
            machine.destroy();
            HostedTheApp.stopBackend(backend);
        }

        assertEquals(1, backend.getState().getRequests("manager-location10").size());
        assertEquals(7, DeviceConfig.getConfigVerDn());
        assertEquals("4321", DeviceConfig.getPin());
        assertEquals(1, DeviceConfig.getLocationVer());
    }

    @Test
    public void emptyOrUnknownCommandsAreRefused() {
        setTimers(1_000L);
        TheApp app = TheApp.getInstance();
        assertFalse(MyGcmListenerService.executeCommand(app, " ", Map.of(), "websocket"));
        assertFalse(MyGcmListenerService.executeCommand(app, "SELF_DESTRUCT", Map.of("op", "config"), "websocket"));
        assertFalse(StateMachineService.rebootRequested);
        assertEquals(0L, StateMachineService.visionRequestedAt);
        assertEquals(1_000L, DeviceConfig.getTimeBackendCall());
        assertEquals(1_000L, DeviceConfig.getTimeHeartbeatCall());
    }
}
