package net.pelrevex.display4.services;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.device.MessageCodec;

import timber.log.Timber;

/**
 * The device's announcements to its LAN peers on UDP 22333, the port UDPReceiverService listens
 * on.
 */
public class UDPBroadcastService {

    /**
     * Tells the peers that this device's status (its location, fixture or position) changed, so
     * they refresh their device registry: a 4098 message, sent once as a broadcast datagram on a
     * background thread.
     */
    public static void broadcastStatus() {
        new Thread(() -> {
            byte[] message = MessageCodec.emptyMessage(4098);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                socket.send(new DatagramPacket(message, message.length, InetAddress.getByName("255.255.255.255"), 22333));
            } catch (Exception e) {
                Timber.tag("UDPBroadcast").d(e);
            }
        }, "udp-status").start();
    }
}
