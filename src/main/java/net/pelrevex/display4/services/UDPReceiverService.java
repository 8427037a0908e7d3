/*
 * Runs a background UDP listener on port 22333 and turns accepted datagrams into device registry
 * updates and stored location settings. onStartCommand takes optional wake, Wi-Fi and multicast
 * locks, opens the socket and starts a thread that runs run(); onDestroy stops that thread and
 * releases everything in reverse. run() hands each datagram to MessageCodec, which calls back into
 * packetListener; the listener compares the matching connection's values with the static last-seen
 * fields and, on a change, rewrites the four DeviceConfig location values. All state is static, so
 * it outlives a single service instance within the process.
 */
package net.pelrevex.display4.services;

import app.device.DeviceConfig;
import app.device.DeviceConnection;
import app.device.DeviceRegistry;
import app.device.MessageCodec;

import app.network.DeviceUtils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import net.pelrevex.display4.activities.SetupWizActivity;

public class UDPReceiverService extends Service implements Runnable {

    private static Thread receiverThread;
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;
    private static WifiManager.MulticastLock multicastLock;
    private static volatile boolean running = false;
    private static DatagramSocket socket;
    private static int lastSeq;
    private static int lastMode;
    private static int lastLevel;
    private static String lastNetworkName = "";
    private static String lastLabel = "";

