/*
 * Runs a background polling thread that works out which package is in the foreground and, while
 * the state machine is armed and guarding is configured, sends the user back to the media player
 * or to a guard screen when a listed package shows up. onStartCommand starts the thread once,
 * using the guardRunning flag as the single-start check, and prepares the system managers and a
 * text-to-speech engine. onDestroy clears the flag, interrupts and joins the thread, and shuts the
 * engine down. Each pass calls checkAppGuard, which prefers the package reported by
 * ForegroundActivityService, falls back to usage statistics and, on old API levels, the running
 * process list, then applies its rules in a fixed order. The pass result sets the pause before the
 * next pass.
 */
package net.pelrevex.display4.services;

import app.device.DeviceConfig;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import net.pelrevex.display4.activities.AppGuardActivity;
import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.TheApp;

import timber.log.Timber;

public class AppGuardService extends Service {

    /**
     * Static so both the anonymous OnInitListener and the guard thread can reach the engine;
     * ttsReady turns true only after a successful init, and speech is attempted only while it is
     * set.
     */
    private static volatile TextToSpeech tts;
    private static volatile boolean ttsReady;

    /**
     * Accessors used from the OnInitListener callback to reach the static engine and readiness
     * flag.
     */
    static TextToSpeech getTts() {
        return tts;
    }

    static void setTtsReady(boolean ttsReady2) {
        ttsReady = ttsReady2;
    }

    /**
     * Set in onStartCommand before the thread starts, because checkAppGuard calls into both
     * without a null check.
     */
    private static ActivityManager activityManager;
    private static UsageStatsManager usageStatsManager;

