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
import helpers.AppSettings
import helpers.CampaignState
import helpers.ContentCache
import helpers.DateHelpers
import helpers.DeviceInfo
import helpers.DeviceStatus
import helpers.MetricsWriter
import helpers.RequestStats
import helpers.ScheduleTracker
import helpers.SessionManager
import helpers.UploadQueue
import T6.o_2
import V5.f_2
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import net.pelrevex.display4.R
import net.pelrevex.display4.data.InformationDevice
import net.pelrevex.display4.entities.FaceCollectionRepository
import net.pelrevex.display4.services.ForegroundActivityService
import net.pelrevex.display4.services.MyGcmListenerService
import net.pelrevex.display4.services.WakeUpWorker
import app.network.DeviceUtils

class TheApp : BroadcastApplication(false, false), MessageListener {
    val dateHelpers by lazy { DateHelpers() }
    val uploadQueue by lazy { UploadQueue() }
    val scheduleTracker by lazy { ScheduleTracker() }
    val metricsWriter by lazy { MetricsWriter() }
    val deviceStatus by lazy { DeviceStatus() }
    val appSettings by lazy { AppSettings() }
    val deviceInfo by lazy { DeviceInfo() }
    val contentCache by lazy { ContentCache() }
    val sessionManager by lazy { SessionManager() }
    val requestStats by lazy { RequestStats() }
    val campaignState by lazy { CampaignState() }

    override fun onCreate() {
        super.onCreate()
        appStartTime = System.currentTimeMillis()

        setBaseDir(
            getExternalFilesDir(null) ?: filesDir
        )
        setShareDir(
            getExternalFilesDir(null) ?: filesDir
        )

        setServerCallback(this)

        BroadcastManager.registerFileCallback(this) { messageTCP ->
            showSharingNotification(this, messageTCP)
        }

        MyGcmListenerService.registerWebSocketListener()

        // The app works in UTC; the device's own zone is kept for display purposes.
        originalTimeZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

        initializeAnalytics()

        timeOffset = DeviceConfig.getTimeOffset()

        // The database must exist before the repository below is built from its DAO.
        database = androidx.room.f_2
            .a(
                applicationContext,
                AppDatabase::class.java,
                "database-display"
            )
            .d()

        faceCollectionRepository = FaceCollectionRepository(
            database!!.faceCollectionDao()
        )

        ForegroundActivityService.accessibilityInitialized = DeviceConfig.isSetupCompleted()

        t9.a_2.a.q("SCTCAP")
            .a("App start time " + DeviceUtils.formatTimestamp(appStartTime))

        try {
            // From API 28, processes can't share a WebView data directory. Every process other
            // than the main one gets its own suffix, and this must run before any WebView is
            // created in that process.
            if (Build.VERSION.SDK_INT >= 28) {
                val processName = Application.getProcessName() ?: ""
                if (processName != packageName) {
                    WebView.setDataDirectorySuffix(processName)
                }
            }
        } catch (e: Exception) {
            t9.a_2.a.d(e)
        }

        try {
            val workRequest = androidx.work.e_2.a_2(
                WakeUpWorker::class.java,
                15,
                TimeUnit.MINUTES
            ).a() as androidx.work.e_2

            WorkManager
                .f(this)
                .c(
                    "WakeUpWorker",
                    ExistingPeriodicWorkPolicy.KEEP,
                    workRequest
                )
        } catch (e: Exception) {
            t9.a_2.a.e(e, "Failed to schedule WakeUpWorker")
        }

        try {
            remoteConfig = X6.a_2.a(E6.a_2.a)
            remoteConfig.z(R.xml.remote_config_defaults)

            val configSettings = o_2.a {
                e(3600)
            }
            remoteConfig.x(configSettings)

            // The fetch result is only logged.
            remoteConfig.i().d { task ->
                t9.a_2.a.a("RemoteConfig fetch: success=${task.s()}")
            }
        } catch (e: Exception) {
            t9.a_2.a.d(e)
        }
    }

