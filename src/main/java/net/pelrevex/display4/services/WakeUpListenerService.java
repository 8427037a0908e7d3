/*
 * Handles wake-up intents on the IntentService worker thread, one at a time. Nothing is done until
 * the device has a network code, has finished setup or has a configured location. The alarm action
 * re-registers the periodic wake-up schedule and also runs the wake-up worker once right away; rm
 * wake-ups record the current time in StateMachineService, and rdm wake-ups are only logged.
 */
package net.pelrevex.display4.services;

import app.device.DeviceConfig;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class WakeUpListenerService extends IntentService {

    public WakeUpListenerService() {
        // The string names the IntentService worker thread.
        super("net.pelrevex.display4.services.WakeUpListenerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (!DeviceConfig.hasScid() && !DeviceConfig.getSetupCompleted() && !DeviceConfig.isLocationConfigured()) {
            return;
        }

        Context context = getApplicationContext();

        // A null intent or action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "net.pelrevex.display4.ALARM":
                    // Runs on every alarm; the KEEP policy and the reused PendingIntent in
                    // scheduleWakeUp keep this from piling up schedules.
                    scheduleWakeUp(context);
                    // One-time run of the wake-up worker
                    OneTimeWorkRequest oneTimeWorkRequest =
                            new OneTimeWorkRequest.Builder(WakeUpWorker.class).build();

                    // REPLACE swaps any pending manual run for this new one, so at most one is
                    // queued.
                    WorkManager.getInstance(context).enqueueUniqueWork("WakeUpWorkerManually", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
                    Timber.tag("kiosknet").d("WakeUpListenerService.onHandleIntent xp.ALARM");
                    break;
                case "com.rtfglobal.pelrevex.rdm.WAKEUP":
                case "net.pelrevex.rdm.WAKEUP":
                case "com.rtfglobal.pelrevex.rdm.v2.WAKEUP":
                    Timber.tag("kiosknet").d("WakeUpListenerService.onHandleIntent rdm.WAKEUP");
                    break;
                case "com.rtfglobal.pelrevex.rm.WAKEUP":
                case "net.pelrevex.rm.WAKEUP":

                    StateMachineService.setAlarmTime(System.currentTimeMillis());

                    Timber.tag("kiosknet").d("WakeUpListenerService.onHandleIntent rm.WAKEUP");
                    break;
                default:
                    break;
            }
        }

    }

    private static void scheduleWakeUp(Context context) {
        try {
            // 15 minutes is the shortest period WorkManager allows for periodic work.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(WakeUpWorker.class, 15, TimeUnit.MINUTES).build();

            WorkManager.getInstance(context).enqueueUniquePeriodicWork("WakeUpWorker", ExistingPeriodicWorkPolicy.KEEP, req);

        } catch (Exception ex) {
            Timber.tag("WakeUpListenerService").e(ex);
        }

        // Separate try blocks let the alarm still be set when WorkManager scheduling fails, and
        // the other way round.
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, StateMachineService.class);
            intent.setAction("net.pelrevex.display4.WAKEUP_ALARM");
            // A PendingIntent needs an explicit mutability flag on newer Android versions; the
            // same request code 1001 and intent return the same PendingIntent, so the repeating
            // alarm is replaced rather than added.
            final int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pendingIntent = PendingIntent.getForegroundService(context, 1001, intent, pendingIntentFlags);
            } else {
                pendingIntent = PendingIntent.getService(context, 1001, intent, pendingIntentFlags);
            }

            // The first trigger is now, then roughly every 900000 ms (15 minutes); inexact, so the
            // system may batch it.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 900000, pendingIntent);
        } catch (Exception ex) {
            Timber.tag("WakeUpListenerService").e(ex);
        }
    }
}
