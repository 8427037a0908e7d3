package app.network;

import app.device.DeviceConfig;

import app.campaign.PreferencesManager;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.device.TlsSocketFactory;

import net.pelrevex.display4.core.TheApp;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Static HTTP helpers that return the response body as one string, or null on any failure, and
 * keep per-URL traffic totals.
 */
public abstract class NetworkHelper {
    private static SimpleDateFormat sdf;



    /**
     * Created lazily by sendEvent and shared by every event thread.
     */
    static SimpleDateFormat getDateFormat()
    {
        return sdf;
    }

    static void setDateFormat(SimpleDateFormat simpleDateFormat)
    {
        sdf = simpleDateFormat;
    }

    static String getUserDetails()
    {
        return buildUserDetails();
    }
    static void logEventRetry(long time, String eventType, int retryCount)
    {
        sendEvent(time, eventType,retryCount);
    }

    /**
     * Each non-empty address is followed by one space, so "a@x" and "b@y" give "a@x b@y " with a
     * trailing space, and no addresses give "".
     */
    private static String buildUserDetails()
    {
        StringBuilder sB = new StringBuilder();

        if(!DeviceConfig.getEmailAddress1().isEmpty())
            sB.append(DeviceConfig.getEmailAddress1()).append(" ");
        if(!DeviceConfig.getEmailAddress2().isEmpty())
            sB.append(DeviceConfig.getEmailAddress2()).append(" ");
        if(!DeviceConfig.getEmailAddress3().isEmpty())
            sB.append(DeviceConfig.getEmailAddress3()).append(" ");
        if(!DeviceConfig.getEmailAddress4().isEmpty())
            sB.append(DeviceConfig.getEmailAddress4()).append(" ");
        if(!DeviceConfig.getEmailAddress5().isEmpty())
            sB.append(DeviceConfig.getEmailAddress5()).append(" ");

        return sB.toString();
    }

    /**
     * Returns null on any error, including HTTP error statuses, which make getInputStream throw.
     */
    public static String httpGet(String sServer) {

        HttpURLConnection xConn = null;
        try {

            // Turns off connection reuse for every HttpURLConnection in the process, not only this
            // one.
            System.setProperty("http.keepAlive", "false");

            //create the connection...

            URL url = new URL(sServer);

            // The Firebase wrapper returns the connection to use, so every later call must go
            // through xConn.
            xConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            if (url.getProtocol().equals("https")) {
                // default trust managers validate the server certificate
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
                TlsSocketFactory noSSLv3Factory = new TlsSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection)xConn).setSSLSocketFactory(noSSLv3Factory);
            }

            //change some connectivity parameters
            int timeout = 30000; //30 seconds
            // 30000 ms is 30 seconds, applied separately to connecting and to each read.
            xConn.setConnectTimeout(timeout);
            xConn.setReadTimeout(timeout);
            xConn.setDoInput(true);
            xConn.setInstanceFollowRedirects(true);
            xConn.setRequestMethod("GET");
            xConn.setUseCaches(false);

            Timber.tag("networking").d("Connect to -> %s", sServer );

            // One counter per exact URL string, so the same endpoint with different query strings
            // is tracked separately.
            TrafficCounter statCounter = counters.get(sServer);
            if (statCounter == null) {
                statCounter = new TrafficCounter();
                TrafficCounter existing = counters.putIfAbsent(sServer, statCounter);
                if (existing != null) statCounter = existing;
            }

            // The URL length stands in as the request's sent size; headers are not counted.
            statCounter.addSentBytes(sServer.length());

            //read input (response)
            InputStream in = new BufferedInputStream(xConn.getInputStream());

            xConn.getContentType();

            String response = readStream(in, statCounter);


            Timber.tag("networking").d("Connect to <- %s", response );

