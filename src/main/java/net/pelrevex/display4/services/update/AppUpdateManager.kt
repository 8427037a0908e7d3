package net.pelrevex.display4.services.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.device.DeviceConfig
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import timber.log.Timber
import model.DeviceInfo
import net.pelrevex.display4.R
import net.pelrevex.display4.services.StateMachineService

/**
 * Starts app updates, either through RDM or with a background download.
 *
 * When the download route lacks the "Install unknown apps" permission, the command
 * is saved, the user is notified, and the update resumes once the permission is granted.
 */
object AppUpdateManager {

    /** Last published update percentage (0..100) or -1 when no update is in progress. */
    private val lastProgress = AtomicInteger(-1)

    /** Route used to update the app. */
    enum class Route { RDM, DOWNLOAD }

    enum class Outcome {
        /** RDM route: the agent was asked to check for an update. */
        RDM_CHECK_REQUESTED,

        /** Download route: a unique update job was enqueued. */
        DOWNLOAD_ENQUEUED,

        /**
         * Download route but "Install unknown apps" hasn't been granted yet.
         * The command is saved and runs once the user grants the permission
         * (see [resumePendingUpdate]).
         */
        PERMISSION_MISSING,

        /** The targeted update could not be enqueued. */
        INVALID_URL,

        /**
         * A targeted update was requested but the app is already installed at (or above)
         * the requested `versionCode`; only the "no updates" notification is shown.
         */
        ALREADY_CURRENT
    }

    /** Whether the OS allows installing from unknown sources for this app. Always true < API 26. */
    @JvmStatic
    fun canInstallUnknownApps(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Best route for updating the app, decided at runtime. */
    @JvmStatic
    fun chooseRoute(): Route =
        if (!DeviceConfig.getRdmv2() && StateMachineService.isAgentReady() && StateMachineService.isRdmConnected && StateMachineService.isAdminReady()) Route.RDM else Route.DOWNLOAD

    /**
     * Starts an app update right now, choosing the best available route.
     *
     * @param forceAgent on the RDM route, true calls [StateMachineService.forceDisplayUpdate],
     *   false calls [StateMachineService.startScreenSaver].
     */
    @JvmStatic
    fun startUpdate(context: Context, forceAgent: Boolean = false): Outcome {
        // Off the main thread, give RDM up to 5 s to bind before the route is chosen.
        if (Looper.myLooper() != Looper.getMainLooper() &&
            chooseRoute() === Route.DOWNLOAD && !StateMachineService.isRdmConnected) {
            // waitForRdm blocks for up to 5 s, so it is only called off the main thread. Its
            // result is only logged; the route is decided again below either way.
            if (StateMachineService.waitForRdm(5_000L)) Timber.tag("APP-Update").i("RDM v1 bound after waiting")
        }
        // Chosen again because the wait above may have changed isRdmConnected.
        if (chooseRoute() === Route.RDM) {
            // Drops any saved command so it cannot be resumed later as a second update.
            clearPendingUpdate(context)
            // Off the main thread.
            Thread {
                if (forceAgent) StateMachineService.forceDisplayUpdate() else StateMachineService.startScreenSaver()
            }.apply { name = "cmd-update-app" }.start()
            // Returns before the thread runs. The outcome means only that the request was
            // dispatched.
            return Outcome.RDM_CHECK_REQUESTED
        }
        if (canInstallUnknownApps(context)) {
            clearPendingUpdate(context)
            // The permission prompt (id 7002) is no longer needed once the download can run.
            cancelUpdateNotification(context)
            enqueueUpdateCheck(context, null)
            return Outcome.DOWNLOAD_ENQUEUED
        }
        // null saves the plain update; resumePendingUpdate then calls startUpdate again.
        savePendingUpdate(context, null)
        // Ask for the grant; resumePendingUpdate() continues once it is given.
        showInstallPermissionNotification(context)
        return Outcome.PERMISSION_MISSING
    }

    /** Enqueues the one-shot background update check, optionally for [packageUrl]. */
    @JvmStatic
    fun enqueueUpdateCheck(context: Context, packageUrl: String?): UUID? {
        return try {
            val builder = OneTimeWorkRequestBuilder<AppUpdateWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())

            // A null or blank URL sends no input data, so the worker runs the plain check.
            // Surrounding whitespace is trimmed before the URL is stored.
            packageUrl?.takeIf { it.isNotBlank() }?.let { url ->
                builder.setInputData(workDataOf("url" to url.trim()))
            }

            val request = builder.build()
            // The unique name is shared with installTargetedUpdate. With REPLACE, a new request
            // cancels any queued or running check, plain or targeted, so at most one runs.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("CheckAppUpdate", ExistingWorkPolicy.REPLACE, request)
            request.id
        } catch (e: Exception) {
            Timber.tag("APP-Update").e(e, "Could not enqueue the update")
            // null means nothing was enqueued, so there is no id to observe.
            null
        }
    }