    /**
     * Returns false only when no foreground package could be determined, which makes the loop back
     * off for 10 s; every other path returns true, giving a 500 ms pause.
     */
    private static boolean checkAppGuard() {

        Timber.tag("AppGuardService").d("Checking AppGuard");

        // Check current foreground
        // Run from foreground activity
        String foreground_package = "";
        String foreground_activity = "";
        // The accessibility values are used only while that service is connected; otherwise the
        // package stays empty and the fallbacks below run.
        if (ForegroundActivityService.connected) {
            foreground_package = ForegroundActivityService.getForegroundPackage();
            foreground_activity = ForegroundActivityService.getForegroundClassName();
        }

        // UsageStatsManager
        if (foreground_package.isEmpty()) {
            try {
                // Looks back 30 s, e.g. endtime 1,000,000 gives begintime 970,000.
                long endtime = System.currentTimeMillis();
                long begintime = endtime - 30000;
                List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begintime, endtime);
                if (usageStatsList != null) {
                    // An empty 30 s window is widened to the past 24 h (86,400,000 ms), but only
                    // when the media player is not in front.
                    if (usageStatsList.size() <= 0 && !MediaPlayerActivity.inForeground) {
                        usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, endtime - 60*60*24*1000L, endtime);
                    }
                    if (usageStatsList.size() > 0) {
                        String foregroundAppPackageName = null;
                        long lastTimeUsed = 0;
                        // Keeps the entry with the greatest last-used time; because the comparison
                        // is strict and starts at 0, entries never used are never picked.
                        for (UsageStats usageStats : usageStatsList) {
                            if (usageStats.getLastTimeUsed() > lastTimeUsed) {
                                foregroundAppPackageName = usageStats.getPackageName();
                                lastTimeUsed = usageStats.getLastTimeUsed();
                            }
                        }
                        if (foregroundAppPackageName != null) {
                            foreground_package = foregroundAppPackageName;
                        }

                    }
                }
            } catch (Exception e) {
                Timber.tag("AppGuardService").e(e);
            }
        }

        // ActivityManager
        if (Build.VERSION.SDK_INT < 23) {
            if (foreground_package.isEmpty()) {
                List<ActivityManager.RunningAppProcessInfo> runninAppProcesses;
                runninAppProcesses = activityManager.getRunningAppProcesses();
                foreground_package = runninAppProcesses.get(0).processName;
            }
        }

        // Run in MediaPlayerActivity foreground
        if (foreground_package.isEmpty() && MediaPlayerActivity.inForeground) {
            foreground_package = "net.pelrevex.display4";
        }

        if (foreground_package.isEmpty()) {
            return false;
        }

        // Launcher in front during work time
        if (StateMachineService.isWorkTime() && StateMachineService.isConfigured() && MediaPlayerActivity.isActive) {
            if (foreground_package.equals(DeviceConfig.getLauncherPackage())) {
                long timeNow = System.currentTimeMillis();
                if (!StateMachineService.isNotificationShown()) {
                    if (MediaPlayerActivity.lastEventTime == 0 || (timeNow < MediaPlayerActivity.lastEventTime || (timeNow - MediaPlayerActivity.lastEventTime) < 1500)) {
                        if (MediaPlayerActivity.lastGuardActionTime == 0 || (timeNow < MediaPlayerActivity.lastGuardActionTime || (timeNow - MediaPlayerActivity.lastGuardActionTime) > 2000)) {
                            MediaPlayerActivity.lastGuardActionTime = timeNow;
                            SensorService.markLightActive();
                        }
                    }
                }
            }
        }

        // None of the blocking rules run unless one of these conditions holds; otherwise the pass
        // still returns true.
        if (StateMachineService.isAlarmed() || StateMachineService.isGuardActive() || DeviceConfig.getAppGuardLockedSettings() || DeviceConfig.getAppGuardLockedGooglePlay() || !DeviceConfig.getAglApplications().isEmpty()) {

            // Only close
            if ((StateMachineService.isAlarmed() || StateMachineService.isGuardActive()) && !MediaPlayerActivity.inForeground) {
                if (!foreground_package.equals("net.pelrevex.display4") && !foreground_package.equals("com.android.systemui") && !foreground_package.equals("android")) {
                    ForegroundActivityService.clearForegroundPackage(foreground_package);
                    MediaPlayerActivity.bringToFront();
                }
                return true;
            }

            // Screen Saver
            if ( foreground_package.startsWith("com.android.dreams") ) {
                StateMachineService.markFirstRun();
                return true;
            }

            // App + Settings
            if (DeviceConfig.getAppGuardLockedSettings()) {

                if (matchesAppList(foreground_package, foreground_activity, DeviceConfig.getAglSettings())) {
                    openGuardActivity(foreground_package);
                    return true;
                }

                // On two specific manufacturers' devices, fixed vendor package lists are blocked
                // in addition to the configured settings list.
                if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                    if (matchesAppList(foreground_package, foreground_activity, "com.huawei.systemmanager")) {
                        openGuardActivity(foreground_package);
                        return true;
                    }
                }
                if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                    if (matchesAppList(foreground_package, foreground_activity, "com.miui.securitycenter;com.miui.cleanmaster")) {
                        openGuardActivity(foreground_package);
                        return true;
                    }
                }
            }

            // Google PLay
            if (DeviceConfig.getAppGuardLockedGooglePlay()) {
                if (matchesAppList(foreground_package, foreground_activity, DeviceConfig.getAglGooglePlay())) {
                    openGuardActivity(foreground_package);
                    return true;
                }
            }

            // App
            if (!DeviceConfig.getAglApplications().isEmpty()) {
                if (matchesAppList(foreground_package, foreground_activity, DeviceConfig.getAglApplications())) {
                    openGuardActivity(foreground_package);
                    return true;
                }
            }

            // TTS
            if (DeviceConfig.getTalkback()) {
                if (ttsReady) {
                    if (lastForegroundPackage == null || !lastForegroundPackage.equalsIgnoreCase(foreground_package)) {
                        lastForegroundPackage = foreground_package;
                        if ( !foreground_package.equalsIgnoreCase("net.pelrevex.display4") ) {
                            try {
                                tts.speak("application changed", TextToSpeech.QUEUE_FLUSH, null);
                            } catch (Exception e) {
                                Timber.tag("AppGuardService").e(e);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * guardRunning is both the loop's stop condition and the single-start check; guardThread is
     * what stopGuard and stopGuardThread interrupt.
     */
    private static volatile boolean guardRunning;
    private static volatile Thread guardThread;
    private static final Runnable guardTask = () -> runGuardLoop();

    /**
     * An interrupt during a sleep ends the loop only when guardRunning is already false; otherwise
     * it just cuts the sleep short, so the next pass runs at once.
     */
    private static void runGuardLoop() {
        while (guardRunning) {
            Timber.tag("AppGuardService").d("AppGuardService ::::");
            Timber.tag("AppGuardService").d("StateMachineService.getArmed() %s", StateMachineService.isArmed());
            Timber.tag("AppGuardService").d("StateMachineService.getWorkTime() %s", StateMachineService.isWorkTime());
            Timber.tag("AppGuardService").d("StateMachineService.getAlarmed() %s", StateMachineService.isAlarmed());
            Timber.tag("AppGuardService").d("StateMachineService.getSmartPower() %s", StateMachineService.isGuardActive());
            Timber.tag("AppGuardService").d("ConfigCache.getAppGuardSettings() %s", DeviceConfig.getAppGuardLockedSettings());
            Timber.tag("AppGuardService").d("ConfigCache.getAppGuardGooglePlay()  %s", DeviceConfig.getAppGuardLockedGooglePlay());
            Timber.tag("AppGuardService").d("ConfigCache.getAGLApplications()  %s", DeviceConfig.getAglApplications());
            // Checks only when armed and at least one of work time, alarm, guard-active or a lock
            // list applies; otherwise it sleeps 10 s.
            if (StateMachineService.isArmed() && (StateMachineService.isWorkTime() || StateMachineService.isAlarmed() || StateMachineService.isGuardActive() || DeviceConfig.getAppGuardLockedSettings() || DeviceConfig.getAppGuardLockedGooglePlay() || !DeviceConfig.getAglApplications().isEmpty())) {
                try {
                    boolean appGuard = checkAppGuard();
                    Timber.tag("AppGuardService").d("appGuard -> " + appGuard);
                    if (appGuard) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ei) {
                            if (!guardRunning) {
                                break;
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            if (!guardRunning) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Timber.tag("AppGuardService").e(e);
                }
            } else {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    if (!guardRunning) {
                        break;
                    }
                }
            }
            Timber.tag("AppGuardService").d("AppGuardService END ::::");
        }
    }

    /**
     * Entries are separated by ';'. A bare entry matches the package, "pkg/Act" needs both package
     * and activity equal, and "pkg/!Act" matches the package when the activity is null, empty or
     * different. E.g. list "a.b;c.d/!c.d.Main" with package c.d and activity c.d.Other gives true,
     * but with c.d.Main gives false. Any exception is logged and yields false.
     */
    public static boolean matchesAppList(String package_name, String activity_name, String applist) {
        try {
            final StringTokenizer tokens = new StringTokenizer(applist, ";", false);
            while (tokens.hasMoreTokens()) {
                String app_settings = tokens.nextToken();
                int i = app_settings.indexOf('/');
                if (i == -1) {
                    if (package_name.equals(app_settings)) {
                        return true;
                    }
                } else {
                    String app_name_from_list = app_settings.substring(0, i);
                    String activity_name_from_list = app_settings.substring(i + 1);
                    if (activity_name_from_list.startsWith("!")) {
                        if (package_name.equals(app_name_from_list) && (activity_name == null || activity_name.isEmpty() || !activity_name.equals(activity_name_from_list.substring(1)))) {
                            return true;
                        }
                    } else {
                        if (package_name.equals(app_name_from_list) && activity_name != null && activity_name.equals(activity_name_from_list)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.tag("AppGuardService").e(e);
        }
        return false;
    }

    /**
     * Clearing first means the next pass does not match the same stored package again until the
     * accessibility service reports a new window. NEW_TASK is required because the start comes
     * from the application context, not an activity.
     */
    private static void openGuardActivity(String name) {

        ForegroundActivityService.clearForegroundPackage(name);

        Timber.tag("AppGuardService").d(" openGuardActivity --> %s", name);
        final Intent appguard_intent = new Intent(TheApp.getInstance2(), AppGuardActivity.class);
        appguard_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TheApp.getInstance2().startActivity(appguard_intent);
    }

    /**
     * Only interrupts the thread. While guardRunning stays true the loop keeps going, and its
     * current sleep ends early so the foreground is checked at once.
     */
    public static void stopGuard() {
        try {
            if (guardRunning) {
                guardThread.interrupt();
            }
        } catch (Exception e) {
            Timber.tag("AppGuardService").e(e);
        }
    }

    private void startGuardThread() {
        try {
            guardThread = new Thread(guardTask);
            guardThread.start();
        } catch (Exception e) {
            Timber.tag("AppGuardService").e(e);
        }
    }

    /**
     * Must run after guardRunning is cleared, as onDestroy does; otherwise the interrupt only cuts
     * a sleep short and join would wait on a loop that never ends.
     */
    private void stopGuardThread() {
        try {
            guardThread.interrupt();
            guardThread.join();
        } catch (Exception e) {
            Timber.tag("AppGuardService").e(e);
        }
        guardThread = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        // Teardown happens only if onStartCommand actually started the guard.
        if (guardRunning) {
            guardRunning = false;
            stopGuardThread();
            activityManager = null;
            ttsReady = false;
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        }

        super.onDestroy();
    }

    private static String lastForegroundPackage;


    /**
     * START_STICKY asks the system to restart the service. Repeated start commands reuse the
     * running thread, and TTS readiness arrives asynchronously, so early passes skip speech.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        if (!guardRunning) {

            guardRunning = true;

            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

            try {
                tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            try {
                                getTts().setLanguage(Locale.US);
                                setTtsReady(true);
                            } catch (Exception e) {
                                Timber.tag("AppGuardService").e(e);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Timber.tag("AppGuardService").e(e);
            }

            startGuardThread();
        }
        return START_STICKY;
    }
}
