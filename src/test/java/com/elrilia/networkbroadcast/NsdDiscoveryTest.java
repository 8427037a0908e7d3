package com.elrilia.networkbroadcast;

import static com.elrilia.networkbroadcast.PeerMessagingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

/** The app advertises itself over NSD, and a message it sends to its peers reaches one that NSD finds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class NsdDiscoveryTest {

    @Test
    public void advertisesItselfAndSendsToADiscoveredPeer() throws Exception {
        TheApp app = TheApp.getInstance();
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        waitFor(() -> app.getNsdService() != null);

        // (1) Advertised as DisplayNSDService_* of type _http._tcp. on the TCP server's port.
        NsdServiceInfo mine = nsd.getRegisteredServiceInfo(ReflectionHelpers.getField(
                NsdBroadcaster.Companion.getInstance(app), "registrationListener"));
        assertTrue(mine.getServiceName(), mine.getServiceName().startsWith("DisplayNSDService_"));
        assertEquals("_http._tcp.", mine.getServiceType());
        assertTrue(mine.getPort() > 0);
        assertEquals(app.getServerService().getClientCount(), mine.getPort());

        // (2) A second device: a plain server socket answering the app's TEXT frames.
        List<String> frames = new CopyOnWriteArrayList<>();
        try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    String type = in.readUTF();
                    String json = in.readUTF();
                    new DataOutputStream(s.getOutputStream()).writeUTF("ok");
                    frames.add(type);
                    frames.add(json);
                } catch (Exception ignored) {
                }
            }).start();

            app.sendMessage(new MessageTCP.Builder(false, CommandTCP.SYNC, null, TypeTCP.IN, "sync now, peers").build());
            waitFor(() -> !nsd.getDiscoveryListeners("_http._tcp.").isEmpty());
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName("DisplayNSDService_42");
            found.setServiceType("_http._tcp.");
            nsd.getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(found);

            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName("DisplayNSDService_42");
            resolved.setServiceType("_http._tcp.");
            resolved.setHost(InetAddress.getByName("127.0.0.1"));
            resolved.setPort(peer.getLocalPort());
            waitFor(() -> !nsd.getServiceInfoCallbacks(found).isEmpty());
            nsd.getServiceInfoCallbacks(found).get(0).onServiceUpdated(resolved);

            waitFor(() -> frames.size() == 2);
        }
        assertEquals("TEXT", frames.get(0));
        assertTrue(frames.get(1), frames.get(1).contains("sync now, peers") && frames.get(1).contains("SYNC"));
    }
}