    @Override
    public void onDestroy() {
        // Cleared first so the loop stops at its next check; join() can wait until the current
        // receive returns or times out, and the socket is closed only afterwards so the thread
        // never reads a closed socket.
        running = false;
        if ( receiverThread!=null ) {
            try {
                receiverThread.interrupt();
                receiverThread.join();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
            receiverThread=null;
        }

        if ( socket!=null ) {
            try {
                socket.close();
            } catch (Exception ex ) {
                ex.printStackTrace();
            }
            socket=null;
        }

        // The locks are released but kept in their fields, so a later start reuses the same
        // objects and acquires them again.
        if ( multicastLock!=null ) {
            try {
                multicastLock.release();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }

        if ( wifiLock!=null ) {
            try {
                wifiLock.release();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }

        if ( wakeLock!=null ) {
            try {
                wakeLock.release();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // A repeated start leaves a running receiver alone instead of binding the port a second
        // time.
        if (socket != null && receiverThread != null) {
            return START_STICKY;
        }

        // Set before the thread starts so the loop in run() is entered.
        running = true;

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // The three locks are taken only below API 23 or when the setup wizard reports that wake
        // locks may be held; otherwise the receiver runs without them.
        if ( Build.VERSION.SDK_INT<Build.VERSION_CODES.M || SetupWizActivity.canHoldWakeLocks(this)) {

            try {
                if ( wakeLock==null ) {
                    //noinspection resource,WakelockTimeout
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kiosknet_displayds_wakelock");
                }
                // These locks count references by default, so the isHeld checks keep repeated
                // starts from stacking acquisitions that a single release in onDestroy would not
                // undo.
                if ( !wakeLock.isHeld() ) {
                    wakeLock.acquire();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if ( wifiLock==null ) {
                    //noinspection resource,deprecation
                    wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "kiosknet_displayds_lock");
                }
                if ( !wifiLock.isHeld() ) {
                    wifiLock.acquire();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if ( multicastLock==null ) {
                    //noinspection resource
                    multicastLock = wifi.createMulticastLock("kiosknet_displayds_multicast");
                }
                if ( !multicastLock.isHeld() ) {
                    multicastLock.acquire();
                }
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }

        }

        try {
            // If binding fails, the error is only printed and socket stays null; the loop then
            // fails on every receive until it reopens the socket.
            socket = new DatagramSocket(22333);
            socket.setBroadcast(true);
            socket.setReuseAddress(true);
            // The timeout makes receive return at least every 10 seconds, so a cleared running
            // flag is seen without any traffic.
            socket.setSoTimeout(10000); // 10 seconds
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            receiverThread = new Thread(this);
            receiverThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void run() {

        // One 1024-byte buffer is reused for every datagram; longer datagrams are cut to 1024
        // bytes.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);

        DeviceUtils.ProvisionHelper.sleepQuietly(10000L);

        // Consecutive receive errors; reset after every received packet
        int errorCount = 0;

        while (running) {

            try {

                // receive shrinks the packet length to the last datagram's size, so it is reset
                // each time; otherwise a short datagram would truncate every later one.
                packet.setLength(1024);
                socket.receive(packet);

                try {
                    InetAddress origin = packet.getAddress();
                    // Packets from addresses known to UDPBroadcastService are skipped
                    if (!UDPBroadcastService.ignoredAddresses.containsKey(origin)) {
                        try {
                            // Any command in the datagram is delivered to packetListener below; a
                            // failure here is printed and does not count as a receive error.
                            MessageCodec.dispatch(origin, packet.getData(), packet.getLength(), 0, packetListener);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    errorCount = 0;
                    // Skips the error counting below, so a handled datagram clears the streak.
                    continue;
                } catch (Exception ex) {
                    // Falls through to the increment below, so a failure here counts as a streak
                    // of one.
                    errorCount = 0;
                }

            } catch (Exception ex) {
                // receive failed or timed out
            }

            // Timeouts count too: with no traffic the counter reaches 3, 6, 9, 12 and 15 (a 100 ms
            // pause each), and at 16, about 160 seconds of silence, the socket is reopened.
            errorCount++;
            if (errorCount > 15) {
                // Too many errors in a row: reopen the socket
                try {
                    socket.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                try {
                    socket = new DatagramSocket(22333);
                    socket.setBroadcast(true);
                    socket.setReuseAddress(true);
                    socket.setSoTimeout(10000); // 10 seconds
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                errorCount = 0;
            } else if ((errorCount % 3) == 0 ) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex2) {
                }
            }

        }

    }



    /**
     * Package-level accessors for the last values applied from a matching connection; they are
     * static, so every caller shares one copy.
     */
    static int getLastLevel() {
        return lastLevel;
    }

    static int getLastMode() {
        return lastMode;
    }

    static String getLastNetworkName() {
        return lastNetworkName;
    }

    static int getLastSeq() {
        return lastSeq;
    }

    static String getLastLabel() {
        return lastLabel;
    }

    static void setLastLevel(int lastLevel) {
        UDPReceiverService.lastLevel = lastLevel;
    }

    static void setLastMode(int lastMode) {
        UDPReceiverService.lastMode = lastMode;
    }

    static void setLastNetworkName(String lastNetworkName) {
        UDPReceiverService.lastNetworkName = lastNetworkName;
    }

    static void setLastSeq(int lastSeq) {
        UDPReceiverService.lastSeq = lastSeq;
    }


    static void setLastLabel(String lastLabel) {
        UDPReceiverService.lastLabel = lastLabel;
    }

    static void applyChanges() {
        onApplyChanges();
    }

    /**
     * Stores what the label carries: the four values an empty label clears, in the same order,
     * separated by "|": location code, location name, position code, position name. A missing
     * part is stored empty.
     */
    private static void onApplyChanges() {
        // A limit of -1 keeps trailing empty parts, and parts[0] exists even for an empty label;
        // for example "L1|Hall" sets location code L1 and name Hall and stores both position
        // values empty.
        String[] parts = lastLabel.split("\\|", -1);
        DeviceConfig.setLocationCode(parts[0]);
        DeviceConfig.setLocationName(parts.length > 1 ? parts[1] : "");
        DeviceConfig.setPositionCode(parts.length > 2 ? parts[2] : "");
        DeviceConfig.setPositionName(parts.length > 3 ? parts[3] : "");
    }

    public static final MessageCodec.ResponseListener packetListener = new MessageCodec.ResponseListener() {
        @Override
        public void onPacket(InetAddress origin, int command, int length, byte[] data) {

            try {
                // Command 4097 carries device data and 4098 only refreshes the registry cleanup
                // time; any other command is ignored.
                if (command == 4097) {

                    if (length > 0 && data != null) {

                        DeviceConnection conn = DeviceRegistry.getInstance().getByAddress(origin);
                        if (conn == null) {
                            // Create connection and register
                            conn = new DeviceConnection(origin);
                            DeviceRegistry.getInstance().send(origin, data, length, conn);
                            DeviceRegistry.getInstance().register(origin, conn);
                        } else {
                            // The name is cleared before send, so a name left from an earlier
                            // packet is not read as the label below.
                            conn.clearDeviceName();
                            DeviceRegistry.getInstance().send(origin, data, length, conn);
                        }

                        final String deviceNetworkCode = DeviceConfig.getScid();

                        // Keeps lastNetworkName equal to the current DeviceConfig value before it
                        // is compared.
                        if (lastNetworkName==null || lastNetworkName.isEmpty() || !deviceNetworkCode.equals(lastNetworkName)) {
                            setLastNetworkName(deviceNetworkCode);
                        }
                        // Only a connection whose MAC address equals that value, ignoring case,
                        // can change the stored state; a null MAC address never matches.
                        if (lastNetworkName.equalsIgnoreCase(conn.getMacAddress())) {
                            final int seq = conn.getProfileIndex();
                            final int mode = conn.getValueA();
                            final int level = conn.getValueB();
                            final String label = conn.getDeviceName();

                            // Applies when any value changed, or when the label is non-empty but
                            // no location is configured, so lost settings are restored even if
                            // nothing changed; && binds tighter than ||.
                            if (!label.equals(lastLabel) || lastSeq != seq || lastMode != mode || lastLevel != level
                                    || !DeviceConfig.isLocationConfigured() && !label.isEmpty()) {

                                setLastSeq(seq);
                                setLastMode(mode);
                                setLastLevel(level);
                                setLastLabel(label);
                                if(label.isEmpty()){
                                    DeviceConfig.setLocationCode("");
                                    DeviceConfig.setLocationName("");
                                    DeviceConfig.setPositionCode("");
                                    DeviceConfig.setPositionName("");
                                } else {
                                    applyChanges();
                                }

                            }
                        }

                    }

                } else if ( command == 4098 ) {
                    DeviceRegistry.getInstance().updateCleanupTime();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };

}
