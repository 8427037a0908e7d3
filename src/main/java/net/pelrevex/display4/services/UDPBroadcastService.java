package net.pelrevex.display4.services;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.device.MessageCodec;

import timber.log.Timber;

/**
 * The sending side of the UDP 22333 status protocol, the port UDPReceiverService listens on.
 * UDPReceiverService skips datagrams from the addresses held here: this device's own
 * (non-loopback) interface addresses, from which its own broadcasts come back to it.
 */
public class UDPBroadcastService {

    public static final Map<InetAddress, Boolean> ignoredAddresses = new ConcurrentHashMap<>();

    static {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        ignoredAddresses.put(address, Boolean.TRUE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
