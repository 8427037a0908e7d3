package net.pelrevex.display4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.device.DeviceConfig;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Push messages delivered to the FCM service run their command; an unknown command is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class PushCommandTest {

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
