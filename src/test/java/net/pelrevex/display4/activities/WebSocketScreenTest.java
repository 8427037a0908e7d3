package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;

import app.campaign.PreferencesManager;
import app.chat.ChatMessage;
import app.chat.ChatViewModel;
import app.device.DeviceConfig;
import app.network.WebSocketManager;

import com.elrilia.networkbroadcast.websocket.NetworkSocketClient;
import com.elrilia.networkbroadcast.websocket.SocketConfig;
import com.elrilia.networkbroadcast.websocket.SocketService;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.backend.BackendServer;
import stubs.backend.SocketIoServer;

/**
 * The socket screen against the Socket.IO stand-in, with Remote Config's websockets_* values set
 * as a config server would send them: it connects with the backend's token and the location key,
 * lists what the server emits, and a command event runs in the app. An enrolled device's state
 * machine connects by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class WebSocketScreenTest {
    private BackendServer backend;
    private SocketIoServer socket;
    private ServiceController<SocketService> socketService;

    @Before
    public void startServers() throws Exception {
        backend = BackendServer.start(0, new File("stubs/backend/backend-data.json"));
        socket = SocketIoServer.start(0, backend.getState());
        System.setProperty("display4.api.host", "127.0.0.1:" + backend.getPort());
        System.setProperty("display4.api.scheme", "http");
        System.setProperty("display4.config.websockets_enabled", "true");
        System.setProperty("display4.config.websockets_key", "socket-api-key");
        System.setProperty("display4.config.websockets_url", socket.getUrl());
        PreferencesManager.resetInstance();
        TheApp.getInstance().getRemoteConfig().fetchAndActivate();
        DeviceConfig.setLocationKey("LOC101KEY");
    }

    @After
    public void stopServers() {
        if (socketService != null) socketService.destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        socket.stop();
        backend.stop();
        for (String key : new String[] {"display4.api.host", "display4.api.scheme", "display4.config.websockets_enabled",
                "display4.config.websockets_key", "display4.config.websockets_url"}) {
            System.clearProperty(key);
        }
        PreferencesManager.resetInstance();
    }

    /** Android's part: runs the socket service the app starts and stops. */
    private void hostSocketService() {
        ShadowApplication app = shadowOf(TheApp.getInstance());
        for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
            if (socketService != null) socketService.destroy();
            socketService = null;
        }
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            if (!SocketService.class.getName().equals(started.getComponent().getClassName())) continue;
            if (socketService == null) socketService = Robolectric.buildService(SocketService.class, started).create();
            socketService.startCommand(0, 1);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ChatViewModel openAndConnect() throws Exception {
        WebSocketActivity screen = Robolectric.buildActivity(WebSocketActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ChatViewModel chat = new ViewModelProvider(screen).get(ChatViewModel.class);
        chat.checkConnection(); // the Connect button
        hostSocketService();
        waitFor(() -> chat.getState().getValue() == NetworkSocketClient.State.CONNECTED);
        return chat;
    }

    @Test
    public void screenConnectsListsEmittedEventsClearsAndDisconnects() throws Exception {
        ChatViewModel chat = openAndConnect();
        Map<String, Object> auth = socket.getAcceptedAuth().get(0);
        assertEquals(DeviceConfig.getScid(), backend.getState().getSocketTokenDevice((String) auth.get("token")));
        assertEquals("LOC101KEY", auth.get("location_key"));

        socket.emit("notice", "{\"text\":\"hello display\"}");
        waitFor(() -> chat.getMessages().getValue().stream().anyMatch(m -> "notice".equals(m.getEvent())));
        ChatMessage notice = chat.getMessages().getValue().stream().filter(m -> "notice".equals(m.getEvent())).findFirst().get();
        assertTrue(notice.getText(), notice.getText().contains("hello display"));

        chat.clearMessages(); // the Clear button
        assertTrue(chat.getMessages().getValue().isEmpty());

        chat.disconnect(); // the Disconnect button
        hostSocketService();
        waitFor(() -> chat.getState().getValue() == NetworkSocketClient.State.DISCONNECTED && socket.getClientCount() == 0);

        chat.checkConnection(); // Connect again: a new token, a new connection
        hostSocketService();
        waitFor(() -> chat.getState().getValue() == NetworkSocketClient.State.CONNECTED);
        assertEquals(2, socket.getAcceptedAuth().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void connectTimeoutSettingInMinutesReachesTheClientInSeconds() {
        SocketConfig config = WebSocketManager.buildClient(TheApp.getInstance());
        assertEquals(DeviceConfig.getConnectTimeoutMinutes() * 60, config.getConnectTimeoutSec());
    }

    @Test
    public void socketCommandEventRunsTheCommandInTheApp() throws Exception {
        ChatViewModel chat = openAndConnect();
        StateMachineService.rebootRequested = false;

        socket.emit("command", "{\"command\":\"reboot\"}");
        try {
            waitFor(() -> StateMachineService.rebootRequested);
            waitFor(() -> chat.getMessages().getValue().stream().anyMatch(m -> "reboot".equals(m.getCommand())));
        } finally {
            StateMachineService.rebootRequested = false;
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void enrolledDeviceConnectsByItselfAndRunsAnEmittedCommand() throws Exception {
        // Not enrolled so far: the socket pass of a device up for a while has nothing to connect.
        DeviceConfig.setPositionId(0);
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        WebSocketManager.syncWithEnrollment(TheApp.getInstance());
        // Enrolled at display 111 of fixture 11, location 101 (its key is set above); the next pass is due.
        DeviceConfig.setLocationId(101);
        DeviceConfig.setFixtureId(11);
        DeviceConfig.setPositionId(111);
        DeviceConfig.setTimeHeartbeatCall(1_000L);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));

        ServiceController<StateMachineService> machine = Robolectric.buildService(StateMachineService.class).create().startCommand(0, 1);
        try {
            waitFor(() -> {
                hostSocketService();
                return socket.getClientCount() == 1 && !socket.getAcceptedAuth().isEmpty();
            });
            assertEquals("LOC101KEY", socket.getAcceptedAuth().get(0).get("location_key"));
            socket.emit("command", "{\"command\":\"sync\",\"op\":\"heartbeat\"}");
            waitFor(() -> DeviceConfig.getTimeHeartbeatCall() == 0L);
        } finally {
            machine.destroy();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