    private fun cancelUpdateNotification(context: Context) {
        try {
            // 7002 is the id used by showInstallPermissionNotification.
            NotificationManagerCompat.from(context).cancel(7002)
        } catch (e: Exception) {
            Timber.tag("APP-Update").e(e)
        }
    }

    /** Whether the user should be asked to allow installs from unknown sources. */
    @JvmStatic
    fun shouldAskInstallPermission(context: Context): Boolean =
        !canInstallUnknownApps(context) && !StateMachineService.isGuardBlocked(context)

    /**
     * Posts notification 7002. Tapping it opens this app's "Install unknown apps" page and
     * auto-cancels it. Posting again replaces it instead of stacking.
     */
    @JvmStatic
    fun showInstallPermissionNotification(context: Context) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist only from O. Creating an existing channel again does not change
                // its importance.
                nm.createNotificationChannel(
                    NotificationChannel(
                        "app_update",
                        "App update",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }

            // Opens the "Install unknown apps" settings page for this app.
            val pendingIntent = PendingIntent.getActivity(
                context,
                7002,
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The same text fills the collapsed line and the expanded BigText.
            val body = context.getString(R.string.update_permission_text)
            val notification = NotificationCompat.Builder(context, "app_update")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.update_permission_title))
                .setContentText(body)
                // Expanded BigText
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()

