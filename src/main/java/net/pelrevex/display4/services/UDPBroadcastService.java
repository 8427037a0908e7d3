package net.pelrevex.display4.services;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sending side of the UDP 22333 status protocol. UDPReceiverService skips datagrams from the
 * addresses held here: this device's own (non-loopback) interface addresses, from which its own
 * broadcasts come back to it.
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
}
