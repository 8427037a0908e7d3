package net.pelrevex.display4.services;

import app.device.DeviceConfig;
import app.device.DeviceConnection;
import app.device.DeviceRegistry;
import app.device.MessageCodec;

import app.network.DeviceUtils;
import app.network.NetworkHelper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListSet;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Listens on TCP port 22333 and answers binary commands.
 */
public class TCPCommandService extends Service implements Runnable, MessageCodec.CommandHandler {

    @Override
    public byte[] handleCommand(final InetAddress client, final int cmd, final int flags, final byte [] payload) {

        DeviceConfig.getDebugMode();

        ByteBuffer bb = null;
        byte[] response = new byte[0];

        final int locationId = DeviceConfig.getLocationVer();
        final String locationKey = DeviceConfig.getLocationKey();
        if ((locationId > 0) && (client != null)) {
            // ignore the command when it comes from a known device with the same location key and an older revision
            for(final DeviceConnection device : (Collection<DeviceConnection>) DeviceRegistry.getInstance().specialValues()) {
                if ((device.getAddress() == null) || (false == client.equals(device.getAddress()))) {
                    // other device
                } else if (false == locationKey.equals(device.getDeviceName())) {
                    // other location
                } else if (locationId > device.getRevision()) {
                    return response;
                }
            }
        }

        if (cmd == 8266) {
            StateMachineService.setArmed(false);
            DeviceConfig.saveDeviceStatus();
            response = MessageCodec.emptyMessage(8267);
        } else if (cmd == 8236) {
            bb = ByteBuffer.wrap(payload);
            DeviceConfig.setLocationId(bb.getInt());
            DeviceConfig.setFixtureId(bb.getInt());
            DeviceConfig.setPositionId(bb.getInt());
            response = MessageCodec.emptyMessage(8237);
        } else if (cmd == 8257) {
            DeviceConfig.setLocationName(new String(payload));
            response = MessageCodec.emptyMessage(8258);
        } else if (cmd == 8263) {
            DeviceConfig.setLocationKey(new String(payload));
            response = MessageCodec.emptyMessage(8264);
        } else if (cmd == 8318) {
            DeviceConfig.setLocationId(ByteBuffer.wrap(payload).getInt());
            response = MessageCodec.emptyMessage(8319);
        } else if (cmd == 8259) {
            DeviceConfig.setFixtureName(new String(payload));
            response = MessageCodec.emptyMessage(8260);
        } else if (cmd == 8261) {
            DeviceConfig.setPositionName(new String(payload));
            response = MessageCodec.emptyMessage(8262);
        } else if (cmd == 8215) {
            StateMachineService.setArmed(payload[0] != 0);
            response = MessageCodec.emptyMessage(8216);
        } else if (cmd == 8217) {
            StateMachineService.setWifiScanning(payload[0] != 0);
            response = MessageCodec.emptyMessage(8218);
        } else if (cmd == 8221) {
            StateMachineService.setNetworkReady(payload[0] != 0);
            response = MessageCodec.emptyMessage(8222);
        } else if (cmd == 8219) {
            StateMachineService.setMotionDetected(payload[0] != 0);
            response = MessageCodec.emptyMessage(8220);
        } else if (cmd == 8226) {
            NetworkHelper.logEvent(System.currentTimeMillis(), ((payload[0] != 0) ? "ManagerLock" : "ManagerUnlock"));
            Timber.d("TCPCommandService -> alarmed %s", payload[0] != 0);
            Timber.d("TCPCommandService -> armed %s", payload[0] != 0);
            StateMachineService.setArmed(payload[0] != 0);
            StateMachineService.setAlarmed(payload[0] != 0);
            response = MessageCodec.emptyMessage(8227);
        } else if (cmd == 8224) {
            try {
                JSONObject status = new JSONObject();
                status.put("isArmed", StateMachineService.isArmed());
                status.put("armedMode", StateMachineService.isArmed());

                status.put("soundOn", StateMachineService.getActive());
                status.put("sirenSoundEnabled", StateMachineService.getActive());

                status.put("smsSend", StateMachineService.isNetworkReady());

                status.put("emailSend", StateMachineService.isMotionDetected());

                status.put("alarmMode", StateMachineService.isAlarmed());

                response = MessageCodec.message(8225, status.toString().getBytes("UTF-8"));
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else if (cmd == 8367) {
            try {
                final Collection <DeviceConnection> devices = DeviceRegistry.getInstance().primaryValues();
                final ByteArrayOutputStream os = new ByteArrayOutputStream(1000);
                final DataOutputStream dos = new DataOutputStream(os);
                dos.writeShort(8368);
                // 12 bytes MAC address + 1 flag byte per device
                MessageCodec.writeLength(dos, devices.size() * (12 + 1));
                for (final DeviceConnection device : devices) {
                    dos.write(device.getMacAddress().getBytes("UTF-8"), 0, 12);
                    byte deviceFlags = 0;
                    deviceFlags |= (device.isAckExpired() ? 1 : 0);
                    deviceFlags |= (device.isPingExpired() ? 2 : 0);
                    deviceFlags |= (device.isDataExpired() ? 4 : 0);
                    deviceFlags |= (device.isFlagBit4() ? 8 : 0);
                    deviceFlags |= (device.isFlagBit3() ? 16 : 0);
                    deviceFlags |= (device.isFastMode() ? 32 : 0);
                    dos.write(deviceFlags);
                }
                response = os.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DeviceConfig.getDebugMode();

        return response;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static private volatile boolean running = false;

    static private Thread serverThread = null;
    static private ServerSocket serverSocket = null;
    static private volatile int failureCount = 0;

    static private ConcurrentSkipListSet <ClientHandler> clientThreads = null;

    static ConcurrentSkipListSet <ClientHandler> getClientThreads() { return clientThreads; }
    static void setFailureCount(int val) { failureCount = val; }

    private void openServerSocket() {

        if (serverSocket != null) {
            return;
        }

        try {
            serverSocket = new ServerSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set timeout to be able to interrupt accept thread with thread.interrupt()
        // Without timeout, there is no way to close it
        try {
            serverSocket.setSoTimeout(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            serverSocket.bind(new InetSocketAddress("0.0.0.0", 22333) );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeServerSocket() {
        if (serverSocket == null) {
            return;
        }

        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        serverSocket = null;
    }

    @Override
    public void onDestroy() {

        // Ask to stop server thread
        running = false;

        // Wait for server thread to terminate
        if (serverThread != null) {
            serverThread.interrupt();
            try {
                serverThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            serverThread = null;
        }

        closeServerSocket();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        if ((serverSocket != null) && (serverThread != null)) {
            return START_STICKY;
        }

        running = true;

        clientThreads = new ConcurrentSkipListSet <ClientHandler>();

        openServerSocket();

        try {
            serverThread = new Thread(this);
            serverThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    @Override
    public void run() {

        DeviceUtils.ProvisionHelper.sleepQuietly(10000L);

        while (running) {

            // Accept with 1 second timeout
            // Wakeup every second to check if running is stopped
            Socket s = null;
            try {
                s = serverSocket.accept();
                failureCount = 0;
            } catch (Exception e) {
                failureCount++;

                if (failureCount>20) {
                    closeServerSocket();
                    openServerSocket();
                    failureCount = 0;
                } else if (failureCount > 0 && (failureCount % 5) == 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                }
                continue;
            }

            try {
                ClientHandler c = new ClientHandler(s, this);
                c.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ClientHandler extends Thread implements Comparable {

        Socket socket = null;
        MessageCodec.CommandHandler handler = null;
        InetAddress address = null;

        public ClientHandler(Socket socket, MessageCodec.CommandHandler handler) {
            this.socket = socket;
            this.handler = handler;
            this.address = socket.getInetAddress();
        }

        private void configureSocket() {
            try {
                socket.setSoLinger(true, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                socket.setSoTimeout(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int compareTo(final Object o) {
            return compareHash((ClientHandler) o);
        }

        public int compareHash(final ClientHandler other) {
            return hashCode() - other.hashCode();
        }

        @Override
        public void run() {

            getClientThreads().add(this);

            configureSocket();

            BufferedInputStream in = null;
            OutputStream o = null;
            boolean connected = true;
            try {
                in = new BufferedInputStream(socket.getInputStream());
                o = new BufferedOutputStream(socket.getOutputStream());
            } catch (Exception e) {
                e.printStackTrace();
                connected = false;
            }

            while (connected) {

                try {
                    MessageCodec.handleMessage(socket.getInetAddress(), in, o, 0, handler);
                } catch (SocketTimeoutException e) {
                    // do nothing
                } catch (Exception e) {
                    break;
                }

                try {
                    o.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                setFailureCount(0);
            }

            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            getClientThreads().remove(this);
        }
    }

}