            return response;


        } catch (Exception e) {

            e.printStackTrace();
            Timber.tag("networking").e(e);
        }
        finally {
            try {
                xConn.disconnect();
            }  catch (Exception e) {
                Timber.tag("networking").e(e);
            }
        }
        return null;
    }

    /**
     * Line breaks are dropped, so a multi-line body comes back joined into a single line.
     */
    public static String readStream(InputStream in, TrafficCounter counter) throws IOException {
        StringBuffer sb = new StringBuffer(256);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = "";

        while ((line = reader.readLine()) != null) {
            sb.append(line);
            // Adds characters of line content, which matches bytes only for single-byte text.
            counter.addReceivedBytes(line.length());
        }

        return sb.toString();
    }

    /**
     * Sends the whole buffer in one fixed-length body and returns the response, or null on
     * failure.
     */
    public static String httpPost(String sServer, byte[] buffer) {

        HttpURLConnection xConn = null;
        try {

            System.setProperty("http.keepAlive", "false");

            //create the connection...

            URL url = new URL(sServer);

            Timber.tag("networking").d("Connect to -> %s", sServer );

            xConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            if (url.getProtocol().equals("https")) {
                // default trust managers validate the server certificate
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
                TlsSocketFactory noSSLv3Factory = new TlsSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection)xConn).setSSLSocketFactory(noSSLv3Factory);
            }


            //change some connectivity parameters
            int timeout = 30000; //30 seconds

            xConn.setConnectTimeout(timeout);
            xConn.setReadTimeout(timeout);
            xConn.setDoInput(true);
            xConn.setDoOutput(true);
            xConn.setInstanceFollowRedirects(true);
            xConn.setRequestMethod("POST");
            xConn.setRequestProperty("Content-length", buffer.length + "");
            xConn.setUseCaches(false);
            // Fixed-length mode requires exactly buffer.length bytes to be written before the
            // response is read.
            xConn.setFixedLengthStreamingMode(buffer.length);

            OutputStream out = new BufferedOutputStream(xConn.getOutputStream());
            out.write(buffer);
            out.flush();


            // only the size is logged, the body may carry the device key and PIN
            Timber.tag("networking").d("Connect to POST -> %d bytes", buffer.length );

            TrafficCounter statCounter = counters.get(sServer);
            if (statCounter == null) {
                statCounter = new TrafficCounter();
                TrafficCounter existing = counters.putIfAbsent(sServer, statCounter);
                if (existing != null) statCounter = existing;
            }

            statCounter.addSentBytes(sServer.length());
            // Sent total is URL length plus body length, so a 40-character URL with a 100-byte
            // body adds 140.
            statCounter.addSentBytes(buffer.length);

            //read input (response)
            InputStream in = new BufferedInputStream(xConn.getInputStream());

            xConn.getContentType();

            String response = readStream(in, statCounter);

            Timber.tag("networking").d("Connect to return <- %s", response);

            return response;

        } catch (Exception e) {

            Timber.tag("networking").e(e);
            Timber.tag("networking").e("Error connect <- %s", e.getLocalizedMessage() );
        }
        finally {
            try {
                xConn.disconnect();
            }  catch (Exception e) {
                Timber.tag("networking").e(e);
            }
        }
        return null;
    }

    /**
     * Methods are synchronized because requests on several threads may update the same counter.
     */
    public static class TrafficCounter {

        private long bytesSent = 0;
        private long bytesReceived = 0;

        public TrafficCounter() {

        }

        public synchronized void addReceivedBytes(long bytes) {
            bytesReceived += bytes;
        }

        public synchronized void addSentBytes(long bytes) {
            bytesSent += bytes;
        }

        public synchronized long getBytesReceived() {
            return bytesReceived;
        }

        public synchronized long getBytesSent() {
            return bytesSent;
        }

    }

    /**
     * Streams len bytes from buffer; len must equal what the stream yields or the fixed-length
     * body fails.
     */
    public static String httpPostStream(String sServer, String[] headers, InputStream buffer, long len) {

        HttpURLConnection xConn = null;
        try {

            System.setProperty("http.keepAlive", "false");

            // create the connection...

            URL url = new URL(sServer);

            Timber.tag("networking").d("Connect to -> %s", sServer);

            xConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            if (url.getProtocol().equals("https")) {
                // default trust managers validate the server certificate
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
                TlsSocketFactory noSSLv3Factory = new TlsSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection) xConn).setSSLSocketFactory(noSSLv3Factory);
            }

            // change some connectivity parameters
            int timeout = 300000;

            // 300000 ms is 5 minutes, longer than the other requests to allow large uploads.
            xConn.setConnectTimeout(timeout);
            xConn.setReadTimeout(timeout);
            xConn.setDoInput(true);
            xConn.setDoOutput(true);
            xConn.setInstanceFollowRedirects(true);
            xConn.setRequestMethod("POST");
            xConn.setRequestProperty("Content-length", len + "");
            if(headers != null)
            {
                for(String s :  headers)
                {
                    // Splits at the first colon only, so values may contain colons; an entry with
                    // no colon throws and the method returns null.
                    String[] arr = s.split(":",2);

                    xConn.addRequestProperty( arr[0],  arr[1]);
                    Timber.tag("networking").d("Connect to -> HEADER %s  -> %s", sServer, arr[0]+":"+arr[1]);
                }
            }
            xConn.setUseCaches(false);
            // Disables body buffering so large streams are not held in memory.
            xConn.setFixedLengthStreamingMode(len);


            TrafficCounter statCounter = counters.get(sServer);
            if (statCounter == null) {
                statCounter = new TrafficCounter();
                TrafficCounter existing = counters.putIfAbsent(sServer, statCounter);
                if (existing != null) statCounter = existing;
            }

            statCounter.addSentBytes(sServer.length());

            try (OutputStream out = new BufferedOutputStream(xConn.getOutputStream())) {

                // Copies in 10240-byte chunks.
                byte[] buff = new byte[10240];
                int r = 0;
                // Stops when read returns 0 or -1.
                while ((r = buffer.read(buff)) > 0) {
                    out.write(buff, 0, r);
                    statCounter.addSentBytes(r);

                }
                out.flush();

            } catch (IOException e) {
                Timber.tag("networking").e(e);
            }

            // A failed body write above is only logged; the response is still read here.
            InputStream in = new BufferedInputStream(xConn.getInputStream());

            String response = readStream(in, statCounter);

            Timber.tag("networking").d("Connect to <- %s", response );

            return response;

        } catch (Exception e) {

            Timber.tag("networking").e(e);
            e.printStackTrace();
        } finally {
            try {
                xConn.disconnect();
            } catch (Exception e) {
                Timber.tag("networking").e(e);
            }
        }
        return null;
    }

    /**
     * Returns at once; the post runs on its own thread and failures are only logged.
     */
    public static void postAsync(String sServer, byte[] buffer) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                HttpURLConnection xConn = null;
                try {

                    System.setProperty("http.keepAlive", "false");

                    //create the connection...

                    URL url = new URL(sServer);

                    Timber.tag("networking").d("Connect to -> %s", sServer );

                    xConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                    if (url.getProtocol().equals("https")) {
                        // default trust managers validate the server certificate
                        SSLContext sc = SSLContext.getInstance("SSL");
                        sc.init(null, null, new SecureRandom());
                        TlsSocketFactory noSSLv3Factory = new TlsSocketFactory(sc.getSocketFactory());
                        ((HttpsURLConnection)xConn).setSSLSocketFactory(noSSLv3Factory);
                    }


                    //change some connectivity parameters
                    int timeout = 30000; //30 seconds

                    xConn.setConnectTimeout(timeout);
                    xConn.setReadTimeout(timeout);
                    xConn.setDoInput(true);
                    xConn.setDoOutput(true);
                    xConn.setInstanceFollowRedirects(true);
                    xConn.setRequestMethod("POST");
                    xConn.setRequestProperty("Content-length", buffer.length + "");
                    xConn.setUseCaches(false);
                    xConn.setFixedLengthStreamingMode(buffer.length);

                    OutputStream out = new BufferedOutputStream(xConn.getOutputStream());
                    out.write(buffer);
                    out.flush();


                    Timber.tag("networking").d("Connect to POST -> %s", new String(buffer, StandardCharsets.UTF_8) );

                    TrafficCounter statCounter = counters.get(sServer);
                    if (statCounter == null) {
                        statCounter = new TrafficCounter();
                        TrafficCounter existing = counters.putIfAbsent(sServer, statCounter);
                        if (existing != null) statCounter = existing;
                    }

                    statCounter.addSentBytes(sServer.length());
                    statCounter.addSentBytes(buffer.length);

                    //read input (response)
                    InputStream in = new BufferedInputStream(xConn.getInputStream());

                    // The response is read only so its size is counted; the body is discarded.
                    NetworkHelper.readStream(in, statCounter);



                } catch (Exception e) {

                    Timber.tag("networking").e(e);
                    e.printStackTrace();
                }
                finally {
                    try {
                        xConn.disconnect();
                    }  catch (Exception e) {
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Shared across all request threads, keyed by request URL.
     */
    public static ConcurrentHashMap<String, TrafficCounter> counters = new ConcurrentHashMap<>();

    public static void logEvent(long time, String eventType)
    {
        sendEvent(time,eventType, 0);
    }

    /**
     * Runs on a new thread so callers never wait for the network.
     */
    private static void sendEvent(long time, String eventType, int retryCount)
    {
        //if scheduled, then do not send
        if(DeviceConfig.getScheduledEnroll()) return;
        // retryCount starts at 0 and stops after 5, so an event is sent at most six times.
        if(retryCount > 5) return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject jo;

                //get wifi address
                String wifiMacAddress = DeviceConfig.getScid();

                String imei = null;
                String model = Build.MODEL;

                // The device ID is read only up to API level 28; otherwise, or if the read throws,
                // "n/a" is sent.
                if (Build.VERSION.SDK_INT <= 28)
                {
                    try
                    {
                        TelephonyManager telephonyManager = (TelephonyManager) TheApp.getInstance2().getSystemService(Context.TELEPHONY_SERVICE);
                        imei = telephonyManager.getDeviceId();
                    }
                    catch (Exception e)
                    {

                    }
                }

                if(imei == null)
                    imei = "n/a";
                try
                {

                    // The format is built once with a UTC time zone, so DateTimeNowGMT has
                    // millisecond precision in UTC.
                    String nowGmt;
                    synchronized (NetworkHelper.class)
                    {
                        if(NetworkHelper.getDateFormat() == null)
                        {
                            NetworkHelper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CANADA));
                            NetworkHelper.getDateFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
                        }
                        nowGmt = NetworkHelper.getDateFormat().format(new Date());
                    }

                    jo = new JSONObject();
                    jo.put("KEY", DeviceConfig.getLocationKey());
                    jo.put("IMEI", imei);
                    jo.put("WIFI", wifiMacAddress);
                    jo.put("BT", "n/a");
                    jo.put("BRAND", Build.BRAND);
                    jo.put("MODEL", model);
                    jo.put("DateTimeNow", System.currentTimeMillis());
                    jo.put("DateTimeEvent", time);
                    jo.put("EventType",eventType);
                    jo.put("EmailFrequency", DeviceConfig.getEmailFreq());
                    jo.put("Emails", NetworkHelper.getUserDetails());
                    jo.put("PIN", DeviceConfig.getPin());
                    jo.put("LAT", "n/a");
                    jo.put("LON", "n/a");
                    jo.put("PicturesYN", false);
                    TimeZone tz = TheApp.getInstance2().getOriginalTimeZone();
                    jo.put("TimeZone", tz != null ? tz.getID() : "n/a");
                    jo.put("DateTimeNowGMT", nowGmt);
                    jo.put("EmailsYN", DeviceConfig.getEmailSend());

                    PreferencesManager prefs = PreferencesManager.getInstance();

                    // Throws when the post fails or the reply has no string status, which leads to
                    // a retry below.
                    String s = NetworkHelper.httpPost(prefs.buildRandomUrl("pelrevex/api/?_op=clientalert"), jo.toString().getBytes("UTF-8"));
                    JSONObject jso = new JSONObject(s);
                    String sStatus = (String)jso.get("status");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Retries start immediately on a new thread with no delay between attempts.
                    NetworkHelper.logEventRetry(time, eventType, retryCount + 1);
                }
            }
        });

        t.start();
    }

}