    override fun requestDeviceInformation(onNext: (String) -> Unit) {
        onNext(
            com.google.gson.e_2().A(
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
                    CampaignSelector().selectCampaign()?.scheduledCampaign?.iD
                ).run { if (!DeviceConfig.isLocationConfigured()) null else this }
            )
        )
    }

    override fun onMessageReceived(messageTCP: MessageTCP) {}

    override fun onMessageSent(messageTCP: MessageTCP) {}

    fun getCrashlytics(): com.google.firebase.crashlytics.a_2? {
        return crashlytics
    }

    lateinit var remoteConfig: com.google.firebase.remoteconfig.a_2

    fun getFirebaseAnalytics(): FirebaseAnalytics? {
        return firebaseAnalytics
    }

    fun getFaceCollectionRepository(): FaceCollectionRepository {
        // Throws if called before onCreate has created the repository.
        return faceCollectionRepository!!
    }

    fun getOriginalTimeZone(): TimeZone? {
        return originalTimeZone
    }

    val isPlayServicesAvailable: Boolean
        get() {
            val api = w4.j_2.m()
            val status = api.g(this)
            return status == 0
        }

    @Synchronized
    fun initializeAnalytics() {
        // Returns early only after a successful run. If Play Services were unavailable,
        // firebaseAnalytics stays null, so a later call tries again. @Synchronized keeps two
        // callers from initializing twice.
        if (firebaseAnalytics != null) return

        var isPlayServicesAvailable = false
        try {
            isPlayServicesAvailable = this.isPlayServicesAvailable
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each Firebase step has its own try so that one failure doesn't skip the rest. Later
        // steps use ?. because the instances may still be null.
        if (isPlayServicesAvailable) {
            try {
                f_2.q(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                FirebaseMessaging.n().G(true)
                FirebaseAnalytics.getInstance(this).b(true)
                H6.e_2.c()
                    .g(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                crashlytics = com.google.firebase.crashlytics.a_2.b()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // A null scid throws here and is caught below. Both a null and an empty scid leave
                // the user id and scid properties unset.
                val scid = DeviceConfig.getScid()!!
                if (scid.isNotEmpty()) {
                    firebaseAnalytics?.c(scid)
                    firebaseAnalytics?.d("scid", scid)

                    crashlytics?.f(scid)
                    crashlytics?.e("scid", scid)
                }
            } catch (e: Exception) {
                t9.a_2.a.d(e)
            }

            try {
                firebaseAnalytics?.d("app_flavor", "Display4")
                firebaseAnalytics?.d("app_version", "4.403")

                crashlytics?.e("app_flavor", "Display4")
                crashlytics?.e("app_version", "4.403")
            } catch (e: Exception) {
                t9.a_2.a.d(e)
            }
        }
    }

    private fun showSharingNotification(context: Context, messageTCP: MessageTCP) {
        t9.a_2.a.q("Sharing").a("Sharing file broadcast -> $messageTCP")

        val builder = O1.m_2
            .e_2(context, "Shared_files")
            .y(R.mipmap.ic_launcher)
            .j("Sharing campaign $messageTCP")
            .i("Sharing a campaign")
            .v(1)
            .D(LongArray(0))
            .e(true)

        // The notification is posted only when the POST_NOTIFICATIONS check returns 0. Otherwise
        // the broadcast is only logged.
        if (P1.b_2.a(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) ==
            0
        ) {
            O1.p_2
                .d(context)
                .f(1, builder.b())
        }
    }

    fun resolveBytes(
        option: Int,
        bytes: ByteArray?
    ): String? = null

    companion object {
        private var appStartTime: Long = 0
        @JvmField
        @Volatile
        var timeOffset: Long = 0
        @Volatile
        private var enabled: Boolean = true
        private var originalTimeZone: TimeZone? = null
        private var firebaseAnalytics: FirebaseAnalytics? = null
        private var crashlytics: com.google.firebase.crashlytics.a_2? = null
        private var database: AppDatabase? = null
        private var faceCollectionRepository: FaceCollectionRepository? = null

        @JvmStatic
        fun setStartTime(time: Long) {
            appStartTime = time
        }

        @JvmStatic
        fun getInstance(): TheApp {
            return BroadcastApplication.getInstance() as TheApp
        }

        // The other names callers use for the same instance and its context.
        @JvmStatic fun getInstance2(): TheApp = getInstance()
        @JvmStatic fun getApp(): TheApp = getInstance()
        @JvmStatic val instance: TheApp get() = getInstance()
        @JvmStatic fun getContext(): Context = getInstance().applicationContext
        @JvmStatic fun getAppContext(): Context = getInstance().applicationContext

        @JvmStatic
        fun getUptimeMillis(): Long {
            val now = System.currentTimeMillis()
            // Clamped to 0 when the wall clock reads earlier than the recorded start, such as
            // after a clock change or a later start passed to setStartTime.
            return if (now < appStartTime) 0 else now - appStartTime
        }

        @JvmStatic
        fun isEnabled(): Boolean {
            return enabled
        }

        // Wall-clock time at which the current interval of uptime began.
        @JvmStatic
        fun timeUntilNextInterval(interval: Long): Long {
            // A zero interval returns 0 instead of dividing by zero. With an interval of 60000 and
            // 150000 ms of uptime, the floor is 120000, so the result is now minus 30000.
            if (interval == 0L) return 0L
            val t = getUptimeMillis()
            return (t / interval * interval + System.currentTimeMillis()) - t
        }

        @JvmStatic
        fun setEnabled(value: Boolean) {
            enabled = value
        }
    }
}
