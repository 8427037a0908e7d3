package net.pelrevex.display4.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device-admin receiver. The main screen shows whether it is active and asks for it.
 */
public class AdminModeReceiver extends DeviceAdminReceiver {

    public static boolean isAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(new ComponentName(context, AdminModeReceiver.class));
    }
}
