package net.pelrevex.display4.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.DeviceConfig;
import net.pelrevex.display4.services.StateMachineService;

import timber.log.Timber;

/**
 * Starts the state machine after a boot or an update of this app, on a device that has been set
 * up. WakeUpWorker disables it when another display app takes over.
 */
public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return;
        }
        if (!DeviceConfig.hasScid() && !DeviceConfig.getSetupCompleted() && !DeviceConfig.isLocationConfigured()) {
            return;
        }
        try {
            context.startForegroundService(new Intent(context, StateMachineService.class));
        } catch (Exception e) {
            Timber.tag("BootUpReceiver").e(e, "Could not start the state machine");
        }
    }
}