            NotificationManagerCompat.from(context).notify(7002, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted.
            Timber.tag("APP-Update").w("No notification permission; cannot ask the user to allow installs")
        } catch (e: Exception) {
            Timber.tag("APP-Update").e(e)
        }
    }

    /** Observable state of an enqueued update. */
    @JvmStatic
    fun getUpdateWorkInfo(context: Context, id: UUID) =
        WorkManager.getInstance(context).getWorkInfoByIdLiveData(id)

    /**
     * Shows a status line in the "App update progress" channel. [progressPercent] null = no bar;
     * 0..100 = determinate bar. [timeoutMs] > 0 dismisses the notification after that time.
     */
    fun showStatusNotification(context: Context, text: String, progressPercent: Int? = null, timeoutMs: Long = 0) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel("app_update_status_v2", "App update progress", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            // Ongoing, so the user cannot swipe it away. Only the timeout or
            // cancelStatusNotification (id 7003) removes it.
            val builder = NotificationCompat.Builder(context, "app_update_status_v2")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.update_status_title))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
            // Example: 130 shows as 100 and -5 shows as 0.
            if (progressPercent != null) builder.setProgress(100, progressPercent.coerceIn(0, 100), false)
            // A timeout of 0 keeps it until it is cancelled.
            if (timeoutMs > 0) builder.setTimeoutAfter(timeoutMs)
            NotificationManagerCompat.from(context).notify(7003, builder.build())
        } catch (e: Exception) {
            // e.g. POST_NOTIFICATIONS denied
            Timber.tag("APP-Update").i("Status notification not shown: %s", e.message)
        }
    }

    /** Opens the system "Install unknown apps" page for this package. */
    @JvmStatic
    fun openUnknownSourcesSettings(context: Context) {
        // Not guarded, so an exception from startActivity reaches the caller.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Resumes a saved update command once installing from unknown sources is allowed.
     * Saved commands expire after 24 hours.
     */
    @JvmStatic
    fun resumePendingUpdate(context: Context) {
        try {
            val prefs = context.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE)
            val savedAt = prefs.getLong("savedAt", 0L)
            // savePendingUpdate always stores the current time, so 0 can only mean nothing is
            // saved.
            if (savedAt == 0L) return  // no pending update to resume
            // 86_400_000 ms is 24 h. Expiry is checked before the permission, so stale commands
            // are dropped even if the grant never comes.
            if (System.currentTimeMillis() - savedAt > 86_400_000L) {
                Timber.tag("APP-Update").i("Pending update command expired -> dropped")
                clearPendingUpdate(context)
                cancelUpdateNotification(context)
                return
            }
            // While the grant is still missing, the command stays saved for a later call.
            if (!canInstallUnknownApps(context)) return
            val savedUrl = prefs.getString("url", null)
            val savedSha = prefs.getString("sha256", null)
            val savedVersionCode = prefs.getLong("versionCode", 0L)
            val savedPackage = prefs.getString("package", null)
            // Cleared before running so the command cannot run twice. If the permission is missing
            // again, startUpdate saves it anew.
            clearPendingUpdate(context)
            Timber.tag("APP-Update").i(
                "Install permission granted -> resuming the pending update command (%s)",
                if (savedUrl != null) "targeted" else "plain"
            )
            // All four fields are needed for a targeted update. A missing field or a versionCode
            // of 0 falls back to the plain update.
            if (savedUrl != null && savedSha != null && savedVersionCode > 0 && savedPackage != null) {
                installTargetedUpdate(context, DeviceInfo(savedUrl, savedSha, savedVersionCode, savedPackage))
            } else {
                startUpdate(context, forceAgent = false)
            }
        } catch (e: Exception) {
            Timber.tag("APP-Update").e(e)
        }
    }

    // Saves the command until the install permission is granted; null = the plain update.
    private fun savePendingUpdate(context: Context, deviceInfo: DeviceInfo?) {
        try {
            // clear() first, so fields from an earlier targeted command never mix with a plain
            // one.
            context.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .putLong("savedAt", System.currentTimeMillis())
                .apply {
                    // This is Kotlin's apply on the editor. The final apply() is the editor's
                    // asynchronous write.
                    if (deviceInfo != null) {
                        putString("url", deviceInfo.url)
                        putString("sha256", deviceInfo.sha256)
                        putLong("versionCode", deviceInfo.versionCode)
                        putString("package", deviceInfo.packageName)
                    }
                }
                .apply()
        } catch (e: Exception) {
            Timber.tag("APP-Update").e(e)
        }
    }

    /**
     * Executes (or enqueues) a targeted update, validated by SHA-256 and versionCode.
     *
     * - If the app is already installed at (or above) [DeviceInfo.versionCode]
     *   -> [Outcome.ALREADY_CURRENT], nothing runs.
     * - RDM route (`!rdmv2` and RDM available through [InstallAppManager]): the worker
     *   installs through RDM, without "Install unknown apps".
     * - Download route: requires the "Install unknown apps" grant; without it the command
     *   is saved and a notification asks the user ([resumePendingUpdate]).
     *
     * [cancelPendingUnattended]: cancels pending RDM work when the RDM route is taken.
     */
    @JvmStatic
    fun installTargetedUpdate(
        context: Context,
        deviceInfo: DeviceInfo,
        cancelPendingUnattended: Boolean = false
    ): Outcome {
        // Stays -1 if the lookup throws, so any requested versionCode of 0 or more goes on to
        // install.
        var installedCode = -1L
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from P; below it the int versionCode is widened.
            installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
        }
        // Example: installed 120 and requested 120 returns ALREADY_CURRENT; requested 121
        // continues.
        if (installedCode >= deviceInfo.versionCode) {
            Timber.tag("APP-Update").i(
                "Targeted update to versionCode=%d: already installed (versionCode=%d) -> nothing to do",
                deviceInfo.versionCode, installedCode
            )
            clearPendingUpdate(context)
            cancelUpdateNotification(context)
            // Visible "no updates" feedback, dismissed after two minutes.
            showStatusNotification(context, context.getString(R.string.update_no_updates_message), null, timeoutMs = 120_000L)
            return Outcome.ALREADY_CURRENT
        }

        // Decided apart from chooseRoute: it needs only !rdmv2 and InstallAppManager reporting
        // RDM.
        val viaRdm = !DeviceConfig.getRdmv2() && InstallAppManager.INSTANCE.isRdmAvailable()
        Timber.tag("APP-Update").i("Targeted update: installing %s (RDM v2=%b)",
            if (viaRdm) "through RDM (Device Owner, silent)"
            else "with the download route (needs Install unknown apps)",
            DeviceConfig.getRdmv2())
        if (cancelPendingUnattended && viaRdm) StateMachineService.cancelPendingRdm()

        // The RDM route skips the unknown-apps check entirely.
        if (!viaRdm && !canInstallUnknownApps(context)) {
            // Save the command and ask the user; resumePendingUpdate() starts it once allowed.
            savePendingUpdate(context, deviceInfo)
            showInstallPermissionNotification(context)
            return Outcome.PERMISSION_MISSING
        }

        // The command is about to be enqueued, so the saved copy and its prompt are dropped.
        clearPendingUpdate(context)
        cancelUpdateNotification(context)
        return try {
            // Same unique name and REPLACE as enqueueUpdateCheck, so this cancels any other
            // pending check.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "CheckAppUpdate",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<AppUpdateWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(
                        workDataOf(
                            "url" to deviceInfo.url,
                            "sha256" to deviceInfo.sha256,
                            "expectedVersionCode" to deviceInfo.versionCode,
                            "viaRdm" to viaRdm
                        )
                    )
                    .build()
            )
            Outcome.DOWNLOAD_ENQUEUED
        } catch (e: Exception) {
            Timber.tag("APP-Update").e(e, "Could not enqueue the targeted update")
            // Any enqueue failure is reported as INVALID_URL; the URL itself is not checked here.
            Outcome.INVALID_URL
        }
    }

    private fun clearPendingUpdate(context: Context) {
        try {
            // Clears the whole file, not single keys, matching savePendingUpdate.
            context.getSharedPreferences("app_update_pending", Context.MODE_PRIVATE).edit().clear().apply()
        } catch (e: Exception) {
            Timber.tag("APP-Update").e(e)
        }
    }

    /**
     * Broadcasts [percent] (clamped to 0..100) locally. A repeated value is skipped unless it is 100;
     * 100 also resets the stored progress.
     */
    fun reportProgress(context: Context, percent: Int) {
        val p = percent.coerceIn(0, 100)
        // getAndSet stores the new value before the compare. Example: 40, 40, 41 broadcasts 40 and
        // 41.
        if (lastProgress.getAndSet(p) == p && p != 100) return
        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("net.pelrevex.display4.APP_UPDATE_PROGRESS").putExtra("progress", p))
        // Reset to -1 so the next update's first value, even 100, is broadcast.
        if (p == 100) lastProgress.set(-1)
    }

    fun cancelStatusNotification(context: Context) {
        // Failures are ignored because the notification may never have been shown.
        try { NotificationManagerCompat.from(context).cancel(7003) } catch (_: Exception) {}
    }
}
