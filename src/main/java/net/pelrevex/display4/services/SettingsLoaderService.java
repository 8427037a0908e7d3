package net.pelrevex.display4.services;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import app.device.DeviceConfig;

import timber.log.Timber;

/**
 * Re-applies the stored device configuration on a background thread and works out how the
 * device was provisioned; stops itself when done.
 */
public class SettingsLoaderService extends Service {

    /** 0 until loaded; 2 Basic, 3 QR (device owner), 4 Basic + RM, 5 QR + RM. */
    private static volatile int statusCode = 0;

    public static int getStatusCode() {
        return statusCode;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(() -> {
            try {
                DeviceConfig.applyDeviceConfig();
                statusCode = provisioningStatus(getApplicationContext());
                Timber.tag("SettingsLoader").i("Settings reloaded, provisioning status %d", statusCode);
            } catch (Exception e) {
                Timber.tag("SettingsLoader").e(e);
            } finally {
                stopSelf(startId);
            }
        }, "settings-loader").start();
        return START_NOT_STICKY;
    }

    private static int provisioningStatus(Context context) {
        boolean deviceOwner = false;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            deviceOwner = dpm.isDeviceOwnerApp("com.rtfglobal.pelrevex.rdm") || dpm.isDeviceOwnerApp(context.getPackageName());
        } catch (Exception e) {
            Timber.tag("SettingsLoader").e(e);
        }
        boolean rm = isInstalled(context, "net.pelrevex.rm") || isInstalled(context, "com.rtfglobal.pelrevex.rm");
        if (deviceOwner) {
            return rm ? 5 : 3;
        }
        return rm ? 4 : 2;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
