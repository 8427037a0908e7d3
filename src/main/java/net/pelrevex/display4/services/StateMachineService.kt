package net.pelrevex.display4.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import androidx.core.app.NotificationCompat
import app.campaign.CampaignSelector
import app.device.DeviceConfig
import app.sync.LocationSync
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.pelrevex.display4.R
import net.pelrevex.display4.activities.MediaPlayerActivity
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.manager.PreferencesLocation
import timber.log.Timber

/**
 * The app's long-running foreground service. It keeps the arm/alarm state that the guard, the
 * accessibility service and the players read, runs a one-second loop that applies remote
 * requests (reboot, vision, config changes) and keeps AppGuardService running while armed, and
 * holds the link to the RDM device-owner agent (`com.rtfglobal.pelrevex.rdm`), which installs
 * packages and updates silently for this app.
 *
 * All state is static: other components query it without binding.
 */
class StateMachineService : Service() {

    @Volatile
    private var loopThread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground within a few seconds, on every start.
        startInForeground()
        Timber.tag(TAG).d("onStartCommand action=%s", intent?.action)
        if (loopThread == null) {
            active = true
            firstRun = true
            val t = Thread({ runLoop() }, "state-machine")
            loopThread = t
            t.start()
            // The alarm monitor and the LAN control (TCP commands, UDP announcements) run beside it.
            for (service in listOf(AlarmService::class.java, TCPCommandService::class.java, UDPReceiverService::class.java)) {
                startService(Intent(this, service))
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        active = false
        loopThread?.interrupt()
        loopThread = null
        // Brought back by the watchdog when the system ends it.
        ServiceWatchdog.SCHEDULER.schedule(this, 5L)
        super.onDestroy()
    }

    private fun startInForeground() {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Display service", NotificationManager.IMPORTANCE_LOW)
                )
            }
            val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.state_machine_running))
                .setOngoing(true)
                .build()
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "startForeground failed")
        }
    }

    /** One pass a second until the service is destroyed. */
    private fun runLoop() {
        var lastScheduleCheck = 0L
        while (active && loopThread === Thread.currentThread()) {
            try {
                val now = System.currentTimeMillis()
                alarmed = DeviceConfig.getAlarm()

                // The schedule only changes by the minute, so it is re-evaluated every 30 s.
                if (now - lastScheduleCheck >= 30_000L || now < lastScheduleCheck) {
                    lastScheduleCheck = now
                    refreshSchedule()
                }

                // The campaign list, media downloads and reports, when due.
                app.campaign.CampaignDownloader.runIfDue(this)
                // The backend (config) call, when due: the location sync and the configs it brings.
                syncConfigIfDue(now)
                // The cloud socket follows the Remote Config switch and the enrolment.
                app.network.WebSocketManager.syncWithEnrollment(this)

                guardActive = isArmed() && DeviceConfig.getEventWarningPower() && !isCharging(this)

                if (isConfigDirty) {
                    isConfigDirty = false
                    Timber.tag(TAG).i("New configuration applied")
                    startService(Intent(this, AppGuardService::class.java))
                }

                if (isArmed()) {
                    // AppGuardService starts its thread only once, so repeated starts are cheap.
                    startService(Intent(this, AppGuardService::class.java))
                }

                if (firstRun && isArmed() && isConfigured()) {
                    firstRun = false
                    MediaPlayerActivity.bringToFront()
                }

                val vision = visionRequestedAt
                if (vision > 0L) {
                    visionRequestedAt = 0L
                    // A new vision session starts from the request time.
                    DeviceConfig.setVisionInit(vision)
                }

                if (rebootRequested) {
                    rebootRequested = false
                    Timber.tag(TAG).i("Reboot requested -> RDM")
                    if (!sendToRdm(MSG_REBOOT, Bundle(), 0)) {
                        Timber.tag(TAG).w("Reboot not possible: RDM is not bound")
                    }
                }

                ensureRdmBound(this)
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "State machine pass failed")
            }
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                if (!active) break
            }
        }
    }

    /**
     * The backend (config) call, due when its time is 0 or the main screen's "Next sync" has come
     * (3 minutes in debug mode, else 10): the stored location's sync, its version, and the
     * fixture, location and controller configs applied as the enrolment screen applies them.
     */
    private fun syncConfigIfDue(now: Long) {
        val last = DeviceConfig.getTimeBackendCall()
        val interval = (if (DeviceConfig.getDebugMode()) 3 else 10) * 60_000L
        if (!DeviceConfig.isLocationConfigured() || (last != 0L && now >= last && now - last < interval)) return
        DeviceConfig.setTimeBackendCall(now)
        val sync = LocationSync(DeviceConfig.getEcodeHash(), DeviceConfig.getLocationId())
        val loc = (if (sync.syncFromServer()) sync.locations[DeviceConfig.getLocationId()] else null) as? PreferencesLocation ?: return
        DeviceConfig.setLocationVer(loc.version)
        loc.fixtures[DeviceConfig.getFixtureId()]?.let { fixture ->
            if (DeviceConfig.trySaveConfigJsonD(String(fixture.conf_manager))) DeviceConfig.setConfigVerD(fixture.conf_manager_id)
            if (DeviceConfig.trySaveConfigJsonDn(String(fixture.conf_nomanager))) DeviceConfig.setConfigVerDn(fixture.conf_nomanager_id)
            DeviceConfig.applyDeviceConfig()
        }
        if (DeviceConfig.applyRemoteConfig(String(loc.conf_remoteds))) DeviceConfig.setConfigVerDds(loc.conf_remoteds_id)
        // As on the enrolment screen, the first controller with a QR address.
        loc.controllers.values.firstOrNull { it.mac.startsWith("QR") }?.let { controller ->
            if (DeviceConfig.trySaveConfigJsonC(String(controller.conf_controllerman))) DeviceConfig.setConfigVerC(controller.conf_controllerman_id)
            if (DeviceConfig.trySaveConfigJsonCn(String(controller.conf_controllernoman))) DeviceConfig.setConfigVerCn(controller.conf_controllernoman_id)
        }
        DeviceConfig.applyQrConfig()
        DeviceConfig.setCountBackendCall(DeviceConfig.getCountBackendCall() + 1)
    }

    companion object {
        private const val TAG = "StateMachine"

        /** The stored campaign with this id, or null. */
        @JvmStatic
        fun findCampaignPrefs(campaignId: Int) = app.network.DeviceFacade.findCampaign(
            campaignId, app.campaign.PreferencesManager.getInstance().getCampaigns(TheApp.getContext()))
        private const val CHANNEL_ID = "state_machine"
        private const val NOTIFICATION_ID = 7000

        /** The device-owner agent and its bind action. */
        private const val RDM_PACKAGE = "com.rtfglobal.pelrevex.rdm"
        private const val RDM_BIND_ACTION = "com.rtfglobal.pelrevex.rdm.BIND"

        /** RDM v1 from this versionCode on installs packages for other apps. */
        private const val RDM_MIN_VERSION = 151L

        // Messages of the RDM Messenger link. Replies carry arg1 = status (0 = accepted).
        private const val MSG_STATUS = 1
        private const val MSG_INSTALL = 2
        private const val MSG_CHECK_UPDATE = 3
        private const val MSG_CANCEL_PENDING = 4
        private const val MSG_REBOOT = 5
        private const val MSG_SET_PIN = 6

        /** Set by a remote REBOOT command; the loop hands it to RDM. */
        @JvmField
        @Volatile
        var rebootRequested: Boolean = false

        /** Time of the last remote VISION command, 0 when none is pending. */
        @JvmField
        @Volatile
        var visionRequestedAt: Long = 0L

        /** Set by DeviceConfig once a new configuration is stored. */
        @JvmField
        @Volatile
        var isConfigDirty: Boolean = false

        /** Time of the last sync a nearby device requested while armed. */
        @JvmField
        @Volatile
        var publicTimestamp: Long = 0L

        @Volatile
        private var active = false

        @Volatile
        private var firstRun = true

        @Volatile
        private var armed: Boolean? = null

        @Volatile
        private var alarmed = false

        @Volatile
        private var guardActive = false

        @Volatile
        private var workTime = false

        @Volatile
        private var lastNotificationId = 0

        /** Whether a campaign notification is on screen now. */
        @JvmStatic
        @Volatile
        var isNotificationShown = false

        /** Last time the RM app woke this app. */
        @Volatile
        private var alarmTime = 0L

        // RDM link state.
        @Volatile
        private var rdmMessenger: Messenger? = null

        @Volatile
        private var rdmBinding = false

        @Volatile
        private var rdmStatus = -1

        @Volatile
        private var rdmDeviceOwner = false

        @Volatile
        private var rdmSerial: String? = null

        private val replyThread: HandlerThread by lazy { HandlerThread("rdm-replies").apply { start() } }

        private val pendingReplies = HashMap<Int, Pair<CountDownLatch, IntArray>>()
        private var nextRequestId = 1

        private val rdmConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                rdmMessenger = if (service != null) Messenger(service) else null
                rdmBinding = false
                Timber.tag(TAG).i("RDM bound")
                sendToRdm(MSG_STATUS, Bundle(), 0)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                rdmMessenger = null
                rdmBinding = false
                Timber.tag(TAG).w("RDM disconnected")
            }
        }

        /** Replies from RDM: status, device-owner flag and serial, and answers to requests. */
        private val replyMessenger: Messenger by lazy {
            Messenger(Handler(replyThread.looper) { msg ->
                rdmStatus = msg.arg1
                val data = msg.data
                if (data != null) {
                    if (data.containsKey("deviceOwner")) rdmDeviceOwner = data.getBoolean("deviceOwner")
                    if (data.containsKey("serial")) rdmSerial = data.getString("serial")
                }
                synchronized(pendingReplies) {
                    pendingReplies.remove(msg.arg2)?.let { (latch, result) ->
                        result[0] = msg.arg1
                        latch.countDown()
                    }
                }
                true
            })
        }

        @JvmStatic
        fun isActive2(): Boolean = active

        @JvmStatic
        fun isArmed(): Boolean {
            val value = armed ?: DeviceConfig.getArm()
            armed = value
            return value
        }

        /** Arms or disarms the device; the value is stored so it survives a restart. */
        @JvmStatic
        fun setArmed(value: Boolean) {
            armed = value
            DeviceConfig.setArm(value)
            // Disarming ends a standing alarm.
            if (!value) alarmActive = false
            Timber.tag(TAG).i("Armed -> %b", value)
            // Let the guard loop see the new state at once.
            AppGuardService.stopGuard()
        }

        @JvmStatic
        fun isAlarmed(): Boolean = alarmed || DeviceConfig.getAlarm()

        /** Alarm mode on or off (a nearby manager's lock); stored so the loop keeps it. */
        @JvmStatic
        fun setAlarmed(value: Boolean) {
            alarmed = value
            DeviceConfig.setAlarm(value)
        }

        /** Set by AlarmService while a removal alarm stands; disarming clears it. */
        @JvmStatic
        @Volatile
        var alarmActive = false

        /** The charger's first-stage (smart power) warning, set by AlarmService. */
        @JvmStatic
        @Volatile
        var smartPowerAlarm = false

        // Flags a nearby manager sets over TCP 22333 and reads back in the status reply.
        @JvmStatic
        @Volatile
        var wifiScanning = false

        @JvmStatic
        @Volatile
        var isNetworkReady = false

        @JvmStatic
        @Volatile
        var isMotionDetected = false

        /** False while a manager device nearby holds the alarms (the LAN registry's state). */
        @JvmStatic
        fun isEnabled(): Boolean = TheApp.isEnabled()

        /** The alarm mode is on. */
        @JvmStatic
        fun areAlarmsEnabled(): Boolean = isAlarmed()

        /** The siren sounds while a removal alarm stands on an armed device. */
        @JvmStatic
        fun isAlarmFiring(): Boolean = alarmActive && isArmed()

        /** The siren's sound is switched on in the config. */
        @JvmStatic
        fun isAlarmVolumeOn(): Boolean = DeviceConfig.getSirenSoundEnabled()

        @JvmStatic
        fun getActive(): Boolean = isAlarmVolumeOn()

        /** No touch on the player for the configured idle timeout (seconds). */
        @JvmStatic
        fun isIdle(): Boolean {
            val now = System.currentTimeMillis()
            val last = lastEventTime()
            return now < last || now - last > DeviceConfig.getIdleTimeout() * 1000L
        }

        /** Outside the campaign schedule. */
        @JvmStatic
        fun isInactive(): Boolean = !isWorkTime()

        /** True while armed and the charger is out in smart-power mode. */
        @JvmStatic
        fun isGuardActive(): Boolean = guardActive

        /** True while a scheduled campaign is running. */
        @JvmStatic
        fun isWorkTime(): Boolean = workTime

        @JvmStatic
        fun isConfigured(): Boolean = DeviceConfig.isLocationConfigured()

        /** Campaign id of the last campaign put on screen. */
        @JvmStatic
        fun getLastNotificationId(): Int = lastNotificationId

        /** Makes the next loop pass start over as after a service start. */
        @JvmStatic
        fun markFirstRun() {
            firstRun = true
        }

        /**
         * A new position (tag scan, enrolment) starts the display's session over: the next loop
         * pass brings the player to the front as after a service start.
         */
        @JvmStatic
        fun resetSessionStart() {
            markFirstRun()
        }

        /** Last user interaction seen by the players. */
        @JvmStatic
        fun lastEventTime(): Long = maxOf(MediaPlayerActivity.lastEventTime, MediaPlayerActivity.lastActionTime)

        @JvmStatic
        fun setAlarmTime(time: Long) {
            alarmTime = time
        }

        /** A new PIN was stored: RDM uses it to leave lock-task mode. */
        @JvmStatic
        fun onPinChanged() {
            Timber.tag(TAG).i("PIN changed")
            sendToRdm(MSG_SET_PIN, Bundle().apply { putString("pin", DeviceConfig.getPin()) }, 0)
        }

        private fun refreshSchedule() {
            try {
                val campaign = CampaignSelector().selectCampaign()?.scheduledCampaign
                workTime = campaign != null
                if (campaign != null) lastNotificationId = campaign.id
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Schedule check failed")
            }
        }

        private fun isCharging(context: Context): Boolean {
            val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val plugged = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            return plugged != 0
        }

        // ---- RDM agent ----

        private fun rdmVersion(context: Context): Long = try {
            val info = context.packageManager.getPackageInfo(RDM_PACKAGE, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            -1L
        }

        @Volatile
        private var lastBindAttempt = 0L

        /** Binds to RDM when it is installed and not bound yet; a failed bind is retried after a minute. */
        private fun ensureRdmBound(context: Context) {
            if (rdmMessenger != null || rdmBinding) return
            val now = System.currentTimeMillis()
            if (lastBindAttempt != 0L && now >= lastBindAttempt && now - lastBindAttempt < 60_000L) return
            if (rdmVersion(context) < 0) return
            lastBindAttempt = now
            try {
                val intent = Intent(RDM_BIND_ACTION).setPackage(RDM_PACKAGE)
                rdmBinding = context.applicationContext.bindService(intent, rdmConnection, Context.BIND_AUTO_CREATE)
                if (!rdmBinding) context.applicationContext.unbindService(rdmConnection)
            } catch (e: Exception) {
                rdmBinding = false
                Timber.tag(TAG).e(e, "Could not bind RDM")
            }
        }

        /** Sends one message to RDM; false when RDM is not bound or the send failed. */
        private fun sendToRdm(what: Int, data: Bundle, requestId: Int): Boolean {
            val messenger = rdmMessenger ?: return false
            return try {
                val msg = Message.obtain(null, what, 0, requestId)
                msg.data = data
                msg.replyTo = replyMessenger
                messenger.send(msg)
                true
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "RDM send failed")
                rdmMessenger = null
                false
            }
        }

        /** Sends a request and waits up to [timeoutMs] for RDM to accept it (status 0). */
        private fun requestRdm(what: Int, data: Bundle, timeoutMs: Long): Boolean {
            val latch = CountDownLatch(1)
            val result = intArrayOf(-1)
            val id: Int
            synchronized(pendingReplies) {
                id = nextRequestId++
                pendingReplies[id] = Pair(latch, result)
            }
            try {
                if (!sendToRdm(what, data, id)) return false
                if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) return false
                return result[0] == 0
            } finally {
                synchronized(pendingReplies) { pendingReplies.remove(id) }
            }
        }

        /** Whether the Messenger link to RDM is up. */
        @JvmStatic
        val isRdmConnected: Boolean
            get() = rdmMessenger != null

        /** RDM v1 is installed in a version that installs packages. */
        @JvmStatic
        fun isRdmCapable(): Boolean = rdmVersion(TheApp.getInstance()) >= RDM_MIN_VERSION

        /** RDM can take update requests: installed in a capable version. */
        @JvmStatic
        fun isAgentReady(): Boolean = isRdmCapable()

        /** RDM holds the device-owner rights it needs to install silently. */
        @JvmStatic
        fun isAdminReady(): Boolean = isDeviceOwner(TheApp.getInstance()) || isDeviceOwnerSet()

        @JvmStatic
        fun isDeviceOwner(context: Context): Boolean = try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.isDeviceOwnerApp(RDM_PACKAGE)
        } catch (e: Exception) {
            false
        }

        /** RDM itself reported being the device owner. */
        @JvmStatic
        fun isDeviceOwnerSet(): Boolean = rdmDeviceOwner

        /** Waits up to [timeoutMs] for the RDM link; returns whether it is up. */
        @JvmStatic
        fun waitForRdm(timeoutMs: Long): Boolean {
            ensureRdmBound(TheApp.getInstance())
            val end = System.currentTimeMillis() + timeoutMs
            while (rdmMessenger == null && System.currentTimeMillis() < end) {
                // Nothing can connect while no bind is in progress.
                if (!rdmBinding) break
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    break
                }
            }
            return rdmMessenger != null
        }

        @JvmStatic
        fun waitMillis(timeoutMs: Long) {
            waitForRdm(timeoutMs)
        }

        /** Last status RDM reported, -1 before any reply. */
        @JvmStatic
        fun rdmValue(): Int = rdmStatus

        @JvmStatic
        fun getRdmValue(): Int = rdmValue()

        /** MAC-style serial RDM reported, null when unknown. */
        @JvmStatic
        fun getRdmSerial(): String? = rdmSerial

        /** Asks RDM to install the APK at [uri] (a content:// URI readable by RDM) for [packageName]. */
        @JvmStatic
        fun requestInstall(uri: String, packageName: String): Boolean {
            val data = Bundle().apply {
                putString("uri", uri)
                putString("package", packageName)
            }
            return requestRdm(MSG_INSTALL, data, 15_000L)
        }

        /** Asks RDM to install an update of this app. */
        @JvmStatic
        fun requestRdmInstall(uri: String, packageName: String): Boolean = requestInstall(uri, packageName)

        /** Asks RDM to check for and apply an update of this app now. */
        @JvmStatic
        fun forceDisplayUpdate() {
            if (!sendToRdm(MSG_CHECK_UPDATE, Bundle().apply { putBoolean("force", true) }, 0)) {
                Timber.tag(TAG).w("Forced update not sent: RDM is not bound")
            }
        }

        /** Asks RDM to check for an update and apply it when the screen is idle. */
        @JvmStatic
        fun startScreenSaver() {
            if (!sendToRdm(MSG_CHECK_UPDATE, Bundle().apply { putBoolean("force", false) }, 0)) {
                Timber.tag(TAG).w("Update check not sent: RDM is not bound")
            }
        }

        /** Drops updates RDM still holds back for idle time. */
        @JvmStatic
        fun cancelPendingRdm() {
            sendToRdm(MSG_CANCEL_PENDING, Bundle(), 0)
        }

        /** True when the app guard would close the Settings screen, so asking the user is useless. */
        @JvmStatic
        fun isGuardBlocked(context: Context): Boolean =
            isArmed() && (DeviceConfig.getAppGuardLockedSettings() ||
                AppGuardService.matchesAppList("com.android.settings", "", DeviceConfig.getAglApplications()))

        // ---- enrolment screen ----

        private const val ALERT_NOTIFICATION_ID = 7001
        private const val MSG_SET_TIME = 7
        private const val MSG_PLAYBACK = 8

        /** An arm the device waits to apply; the enrolment screen clears it when it resets or leaves. */
        @Volatile
        private var pendingArm = false

        @JvmStatic
        fun setPendingArm(value: Boolean) {
            pendingArm = value
        }

        /** Shows [text] as a notification of the app; [alert] makes it sound and pop up. */
        @JvmStatic
        fun showNotification(text: String, alert: Boolean) {
            try {
                val context = TheApp.getInstance()
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nm.createNotificationChannel(
                        NotificationChannel(CHANNEL_ID, "Display service", NotificationManager.IMPORTANCE_LOW)
                    )
                }
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(text)
                    .setPriority(if (alert) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(if (alert) NotificationCompat.DEFAULT_ALL else 0)
                    .setAutoCancel(true)
                    .build()
                nm.notify(ALERT_NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Notification not shown")
            }
        }

        /** An alert for the user (e.g. a duplicate QR tag), shown as a sounding notification. */
        @JvmStatic
        fun showAlert(text: String) = showNotification(text, true)

        /** Drops the idle-time work RDM holds back, as the device leaves its current position. */
        @JvmStatic
        fun stopScreenSaver() = cancelPendingRdm()

        /** Asks RDM to set the system clock to [serverTime] (epoch ms). */
        @JvmStatic
        fun setRdmDelay(serverTime: Long) {
            if (!sendToRdm(MSG_SET_TIME, Bundle().apply { putLong("time", serverTime) }, 0)) {
                Timber.tag(TAG).w("Server time not sent: RDM is not bound")
            }
        }

        /** Sends a playback command to RDM (0 after the device was unassigned). */
        @JvmStatic
        fun sendPlaybackCommand(command: Int) {
            if (!sendToRdm(MSG_PLAYBACK, Bundle().apply { putInt("command", command) }, 0)) {
                Timber.tag(TAG).w("Playback command not sent: RDM is not bound")
            }
        }
    }
}
