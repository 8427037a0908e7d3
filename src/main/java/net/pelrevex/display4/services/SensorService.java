package net.pelrevex.display4.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;

import net.pelrevex.display4.core.TheApp;

import timber.log.Timber;

/**
 * Watches the light sensor for the player and answers Wi-Fi questions (hotspot state, SSID).
 * DeviceConfig restarts it when the sensor settings change.
 */
public class SensorService extends Service implements SensorEventListener {

    /** WifiManager.WIFI_AP_STATE_DISABLED; the hidden getWifiApState() reports 10..14. */
    private static final int WIFI_AP_STATE_DISABLED = 11;

    private static volatile long lightActiveTime = 0;
    private static volatile float lastLux = -1f;

    private SensorManager sensorManager;

    /**
     * Marks the light sensor as active now, as if the light level had just changed. The app guard
     * calls it when the launcher comes to front while the player is shown.
     */
    public static void markLightActive() {
        lightActiveTime = System.currentTimeMillis();
    }

    /** Last time the light level changed (someone in front of or lifting the display), 0 for never. */
    public static long getLightActiveTime() {
        return lightActiveTime;
    }

    /** How the device is powered now: BatteryManager.EXTRA_PLUGGED, 0 on battery. */
    public static int getPluggedType() {
        Intent battery = TheApp.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return (battery != null) ? battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
    }

    /** Whether the device is connected to a Wi-Fi network now. */
    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) TheApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /** AlarmService's flags changed: logs them and lets the guard loop check again at once. */
    public static void updateState() {
        Timber.tag("SensorService").d("alarm=%b power=%b smartPower=%b sim=%b headphones=%b wifi=%b",
                AlarmService.alarmActive, AlarmService.powerRemovalAlarm, AlarmService.smartPowerRemovalAlarm,
                AlarmService.simRemovalAlarm, AlarmService.headphonesRemovalAlarm, AlarmService.wifiLostAlarm);
        AppGuardService.stopGuard();
    }

    /** Wi-Fi hotspot state as WifiManager reports it (13 = enabled), 11 (disabled) when unknown. */
    public static int locationListener() {
        try {
            WifiManager wifi = (WifiManager) TheApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Object state = WifiManager.class.getMethod("getWifiApState").invoke(wifi);
            return (state instanceof Integer) ? (Integer) state : WIFI_AP_STATE_DISABLED;
        } catch (Exception e) {
            return WIFI_AP_STATE_DISABLED;
        }
    }

    /** SSID of the connected Wi-Fi without quotes, or null when not connected or hidden. */
    @SuppressWarnings("deprecation")
    public static String getSsid() {
        try {
            WifiManager wifi = (WifiManager) TheApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info == null) {
                return null;
            }
            String ssid = info.getSSID();
            if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
                return null;
            }
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        } catch (Exception e) {
            Timber.tag("SensorService").e(e);
            return null;
        }
    }

    /** Longitude of the last known device position, 0 when none is known. */
    public static double getLongitude() {
        Location location = lastLocation();
        return (location != null) ? location.getLongitude() : 0d;
    }

    /** Latitude of the last known device position, 0 when none is known. */
    public static double getLatitude() {
        Location location = lastLocation();
        return (location != null) ? location.getLatitude() : 0d;
    }

    /** Altitude of the last known device position, 0 when none is known. */
    public static double getAltitude() {
        Location location = lastLocation();
        return (location != null) ? location.getAltitude() : 0d;
    }

    /** The newest last-known fix of any location provider, or null (none, or no permission). */
    private static Location lastLocation() {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) TheApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (Exception e) {
            Timber.tag("SensorService").d(e);
        }
        return best;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor light = (sensorManager != null) ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
            if (light != null) {
                sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT && event.values.length > 0) {
            float lux = event.values[0];
            // A change of more than a fifth of the last level counts as activity in front of the
            // display (a hand or a person shading the sensor).
            if (lastLux >= 0 && Math.abs(lux - lastLux) > Math.max(5f, lastLux * 0.2f)) {
                markLightActive();
            }
            lastLux = lux;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
