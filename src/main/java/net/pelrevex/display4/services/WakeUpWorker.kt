/*
 * Runs one wake-up pass each time WorkManager executes it. If the XP package is installed while
 * RDM is off and no location is configured, it disables the boot receiver, opens StopActivity,
 * disarms StateMachineService and ends. Otherwise, once any setup marker is present, it starts
 * StateMachineService when that service is not active, falling back to an exact alarm if the
 * foreground start throws. Unless RDM is on, setup is unfinished or an event came within the last
 * minute, it then sends a wake-up intent to the new RM package or, failing that, to the legacy
 * one.
 */
package net.pelrevex.display4.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.device.DeviceConfig
import timber.log.Timber
import net.pelrevex.display4.activities.SetupWizActivity
import net.pelrevex.display4.activities.StopActivity
import net.pelrevex.display4.receivers.BootUpReceiver
import app.network.DeviceUtils

/**
 * Keeps [StateMachineService] running and wakes the RM service.
 */
class WakeUpWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val context = applicationContext
        Timber.tag("WakeUpWorker").i(":::::: Start running work :::::::")
        try {
            // All three conditions must hold; with RDM enabled or a location configured, this app
            // keeps running even when the XP package is present.
            if (DeviceUtils.DeviceHelper.isPackageAvailable(context, "com.rtfglobal.pelrevex.xp") && !DeviceConfig.getRdm() && !DeviceConfig.isLocationConfigured()) {
                // The XP app is installed: disable the boot receiver and stop this app
                try {
                    val receiver = ComponentName(context, BootUpReceiver::class.java)
                    // DONT_KILL_APP keeps this process alive after the change, so the StopActivity
                    // launch below still runs.
                    context.packageManager.setComponentEnabledSetting(
                        receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                val i = Intent(context, StopActivity::class.java)
                // NEW_TASK is required to start an activity from a non-activity context;
                // CLEAR_TASK drops any existing task of that activity first.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
                StateMachineService.setArmed(false)
                return Result.success()
            }
            // Any one of the three markers is enough; with none of them set, the worker does
            // nothing and returns success.
            if (DeviceConfig.hasScid() || DeviceConfig.getSetupCompleted() || DeviceConfig.isLocationConfigured()
            ) {
                if (!StateMachineService.isActive2()) {
                    // From API 26 on, a background start must use startForegroundService; that
                    // call can throw when the system refuses it, which the catch below handles.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(Intent(context, StateMachineService::class.java))
                    } else {
                        try {
                            context.startForegroundService(Intent(context, StateMachineService::class.java))
                        } catch (e: Exception) {
                            Timber.w(e, "Failed to start StateMachineService from Worker, trying Alarm fallback")

                            // Fallback: schedule an alarm to start the service
                            try {
                                val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                val intent = Intent(context, StateMachineService::class.java).apply {
                                    // The dedicated action tells the service that the start came
                                    // from this alarm fallback.
                                    action = "net.pelrevex.display4.WAKEUP_ALARM"
                                }
                                // FLAG_IMMUTABLE exists only from API 23. The fixed request code
                                // 1002 with UPDATE_CURRENT makes repeated runs reuse and refresh
                                // one PendingIntent rather than pile up new ones.
                                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                                val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    PendingIntent.getForegroundService(context, 1002, intent, flags)
                                } else {
                                    PendingIntent.getService(context, 1002, intent, flags)
                                }

                                // Set alarm for immediate execution (or very soon)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                        // On API 31+ the alarm is set only if exact alarms are
                                        // allowed; otherwise no alarm is scheduled and nothing is
                                        // logged.
                                        if (alarmManager.canScheduleExactAlarms()) alarmMgr.setExactAndAllowWhileIdle(
                                            AlarmManager.RTC_WAKEUP,
                                            System.currentTimeMillis() + 100,
                                            pending
                                        )
                                    } else {
                                        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pending)
                                    }
                                } else {
                                    // Below API 23, setExact is used; it has no allow-while-idle
                                    // variant.
                                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pending)
                                }
                            } catch (ae: Exception) {
                                Timber.tag("WakeUpWorker").e(ae, "Failed to schedule Alarm fallback")
                            }
                        }
                    }
                }

                // Skip waking the RM service if the last event was less than a minute ago
                val now = System.currentTimeMillis()
                // For example, with a last event at 10_000 and now 50_000, the gap of 40_000 is at
                // most 60_000, so the RM wake-up is skipped. A last event time later than now
                // fails the first check, so the wake-up still runs.
                if (DeviceConfig.getRdm() || !SetupWizActivity.isSetupDone() ||
                    now >= StateMachineService.lastEventTime() && now - StateMachineService.lastEventTime() <= 60000
                ) return Result.success()
                // The new RM package is tried first; only when it is absent does the legacy
                // package get the intent.
                if (DeviceUtils.DeviceHelper.isPackageAvailable(context, "net.pelrevex.rm")) {
                    // Needs to send intent to new RM
                    try {
                        val i = Intent()
                        i.action = "net.pelrevex.display4.WAKEUP"
                        // Below API 26 the RM listener service is started directly; from API 26
                        // on, the RM main service is started as a foreground service instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            i.component = ComponentName("net.pelrevex.rm", "net.pelrevex.rm.WakeUpListenerService")
                            context.startService(i)
                        } else {
                            i.component = ComponentName("net.pelrevex.rm", "net.pelrevex.rm.MainService")
                            context.startForegroundService(i)
                        }
                    } catch (ex: Exception) {
                        Timber.tag("WakeUpWorker").e(ex, "Failed to start RM service")
                    }
                } else {
                    // Legacy state
                    try {
                        val i = Intent()
                        i.action = "com.rtfglobal.pelrevex.display4.WAKEUP"
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            i.component = ComponentName("com.rtfglobal.pelrevex.rm", "com.rtfglobal.pelrevex.rm.WakeUpListenerService")
                            context.startService(i)
                        } else {
                            i.component = ComponentName("com.rtfglobal.pelrevex.rm", "com.rtfglobal.pelrevex.rm.MainService")
                            context.startForegroundService(i)
                        }
                    } catch (ex: Exception) {
                        Timber.tag("WakeUpWorker").e(ex, "Failed to start RM service (legacy)")
                    }
                }
            }
        } catch (ex: Exception) {
            Timber.tag("WakeUpWorker").e(ex, "Error in WakeUpWorker")
            // Only exceptions that escape the inner handlers reach this point; failed service
            // starts inside them are logged and still end in success.
            return Result.failure()
        }
        return Result.success()
    }
}
