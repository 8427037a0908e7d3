/*
 * Turns download progress broadcasts into per-campaign notifications and relays the progress to
 * listeners inside the process. On UPDATE, a value higher than the one last stored for that
 * campaign posts an ongoing progress notification under the campaign id. It then refreshes a group
 * summary and sends a local MY_DOWNLOAD_PROGRESS broadcast. FINISH cancels that campaign's
 * notification. The companion map is shared by every receiver instance for the life of the
 * process.
 */
package net.pelrevex.display4.receivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.localbroadcastmanager.content.LocalBroadcastManager as LocalBroadcaster
import timber.log.Timber
import net.pelrevex.display4.R

class NotificationsReceivers : BroadcastReceiver() {

    /**
     * Runs on every receive; IMPORTANCE_LOW keeps frequent progress updates silent.
     */
    private fun createDownloadChannel(notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val downloadChannel = NotificationChannel(
                "download_channel",
                "Download Progress",
                NotificationManager.IMPORTANCE_LOW
            );
            downloadChannel.description = "Shows download progress campaigns"
            notificationManager.createNotificationChannel(downloadChannel)
        }
    }

    /**
     * The fixed id 1000 means repeated calls replace one summary, and its group key matches the
     * progress notifications.
     */
    private fun showGroupNotification(notificationManager: NotificationManager, context: Context) {
        val summaryNotification = NotificationCompat.Builder(context, "download_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Multiple Downloads")
            .setContentText("Downloading multiple files...")
            .setPriority(-1)
            .setGroup("net.pelrevex.display4.DOWNLOAD_GROUP")
            .setGroupSummary(true)
            .build()

        notificationManager.notify(1000, summaryNotification)
    }

    /**
     * Entries are never removed, so a campaign that restarts from lower progress shows nothing
     * until it passes its old maximum.
     */
    companion object{
        // Last reported progress per campaign, so only increasing progress is shown
        private val progressByCampaign = HashMap<Int, Int>()
    }


    override fun onReceive(context: Context?, intent: Intent?) {
        if(context != null) {
            if (intent != null) {
                // A missing progress extra gives 0, which never exceeds the stored or default 0,
                // so such an UPDATE is skipped.
                val progress: Int = intent.getIntExtra("progress", 0)
                // A missing campaign id falls back to 1341, and this number also serves as the
                // notification id.
                val campaign: Int = intent.getIntExtra("campaign_id", 1341)
                val message: String? = intent.getStringExtra("campaign_message_extra")

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                createDownloadChannel(notificationManager)

                // For example, with 40 stored, an incoming 40 is ignored, while 55 is shown and
                // becomes the new stored value.
                if (intent.action == "${NotificationsReceivers::class.java.name }.UPDATE"
                    && (progressByCampaign[campaign] ?: 0) < progress) {
                    Timber.d("Progress notification: $progress .-. $campaign")
                    progressByCampaign[campaign] = progress
                    // The scope is created here and not kept, so nothing cancels this coroutine.
                    CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.UNDISPATCHED) {
                        val builder = NotificationCompat.Builder(context, "download_channel")
                            .setSmallIcon(R.drawable.pelrevex_displayds_48_bw)
                            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.pelrevex_displayds_256_blue))
                            .setContentTitle(context.getString(R.string.downloading_campaign))
                            .setContentText("c$campaign : $progress% ${message ?: ""}")
                            .setPriority(-1)
                            .setOngoing(true)
                            .setGroup("net.pelrevex.display4.DOWNLOAD_GROUP")
                            .setProgress(100, progress, false)


                        withContext(Dispatchers.Main){
                            // Using the campaign as the id means each campaign has one
                            // notification that every update replaces.
                            notificationManager.notify(campaign, builder.build())
                        }
                        val msgintent = Intent("MY_DOWNLOAD_PROGRESS")
                        msgintent.putExtra("progress", progress)
                        msgintent.putExtra("campaign", campaign)
                        // At 99 or more, the broadcast reports 100, and the notification drops its
                        // bar and ongoing flag so the user can dismiss it.
                        if(progress >= 99) {
                            msgintent.putExtra("progress", 100)
                            builder.setContentText("Download Complete")
                                .setProgress(0, 0, false)
                                .setOngoing(false)
                            withContext(Dispatchers.Main){
                                notificationManager.notify(campaign, builder.build())
                            }
                        }

                        if (context != null) {
                            // Carries the accepted progress and campaign to receivers registered
                            // in this process.
                            LocalBroadcaster.getInstance(context).sendBroadcast(msgintent)
                        }
                    }
                    // The coroutine starts undispatched on the main thread, so its progress is
                    // posted before this summary.
                    showGroupNotification(notificationManager, context)
                }
                else if(intent.action == "${NotificationsReceivers::class.java.name }.FINISH"
                ) {
                    // Only the campaign's notification is cancelled; its stored progress and the
                    // summary 1000 stay.
                    notificationManager.cancel(campaign)
                }
                else {
                    val msgintent = Intent("MY_DOWNLOAD_PROGRESS")
                    msgintent.putExtra("progress", progress)
                    msgintent.putExtra("campaign", campaign)
                }
            }
        }
    }
}
