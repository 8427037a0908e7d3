package com.elrilia.networkbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.DeviceConfig;

import com.elrilia.networkbroadcast.room.NetworkingDatabase;

import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import storage.LogTransactions;

/** The app's client side and its server side talk over loopback as two peers would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class PeerMessagingTest {

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    static List<LogTransactions> log(Context context) throws Exception {
        return (List<LogTransactions>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> NetworkingDatabase.getInstance(context).logTransactionDao().getAll(continuation));
    }

    /** The messages the app's server side announces as received, from now on. */
    static List<String> receivedMessages(Context app) {
        List<String> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.elrilia.networkbroadcast.nds.MESSAGE_RECEIVED"));
        return received;
    }

    @Test
    public void infoIsAnsweredFilesArriveAndFileRequestsAreAnnounced() throws Exception {
        TheApp app = TheApp.getInstance();
        DeviceConfig.setEnrollmentCode("1000000001");
        DeviceConfig.setLocationKey("LK-101");
        DeviceConfig.setLocationId(101);
        DeviceConfig.setFixtureId(11);
        DeviceConfig.setPositionId(5);
        List<String> received = receivedMessages(app);
        waitFor(() -> app.getServerService().getClientCount() > 0);
        int port = app.getServerService().getClientCount();

        List<String> replies = new CopyOnWriteArrayList<>();
        MessageTCP info = new MessageTCP.Builder(true, CommandTCP.INFO, null, TypeTCP.IN, "Hello everyone I need info").build();
        new ClientManager().connect("127.0.0.1", port, info, null,
                reply -> { replies.add(reply); return Unit.INSTANCE; },
                error -> { replies.add("error " + error); return Unit.INSTANCE; });
        waitFor(() -> replies.contains("ok"));
        // The INFO request comes in, then the answer to it: an OUT INFO carrying this device's location.
        waitFor(() -> received.stream().anyMatch(m -> m.contains("\"OUT\"") && m.contains("LK-101") && m.contains("1000000001")));

        File file = new File(app.getCacheDir(), "campaign.zip");
        Files.write(file.toPath(), new byte[150_000]);
        app.getClientService().dispatch("127.0.0.1", port,
                new MessageTCP.Builder(false, CommandTCP.ADVICE_FILE, null, TypeTCP.IN, "campaign").build(), file);
        File arrived = new File(app.getShareDir(), "campaign.zip");
        waitFor(() -> arrived.exists() && arrived.length() == 150_000);

        // A file request from a peer is announced on the shared-files channel.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.getClientService().dispatch("127.0.0.1", port,
                new MessageTCP.Builder(false, CommandTCP.REQUEST_FILE, null, TypeTCP.IN, "campaign").build(), null);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertEquals("Shared_files", shadowOf(notifications).getAllNotifications().get(0).getChannelId());

        waitFor(() -> log(app).stream().anyMatch(t -> t.getCommandTCP() == CommandTCP.INFO && t.getTypeTCP() == TypeTCP.OUT));
        assertTrue(log(app).stream().anyMatch(t -> t.getCommandTCP() == CommandTCP.INFO && t.getTypeTCP() == TypeTCP.IN));
    }

    @Test
    public void aFileThatCannotBeSentIsReportedAsAnError() throws Exception {
        TheApp app = TheApp.getInstance();
        waitFor(() -> app.getServerService().getClientCount() > 0);
        int port = app.getServerService().getClientCount();
        List<String> outcome = new CopyOnWriteArrayList<>();
        new ClientManager().connect("127.0.0.1", port,
                new MessageTCP.Builder(false, CommandTCP.ADVICE_FILE, null, TypeTCP.IN, "campaign").build(),
                new File(app.getCacheDir(), "never-written.zip"),
                reply -> { outcome.add(reply); return Unit.INSTANCE; },
                error -> { outcome.add("error " + error); return Unit.INSTANCE; });
        waitFor(() -> !outcome.isEmpty());
        assertTrue(outcome.get(0), outcome.get(0).startsWith("error java.io.FileNotFoundException"));
    }

    @Test
    public void differentTextsBothArriveAndAnIdenticalResendArrivesOnce() throws Exception {
        TheApp app = TheApp.getInstance();
        List<String> received = receivedMessages(app);
        waitFor(() -> app.getServerService().getClientCount() > 0);
        int port = app.getServerService().getClientCount();
        ClientManager client = new ClientManager();
        for (String text : new String[] {"first note", "second note"}) {
            client.connect("127.0.0.1", port, new MessageTCP.Builder(false, CommandTCP.INTERNAL_BROADCAST, null, TypeTCP.IN, text).build(),
                    null, reply -> Unit.INSTANCE, error -> Unit.INSTANCE);
        }
        waitFor(() -> received.stream().anyMatch(m -> m.contains("first note")) && received.stream().anyMatch(m -> m.contains("second note")));
        waitFor(() -> log(app).stream().anyMatch(t -> t.getTypeTCP() == TypeTCP.OUT && t.getMsg().contains("first note")));

        new ClientManager().connect("127.0.0.1", port, new MessageTCP.Builder(false, CommandTCP.INTERNAL_BROADCAST, null, TypeTCP.IN, "first note").build(),
                null, reply -> Unit.INSTANCE, error -> Unit.INSTANCE);
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.stream().filter(m -> m.contains("first note")).count());
    }

    @Test
    public void aPeerStalledAfterTheTextHeaderDoesNotHoldUpAnotherPeersText() throws Exception {
        TheApp app = TheApp.getInstance();
        List<String> received = receivedMessages(app);
        waitFor(() -> app.getServerService().getClientCount() > 0);
        int port = app.getServerService().getClientCount();
        try (Socket stalled = new Socket("127.0.0.1", port)) {
            new DataOutputStream(stalled.getOutputStream()).writeUTF("TEXT");
            Thread.sleep(500);
            new ClientManager().connect("127.0.0.1", port, new MessageTCP.Builder(false, CommandTCP.INTERNAL_BROADCAST, null, TypeTCP.IN, "after a stalled peer").build(),
                    null, reply -> Unit.INSTANCE, error -> Unit.INSTANCE);
            waitFor(() -> received.stream().anyMatch(m -> m.contains("after a stalled peer")));
        }
    }
}
