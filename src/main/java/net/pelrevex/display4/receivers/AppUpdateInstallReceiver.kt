/*
 * Interprets the package installer's status broadcast and turns it into UI and an in-process
 * result. A "pending user action" status opens the system confirmation screen and, on newer
 * releases, also posts a notification holding the same intent. Every other status first deletes
 * the staged APK and cancels notification 7001, then sends a local result broadcast. Notification
 * 7001 is the same id the fallback notification is posted under, so a later final status removes
 * that prompt.
 */
package net.pelrevex.display4.receivers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.IntentCompat
import java.io.File
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import timber.log.Timber
import net.pelrevex.display4.R

/**
 * Receives the package installer's result of an app update install.
 *
 * On "user confirmation required" it launches the install confirmation directly and posts a
 * tap-to-update notification as a fallback. Every final result is reported via a local broadcast.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The status extras read below belong only to this action, so any other broadcast is
        // dropped before they are parsed.
        if (intent.action != "net.pelrevex.display4.APP_UPDATE_INSTALL_STATUS") return

        // A missing status extra defaults to STATUS_FAILURE, which reaches the else branch and is
        // reported as a failure.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Timber.tag("APP-Update").d("Install status=%d message=%s", status, message)

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The confirmation activity arrives as an Intent extra; when it is absent there is
                // nothing to show, so a generic failure is reported instead. When it is present,
                // this path sends no result.
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)?.let { confirm ->
                    try {
                        // NEW_TASK is needed because the activity is started from a receiver
                        // context, not from an activity.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(confirm)
                    } catch (e: Exception) {
                        Timber.tag("APP-Update").e(e, "Could not open the install confirmation")
                    }
                    // On Android 10 and up, the notification is posted whether or not the
                    // startActivity call above succeeded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        showInstallNotification(context, confirm)
                    }
                } ?: sendInstallResult(
                    context,
                    success = false,
                    message = context.getString(R.string.update_failed_generic)
                )
            }

            PackageInstaller.STATUS_SUCCESS -> {
                // Update applied. Report back.
                clearUpdateState(context)
                sendInstallResult(context, success = true, message = null)
            }

            PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                // The package conflicts with the installed app (e.g. a different signing key),
                // so drop the staged APK and report the failure.
                clearUpdateState(context)
                sendInstallResult(
                    context,
                    success = false,
                    message = context.getString(R.string.update_signature_mismatch_message)
                )
            }

            else -> {
                // Any other status, including a defaulted STATUS_FAILURE, also discards the staged
                // APK; the installer's own message is preferred, with the generic string only when
                // it is null.
                clearUpdateState(context)
                sendInstallResult(
                    context,
                    success = false,
                    message = message ?: context.getString(R.string.update_failed_generic)
                )
            }
        }
    }

    /** Removes the staged APK and the update-ready notification once the update is applied or dead. */
    private fun clearUpdateState(context: Context) {
        // Deleting a file that is not there just returns false. Any exception is logged and
        // swallowed, so the caller still sends its result afterwards.
        try {
            File(
                File(context.cacheDir, "app_update"),
                "update.apk"
            ).delete()
            // 7001 is also the id that showInstallNotification posts under.
            NotificationManagerCompat.from(context).cancel(7001)
        } catch (e: Exception) {
            Timber.tag("APP-Update").e(e)
        }
    }

    /**
     * Posts a tap-to-install notification whose content intent reopens the same confirmation
     * intent.
     */
    private fun showInstallNotification(context: Context, confirmIntent: Intent) {
        try {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android 8; calling this again with the same id does not
            // create a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        "app_update",
                        "App update",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
            // Request code 7001 with FLAG_UPDATE_CURRENT makes a repeat call reuse the existing
            // PendingIntent and replace its extras.
            val pendingIntent = PendingIntent.getActivity(
                context,
                7001,
                confirmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification: Notification = NotificationCompat.Builder(context, "app_update")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.update_ready_title))
                .setContentText(context.getString(R.string.update_ready_text))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            // Reusing id 7001 replaces any earlier update notification, and setAutoCancel removes
            // it once tapped.
            NotificationManagerCompat.from(context)
                .notify(7001, notification)
        } catch (e: SecurityException) {
            // A SecurityException is taken to mean missing notification permission and is only
            // logged as a warning.
            Timber.tag("APP-Update")
                .w("No notification permission; install confirmation only on screen")
        } catch (e: Exception) {
            Timber.tag("APP-Update").e(e)
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process for the RESULT
     * action; message is null on success.
     */
    private fun sendInstallResult(context: Context, success: Boolean, message: String?) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent("net.pelrevex.display4.APP_UPDATE_INSTALL_RESULT")
                .putExtra("success", success)
                .putExtra("message", message)
        )
    }

    companion object
}
