/*
 * Sets up the process when the app starts, then answers requests and commands from LAN peers.
 * onCreate runs the setup in order: it records the start time, points the storage directories at
 * app files, registers the LAN callbacks and sets the default time zone to UTC after saving the
 * device's own zone. It then starts Firebase, opens the Room database and its repository,
 * schedules a periodic wake-up worker and loads remote config. The companion holds state for the
 * whole process, such as the start time, time offset, enabled flag, Firebase handles and database,
 * so every accessor reads the same values. Getters that depend on onCreate give null, or throw, if
 * they are called before it runs.
 */
package net.pelrevex.display4.core

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager
import app.networkbroadcast.ui.MessageListener
import app.campaign.CampaignSelector
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.elrilia.networkbroadcast.BroadcastApplication
import com.elrilia.networkbroadcast.BroadcastManager
import com.elrilia.networkbroadcast.MessageTCP
import app.device.DeviceConfig
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.room.Room
import androidx.work.PeriodicWorkRequest
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import timber.log.Timber
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import net.pelrevex.display4.R
import net.pelrevex.display4.data.InformationDevice
import net.pelrevex.display4.entities.FaceCollectionRepository
import net.pelrevex.display4.services.ForegroundActivityService
import net.pelrevex.display4.services.MyGcmListenerService
import net.pelrevex.display4.services.WakeUpWorker
import app.network.DeviceUtils

/**
 * Passes itself as MessageListener to setServerCallback in onCreate, so the LAN messages, SYNC and
 * REBOOT commands, and info requests come here.
 */
