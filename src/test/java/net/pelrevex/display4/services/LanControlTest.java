package net.pelrevex.display4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.device.DeviceConfig;
import app.device.DeviceConnection;
import app.device.DeviceRegistry;
import app.device.MessageCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.pelrevex.display4.HostedTheApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

/** Local control on port 22333: TCP commands from a manager and UDP announcements, on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class LanControlTest {
    private BackendServer backend;
    private ServiceController<?> service;

    @Before
    public void startBackend() throws Exception {
        backend = HostedTheApp.startBackend(new File("stubs/backend/backend-data.json"));
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        DeviceConnection peer = DeviceRegistry.getInstance().getByAddress(InetAddress.getLoopbackAddress());
        if (peer != null) peer.stop();
        HostedTheApp.stopBackend(backend);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    }

    /** Sends one command and reads its reply: {id, data}. */
    private static Object[] send(Socket socket, int cmd, byte[] data) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(MessageCodec.message(cmd, data));
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int id = in.readUnsignedShort();
        int length = in.readUnsignedByte();
        if (length >= 0x80) {
            length = (length == 0x81) ? in.readUnsignedByte() : in.readUnsignedShort();
        }
        byte[] reply = new byte[length];
        in.readFully(reply);
        return new Object[] {id, new String(reply, StandardCharsets.UTF_8)};
    }

    @Test
    public void lockCommandArmsTheDeviceAndTheStatusShowsIt() throws Exception {
        StateMachineService.setArmed(false);
        StateMachineService.setAlarmed(false);
        service = Robolectric.buildService(TCPCommandService.class, new Intent()).create().startCommand(0, 1);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 22333), 5000);
            socket.setSoTimeout(20000);
            Object[] status = send(socket, 8224, new byte[0]);
            assertEquals(8225, status[0]);
            assertFalse(new JSONObject((String) status[1]).getBoolean("isArmed"));

            assertEquals(8227, send(socket, 8226, new byte[] {1})[0]);
            assertTrue(StateMachineService.isArmed());

            status = send(socket, 8224, new byte[0]);
            assertEquals(8225, status[0]);
            JSONObject json = new JSONObject((String) status[1]);
            assertTrue(json.getBoolean("isArmed"));
            assertTrue(json.getBoolean("alarmMode"));
        }
        waitFor(() -> !backend.getState().getClientAlerts().isEmpty());
        assertEquals("ManagerLock", backend.getState().getClientAlerts().get(0).get("EventType").getAsString());
    }

    /** A 4097 announcement: mac, mode, label and the three numbers, as TLVs. */
    private static byte[] announcement(String mac, String label) throws Exception {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        fields.write(MessageCodec.message(8205, mac.getBytes(StandardCharsets.UTF_8)));
        fields.write(MessageCodec.message(8194, new byte[] {0}));
        fields.write(MessageCodec.message(8265, label.getBytes(StandardCharsets.UTF_8)));
        fields.write(MessageCodec.message(8373, ByteBuffer.allocate(4).putInt(3).array()));
        fields.write(MessageCodec.message(8369, ByteBuffer.allocate(4).putInt(1).array()));
        fields.write(MessageCodec.message(8370, ByteBuffer.allocate(4).putInt(2).array()));
        return MessageCodec.message(4097, fields.toByteArray());
    }

    @Test
    public void announcementForThisDeviceStoresItsLabelAndAnEmptyLabelClearsIt() throws Exception {
        DeviceConfig.setLocationCode("OLD");
        service = Robolectric.buildService(UDPReceiverService.class, new Intent()).create().startCommand(0, 1);
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] packet = announcement(DeviceConfig.getScid(), "LC7|Store Seven|P12|Shelf 12");
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 22333));
            waitFor(() -> "Shelf 12".equals(DeviceConfig.getPositionName()));
            assertEquals("LC7", DeviceConfig.getLocationCode());
            assertEquals("Store Seven", DeviceConfig.getLocationName());
            assertEquals("P12", DeviceConfig.getPositionCode());
            assertEquals("Shelf 12", DeviceConfig.getPositionName());
            assertEquals(DeviceConfig.getScid(), DeviceRegistry.getInstance().getByAddress(InetAddress.getLoopbackAddress()).getMacAddress());

            packet = announcement(DeviceConfig.getScid(), "");
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 22333));
            waitFor(() -> DeviceConfig.getPositionName().isEmpty());
            assertEquals("", DeviceConfig.getLocationCode());
            assertEquals("", DeviceConfig.getLocationName());
            assertEquals("", DeviceConfig.getPositionCode());
            assertEquals("", DeviceConfig.getPositionName());
        }
    }

    @Test
    public void deviceAnnouncedAgainFromANewAddressKeepsConnectingThere() throws Exception {
        service = Robolectric.buildService(UDPReceiverService.class, new Intent()).create().startCommand(0, 1);
        InetAddress origin = InetAddress.getByName("127.0.0.3");
        InetAddress second = InetAddress.getByName("127.0.0.2");
        byte[] packet = announcement("0A0B0C0D0E0F", "");
        try (DatagramSocket first = new DatagramSocket(new InetSocketAddress(origin, 0));
             DatagramSocket moved = new DatagramSocket(new InetSocketAddress(second, 0));
             ServerSocket peerPort = new ServerSocket(33322, 1, second)) {
            first.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 22333));
            waitFor(() -> DeviceRegistry.getInstance().getByAddress(origin) != null);
            moved.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 22333));
            waitFor(() -> DeviceRegistry.getInstance().getByAddress(second) != null);
            // The known device's connection moves to the new address and connects there (port 33322 in mode 0).
            peerPort.setSoTimeout(10_000);
            peerPort.accept().close();
        } finally {
            DeviceRegistry.getInstance().getByAddress(second).stop();
        }
    }
}
