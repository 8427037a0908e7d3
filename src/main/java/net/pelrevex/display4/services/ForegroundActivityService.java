/*
 * Accessibility service that records the package and class of each new foreground window into
 * static fields read by AppGuardService. While the state machine is armed, it also reacts
 * immediately: it broadcasts a close-system-dialogs intent over system UI, or presses back or home
 * for windows matched by configured lists. Windows that trigger no action call
 * AppGuardService.stopGuard, which wakes the poll early. On connect it marks itself connected and
 * starts StateMachineService if setup or location is configured and the machine is not yet active.
 */
package net.pelrevex.display4.services;

import app.device.DeviceConfig;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.TheApp;

public class ForegroundActivityService extends AccessibilityService {

    /**
     * connected decides whether AppGuardService uses these fields; onInterrupt clears it.
     * setupCompleted latches true once the config reports setup completed.
     */
    public static volatile boolean connected;
    public static volatile boolean setupCompleted;

    public static volatile ACCSB state = ACCSB.IDLE;
    public enum ACCSB {
        IDLE,
        ERROR,
        READY,
        STOPPED,
        RUNTIME_PERMISSIONS,
        BATTERY,
        OVERLAY,
        WRITE_SETTINGS,
        USAGE_STATS,
        USAGE_STATS_2,
        DEVICE_ADMINISTRATOR,
        LOCATION_SERVICE,
        RM_INSTALL,
        RM_INSTALL_2,
        RM_INSTALL_3,
        RM_INSTALL_4,
        RM_INSTALL_5,
        RM_INSTALL_6,
        RM_HUAWEI_1,
        RM_HUAWEI_2,
        RM_HUAWEI_3,
        RM_HUAWEI_4,
        RM_HUAWEI_4_1,
        RM_HUAWEI_4_2,
        RM_HUAWEI_5,
        RM_HUAWEI_6,
        RM_HUAWEI_7,
        RM_HUAWEI_8,
        RM_HUAWEI_9,
        RM_HUAWEI_10,
        RM_HUAWEI_11,
        RM_HUAWEI_12,
        RM_HUAWEI_13
    }

    /**
     * An empty value means unknown, which makes checkAppGuard fall back to other sources.
     */
    private static volatile String foregroundPackage = "";
    private static volatile String foregroundClassName = "";

    public static String getForegroundClassName() {
        return foregroundClassName;
    }

    public static String getForegroundPackage() {
        return foregroundPackage;
    }

    /**
     * Compare-and-clear: a newer window recorded in the meantime is kept.
     */
    public static void clearForegroundPackage(String foregroundPackage_p) {
        if ( foregroundPackage.equals(foregroundPackage_p) ) {
            foregroundPackage = "";
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // Only window-state changes update the fields; null names are stored as empty strings.
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

                CharSequence cs1 = event.getPackageName();
                foregroundPackage = (cs1 == null) ? "" : cs1.toString();

                CharSequence cs2 = event.getClassName();
                foregroundClassName = (cs2 == null) ? "" : cs2.toString();

                // For system UI or the platform package the names are kept, and dialogs are closed
                // only when armed and the player is in front, alarmed or guard-active.
                if (foregroundPackage.equals("com.android.systemui") || foregroundPackage.equals("android")) {
                    if (StateMachineService.isArmed() && (MediaPlayerActivity.inForeground || StateMachineService.isAlarmed() || StateMachineService.isGuardActive())) {
                        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        TheApp.getInstance2().sendBroadcast(intent);
                    }
                }

                else {

                    // Checked in order: back list, home list, a fixed settings dialog on one
                    // manufacturer, then a retail demo package on another unless no-media is set.
                    // Each records lastGuardActionTime, which spaces the launcher light marking in
                    // checkAppGuard by 2000 ms, and clears the fields so the poll ignores the
                    // dismissed window.
                    if (StateMachineService.isArmed() && AppGuardService.matchesAppList(foregroundPackage, foregroundClassName, DeviceConfig.getAglActionBack())) {
                        MediaPlayerActivity.lastGuardActionTime = System.currentTimeMillis();
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        foregroundPackage = "";
                        foregroundClassName = "";
                    }

                    else if (StateMachineService.isArmed() && AppGuardService.matchesAppList(foregroundPackage, foregroundClassName, DeviceConfig.getAglActionHome())) {
                        MediaPlayerActivity.lastGuardActionTime = System.currentTimeMillis();
                        performGlobalAction(GLOBAL_ACTION_HOME);
                        foregroundPackage = "";
                        foregroundClassName = "";
                    }

                    else if (StateMachineService.isArmed() && (Build.MANUFACTURER.equalsIgnoreCase("samsung")) && AppGuardService.matchesAppList(foregroundPackage, foregroundClassName, "com.android.settings/android.app.Dialog")) {
                        MediaPlayerActivity.lastGuardActionTime = System.currentTimeMillis();
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        foregroundPackage = "";
                        foregroundClassName = "";
                    }

                    else if (StateMachineService.isArmed() && !DeviceConfig.getNomedia() && (Build.MANUFACTURER.equalsIgnoreCase("huawei")) && AppGuardService.matchesAppList(foregroundPackage, foregroundClassName, "com.huawei.retaildemo")) {
                        MediaPlayerActivity.lastGuardActionTime = System.currentTimeMillis();
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        foregroundPackage = "";
                        foregroundClassName = "";
                    }
                    else {
                        if ( foregroundPackage.startsWith("com.android.dreams") && StateMachineService.isArmed() ) {
                            StateMachineService.markFirstRun();
                        }
                        AppGuardService.stopGuard();
                    }
                }
            }
        } catch (Exception e) {
            // Resetting to empty on failure makes the poll use its fallback sources rather than a
            // half-updated name.
            foregroundPackage = "";
            foregroundClassName = "";
            e.printStackTrace();
        }
        try {
            event.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInterrupt() {
        Log.e("ACCSB", "onInterrupt");
        connected = false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.e("ACCSB", "onServiceConnected");
        connected = true;
        try {
            if (!setupCompleted) {
                if (DeviceConfig.getSetupCompleted()) {
                    setupCompleted = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((DeviceConfig.getSetupCompleted() || DeviceConfig.isLocationConfigured())) {
            // Start State Machine
            if (!StateMachineService.isActive2()) {
                if (Build.VERSION.SDK_INT < 26) {
                    startService(new Intent(this, StateMachineService.class));
                } else {
                    startForegroundService(new Intent(this, StateMachineService.class));
                }
            }
        }
    }

}