open class TheApp : BroadcastApplication(false, false, null, null), MessageListener {
    override fun onCreate() {
        super.onCreate()
        // Recorded first so that getUptimeMillis and timeUntilNextInterval count from the start of
        // onCreate; setStartTime can replace it later.
        appStartTime = System.currentTimeMillis()

        // getExternalFilesDir returns null when external storage is not available, so both
        // directories fall back to internal filesDir.
        setBaseDir(
            getExternalFilesDir(null) ?: filesDir
        )
        setShareDir(
            getExternalFilesDir(null) ?: filesDir
        )

        setServerCallback(this)

        // Each file broadcast from a peer posts the "Sharing campaign" notification built by
        // showSharingNotification.
        BroadcastManager.INSTANCE.registerFileCallback(this) { messageTCP ->
            showSharingNotification(this, messageTCP)
        }

        MyGcmListenerService.registerWebSocketListener()

        // The app works in UTC; the device's own zone is kept for display purposes.
        originalTimeZone = TimeZone.getDefault()
        // This must come after originalTimeZone is read; in the other order, getOriginalTimeZone
        // would return UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

        // This runs after the switch to UTC; the null guard inside makes later calls no-ops once
        // analytics exists.
        initializeAnalytics()

        // Read once per process start and kept in the volatile companion field for callers on any
        // thread.
        timeOffset = DeviceConfig.getTimeOffset()

        // build() only creates the handle; Room opens the database file on the first DAO use.
        database = Room
            .databaseBuilder(
                applicationContext,
                AppDatabase::class.java,
                "database-display"
            )
            .build()

        // getFaceCollectionRepository throws a NullPointerException if it is called before this
        // line runs.
        faceCollectionRepository = FaceCollectionRepository(
            database!!.faceCollectionDao
        )

        ForegroundActivityService.setupCompleted = DeviceConfig.getSetupCompleted()

        Timber.tag("SCTCAP")
            .d("App start time " + DeviceUtils.formatTimestamp(appStartTime))

        // From API 28, processes can't share a WebView data directory, so a process whose name
        // differs from the package gets its own suffix. The call has to come before any WebView
        // use in that process, and a failure is logged so startup continues.
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                val processName = Application.getProcessName() ?: ""
                if (processName != packageName) {
                    WebView.setDataDirectorySuffix(processName)
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }

        try {
            // 15 minutes is WorkManager's shortest periodic interval. KEEP leaves an existing
            // "WakeUpWorker" in place, so restarting the app does not reset its timing.
            val workRequest = PeriodicWorkRequest.Builder(
                WakeUpWorker::class.java,
                15,
                TimeUnit.MINUTES
            ).build() as PeriodicWorkRequest

            WorkManager
                .getInstance(this)
                .enqueueUniquePeriodicWork(
                    "WakeUpWorker",
                    ExistingPeriodicWorkPolicy.KEEP,
                    workRequest
                )
        } catch (e: Exception) {
            Timber.e(e, "Failed to schedule WakeUpWorker")
        }

        try {
            // Defaults come from the XML resource. With a 3600 s minimum interval, a fetch within
            // an hour of the last one uses cached values. The result is only logged, and activated
            // values show up later through remoteConfig.
            remoteConfig = FirebaseRemoteConfig.getInstance()
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build()
            remoteConfig.setConfigSettingsAsync(configSettings)

            remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                Timber.d("RemoteConfig fetch: success=${task.isSuccessful}")
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Answers at once with the device's location and fixture info. If the location is not
     * configured, run gives null, Gson turns that into JsonNull and takeUnless turns it back into
     * null, so onNext(null) is called. The campaign id is null when no campaign is selected.
     */
    override fun requestInfo(onNext: (com.google.gson.JsonElement?) -> Unit) {
        onNext(
            Gson().toJsonTree(
                InformationDevice(
                    DeviceConfig.getEnrollmentCode(),
                    DeviceConfig.getLocationKey(),
                    DeviceConfig.getLocationName(),
                    DeviceConfig.getLocationCode(),
                    DeviceConfig.getLocationId(),
                    DeviceConfig.getFixtureCode(),
                    DeviceConfig.getFixtureId(),
                    DeviceConfig.getPositionId(),
                    DeviceConfig.getPositionCode(),
                    CampaignSelector().selectCampaign()?.scheduledCampaign?.id
                ).run { if (!DeviceConfig.isLocationConfigured()) null else this }
            ).takeUnless { it.isJsonNull }
        )
    }

    /**
     * Plain LAN messages are ignored in both directions.
     */
    override fun onMessageReceived(messageTCP: MessageTCP) {}

    override fun onMessageSent(messageTCP: MessageTCP) {}

    // A LAN peer's SYNC or REBOOT runs like the same command from push or the web socket.
    override fun onSync(messageTCP: MessageTCP) { if (isEnabled()) MyGcmListenerService.executeCommand(this, "SYNC", emptyMap(), "lan") }

    /**
     * Like onSync, this does nothing while setEnabled(false) is in effect.
     */
    override fun onReboot(messageTCP: MessageTCP) { if (isEnabled()) MyGcmListenerService.executeCommand(this, "REBOOT", emptyMap(), "lan") }

    /**
     * Stays null until initializeAnalytics has run with Play services available and
     * FirebaseCrashlytics.getInstance succeeded.
     */
    fun getCrashlytics(): FirebaseCrashlytics? {
        return crashlytics
    }

    /**
     * Assigned in onCreate; if FirebaseRemoteConfig.getInstance throws there, reading this throws
     * UninitializedPropertyAccessException.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig

    fun getFirebaseAnalytics(): FirebaseAnalytics? {
        return firebaseAnalytics
    }

    fun getFaceCollectionRepository(): FaceCollectionRepository {
        return faceCollectionRepository!!
    }

    /**
     * Null before onCreate; after it, the device zone as it was before the switch to UTC.
     */
    fun getOriginalTimeZone(): TimeZone? {
        return originalTimeZone
    }

    /**
     * This queries Play services afresh on every read; 0 is the success status.
     */
    val isPlayServicesAvailable: Boolean
        get() {
            val api = GoogleApiAvailability.getInstance()
            val status = api.isGooglePlayServicesAvailable(this)
            return status == 0
        }

    /**
     * The null check under the lock sets Firebase up only once. Without Play services
     * firebaseAnalytics stays null, so each later call checks again. Each step has its own try, so
     * one failure does not skip the steps after it.
     */
    @Synchronized
    fun initializeAnalytics() {
        if (firebaseAnalytics != null) return

        var isPlayServicesAvailable = false
        try {
            isPlayServicesAvailable = this.isPlayServicesAvailable
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (isPlayServicesAvailable) {
            try {
                FirebaseApp.initializeApp(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
                FirebasePerformance.getInstance()
                    .setPerformanceCollectionEnabled(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // This is the only place firebaseAnalytics is assigned; once it is non-null, later
                // calls return at the guard.
                firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                crashlytics = FirebaseCrashlytics.getInstance()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // A null scid throws here and is caught and logged below; an empty scid sets no
                // user id.
                val scid = DeviceConfig.getScid()!!
                if (scid.isNotEmpty()) {
                    firebaseAnalytics?.setUserId(scid)
                    firebaseAnalytics?.setUserProperty("scid", scid)

                    crashlytics?.setUserId(scid)
                    crashlytics?.setCustomKey("scid", scid)
                }
            } catch (e: Exception) {
                Timber.e(e)
            }

            try {
                // These flavor and version values are fixed strings.
                firebaseAnalytics?.setUserProperty("app_flavor", "Display4")
                firebaseAnalytics?.setUserProperty("app_version", "4.403")

                crashlytics?.setCustomKey("app_flavor", "Display4")
                crashlytics?.setCustomKey("app_version", "4.403")
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * The channel is created and the notification posted only when POST_NOTIFICATIONS is granted;
     * otherwise nothing is shown. The fixed id 1 means each new share replaces the previous
     * notification.
     */
    private fun showSharingNotification(context: Context, messageTCP: MessageTCP) {
        Timber.tag("Sharing").d("Sharing file broadcast -> $messageTCP")

        val builder = NotificationCompat
            .Builder(context, "Shared_files")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Sharing campaign $messageTCP")
            .setContentText("Sharing a campaign")
            .setPriority(1)
            .setVibrate(LongArray(0))
            .setAutoCancel(true)

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) ==
            0
        ) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("Shared_files", "Shared files", NotificationManager.IMPORTANCE_HIGH)
            )
            NotificationManagerCompat
                .from(context)
                .notify(1, builder.build())
        }
    }

    /**
     * Returns null for every option and byte array.
     */
    fun resolveBytes(
        option: Int,
        bytes: ByteArray?
    ): String? = null

    /** The campaign pages' screen and button log (WebBridge.logscreen, logbutton). */
    val eventLog = EventLog()

    /**
     * Static state shared across the process; instance getters such as getCrashlytics read these
     * fields.
     */
    companion object {
        /** Start of the current slot of [slotSize] ms. */
        @JvmStatic
        fun getLastTimeSlot(slotSize: Long): Long {
            val now = System.currentTimeMillis()
            return if (slotSize > 0) now - now % slotSize else now
        }

        private var appStartTime: Long = 0
        @JvmField
        @Volatile
        var timeOffset: Long = 0
        // Starts true; when false, onSync and onReboot ignore LAN commands.
        @Volatile
        private var enabled: Boolean = true
        private var originalTimeZone: TimeZone? = null
        private var firebaseAnalytics: FirebaseAnalytics? = null
        private var crashlytics: FirebaseCrashlytics? = null
        private var database: AppDatabase? = null
        private var faceCollectionRepository: FaceCollectionRepository? = null

        @JvmStatic
        fun setStartTime(time: Long) {
            appStartTime = time
        }

        @JvmStatic
        fun getInstance(): TheApp {
            // The cast throws ClassCastException if the base class holds some other application
            // type.
            return BroadcastApplication.getInstance() as TheApp
        }

        // The other names callers use for the same instance and its context.
        @JvmStatic fun getInstance2(): TheApp = getInstance()
        @JvmStatic fun getApp(): TheApp = getInstance()
        // The JvmName keeps this getter from clashing on the JVM with the static getInstance()
        // above.
        val instance: TheApp @JvmName("instanceValue") get() = getInstance()
        @JvmStatic fun getContext(): Context = getInstance().applicationContext
        @JvmStatic fun getAppContext(): Context = getInstance().applicationContext

        @JvmStatic
        fun getUptimeMillis(): Long {
            val now = System.currentTimeMillis()
            // If the clock is now earlier than the start time, for example after it was set back,
            // this returns 0 instead of a negative value.
            return if (now < appStartTime) 0 else now - appStartTime
        }

        @JvmStatic
        fun isEnabled(): Boolean {
            return enabled
        }

        // Wall-clock time at which the current interval of uptime began.
        @JvmStatic
        fun timeUntilNextInterval(interval: Long): Long {
            // A zero interval returns 0 and avoids the division. For example, interval 60000 and
            // uptime 150000 give 120000 + now - 150000 = now - 30000.
            if (interval == 0L) return 0L
            val t = getUptimeMillis()
            return (t / interval * interval + System.currentTimeMillis()) - t
        }

        @JvmStatic
        fun setEnabled(value: Boolean) {
            // Only onSync and onReboot in this class read this flag.
            enabled = value
        }
    }
}
