package net.pelrevex.display4.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import app.device.DeviceConfig;
import net.pelrevex.display4.services.ForegroundActivityService;
import net.pelrevex.display4.services.StateMachineService;

/**
 * First-run setup: asks for the runtime permissions the display needs, then records the setup as
 * done and starts the state machine.
 */
public class SetupWizActivity extends Activity {

    private static final int REQUEST_PERMISSIONS = 1;

    /** Whether the setup wizard has been completed on this device. */
    public static boolean isSetupDone() {
        return DeviceConfig.getSetupCompleted();
    }

    /**
     * Whether background wake locks are worth taking: the wizard's battery step has exempted the
     * app from battery optimisation (API 23+), so Doze does not cut them.
     */
    public static boolean canHoldWakeLocks(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> missing = new ArrayList<>();
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= 33) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        for (String p : wanted) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            complete();
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Refused permissions only switch features off (camera, Wi-Fi name); setup still ends.
            complete();
        }
    }

    private void complete() {
        DeviceConfig.setSetupCompleted(true);
        ForegroundActivityService.setupCompleted = true;
        if (!StateMachineService.isActive2()) {
            startForegroundService(new Intent(this, StateMachineService.class));
        }
        finish();
    }
}
