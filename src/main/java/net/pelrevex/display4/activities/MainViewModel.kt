/*
 * Builds the text and flags shown on a device status screen and keeps them current. The init block
 * sets one-time values synchronously, such as location, device build info and the
 * armed/assigned/debug flags. It then starts a loop on the main dispatcher that, once a second,
 * rebuilds the status strings from ConfigCache, DeviceInfo, PeerMonitor, package info and the
 * campaign selector, and posts them to LiveData. Download percentages arrive through
 * updateDownloadProgress and feed the campaign status lines on the next tick. A preference
 * listener must be registered and later unregistered with a context to mirror stored campaign
 * media into a StateFlow. swapDeviceScheduler sends one enrolment swap request and clears the
 * enabled flag while it runs.
 */
package net.pelrevex.display4.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.campaign.PreferencesManager as CampaignManager
import app.campaign.CampaignSelector as CampaignResolver
import com.google.gson.reflect.TypeToken
import com.google.gson.Gson
import com.elrilia.networkbroadcast.websocket.NetworkSocketClient
import config.ConfigCache
import config.PeerMonitor
import app.device.SerializationUtil as PreferenceCodec
import app.device.PreferenceCache as PreferenceStore
import device.CodeFormat
import device.DeviceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.pelrevex.display4.ConstantsSecure
import net.pelrevex.display4.EnviromentApp
import net.pelrevex.display4.R
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.data.CampaignMediaPreferencesV4
import net.pelrevex.display4.data.CampaignPreferencesV4
import net.pelrevex.display4.io.ReplaceDeviceResponse
import net.pelrevex.display4.io.SwapDeviceSchedulerRequest
import net.pelrevex.display4.receivers.AdminModeReceiver
import net.pelrevex.display4.services.StateMachineService
import network.ApiClient
import util.ResourceStrings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import retrofit2.HttpException
import timber.log.Timber

class MainViewModel : ViewModel() {

    /**
     * Holds the refresh loop. The loop is launched in its own CoroutineScope rather than
     * viewModelScope, so cancelling this job is the only thing that stops it.
     */
    private var job: Job? = null
    /**
     * Used only by refreshNextSync. Both formatters are called only from the refresh loop, which
     * runs on the main dispatcher, so these non-thread-safe SimpleDateFormat instances are never
     * used at the same time.
     */
    private val minuteFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    // Public StateFlow for per-campaign download progress so UI collectors can react to updates.
    private val _downloadProgress = MutableStateFlow<Map<Int,Int>>(emptyMap())
    /**
     * Keyed by the ID passed to updateDownloadProgress. The loop looks entries up by the scheduled
     * and default media objects' getID(), and a missing entry counts as 0 percent.
     */
    val downloadProgressFlow: StateFlow<Map<Int,Int>> = _downloadProgress

    /**
     * Init fills the first slot with the armed state, the second with assignment and the third
     * with debug mode. Each setter mutates the same FlagTriple instance, and that instance is then
     * reassigned.
     */
    private val _state = MutableLiveData(FlagTriple(null, null, null))
    val statusState: LiveData<FlagTriple> = _state
    private val _enabled = MutableLiveData(true)
    val enabled: LiveData<Boolean> = _enabled
    private val _armed = MutableLiveData<Boolean>()
    val armed: LiveData<Boolean> = _armed
    private val _location = MutableLiveData<String>()
    val location: LiveData<String> = _location
    private val _deviceInfo = MutableLiveData<String>()
    val deviceInfo: LiveData<String> = _deviceInfo
    private val _scid = MutableLiveData<String>()
    val scid: LiveData<String> = _scid
    private val _assigned = MutableLiveData<Boolean>()
    val assigned: LiveData<Boolean> = _assigned
    private val _debug = MutableLiveData<Boolean>()
    val debug: LiveData<Boolean> = _debug
    private val _uptimeFlow = MutableStateFlow("")
    val uptimeFlow: StateFlow<String> = _uptimeFlow
    private val _appVersion = MutableLiveData<String>()
    val appVersion: LiveData<String> = _appVersion
    private val _deviceTime = MutableLiveData<String>()
    val deviceTime: LiveData<String> = _deviceTime
    private val _nextSync = MutableLiveData<String>()
    val nextSync: LiveData<String> = _nextSync
    private val _downloads = MutableLiveData<String>()
    val downloads: LiveData<String> = _downloads
    private val _placeholder = MutableLiveData<Int>()
    val placeholder: LiveData<Int> = _placeholder
    private val _currentCampaign = MutableLiveData<String>()
    val currentCampaign: LiveData<String> = _currentCampaign
    private val _defaultCampaign = MutableLiveData<String>()
    val defaultCampaign: LiveData<String> = _defaultCampaign
    private val _mode = MutableLiveData<String>()
    val mode: LiveData<String> = _mode
    private val _managerConfig = MutableLiveData<String>()
    val managerConfig: LiveData<String> = _managerConfig
    private val _adminMode = MutableLiveData<String>()
    val adminMode: LiveData<String> = _adminMode
    private val _debugMode = MutableLiveData<String>()
    val debugMode: LiveData<String> = _debugMode
    private val _displaysAround = MutableLiveData<String>()
    val displaysAround: LiveData<String> = _displaysAround
    private val _managersAround = MutableLiveData<String>()
    val managersAround: LiveData<String> = _managersAround
    private val _connectionState = MutableLiveData<NetworkSocketClient.State>(NetworkSocketClient.State.DISCONNECTED)
    /**
     * Derived from _connectionState, which starts as DISCONNECTED, so observers get the
     * disconnected text before any call to setConnectionState.
     */
    val connectionStatusText: LiveData<String> = _connectionState.map { state ->
        connectionStatusTextFor(state)
    }
    val connectionStatusColor: LiveData<Int> = _connectionState.map { state ->
        connectionColorRes(state)
    }
    private val _deviceName = MutableLiveData<String>()
    val deviceName: LiveData<String> = _deviceName
    private val _ipAddress = MutableLiveData<String>()
    val ipAddress: LiveData<String> = _ipAddress
    private val _rdmActive = MutableLiveData<String>()
    val rdmActive: LiveData<String> = _rdmActive
    private val _versionText = MutableLiveData<String>()
    val versionText: LiveData<String> = _versionText

    /**
     * The loop is launched before the synchronous initialisation below. Its first postValue calls
     * still reach observers after the direct value assignments, because posting is delivered later
     * on the main thread.
     */
    init {
        // Start a coroutine that refreshes the status texts every second.
        // It is cancelled in onCleared().
        job = CoroutineScope(Dispatchers.Main).launch {
            if (!isActive) return@launch
            // Emits the uptime once before the first iteration, so uptimeFlow is never left at its
            // empty initial string after start-up.
            updateCurrentTimeString()
            while (true) {
                refreshAppVersion()
                refreshNextSync()
                refreshDownloads()
                refreshAdminMode()
                refreshDebugMode()
                refreshDisplaysAround()
                refreshManagersAround()
                refreshScid()
                // These three values are also set once in init. The loop re-posts them so that
                // changes in name, IP address or mode show up within a second.
                _deviceName.postValue(DeviceInfo.getDeviceName())
                _ipAddress.postValue(TheApp.Companion.getContext().getString(R.string.home_details_ip, DeviceInfo.getIpAddress()))
                _rdmActive.postValue(TheApp.Companion.getContext().getString(R.string.rdm_active, "(" + DeviceInfo.getMode() + ")"))
                _assigned.postValue(ConfigCache.isAssigned())
                _armed.postValue(StateMachineService.isArmed())
                _managerConfig.postValue(managerConfigText())

                // update device time string
                _deviceTime.postValue("Device time : " + dateTimeFormat.format(
                    Date(
                        System.currentTimeMillis()
                    )
                ))

                // Determine currently displayed campaign/default IDs and present a readable
                // status (downloading %, pending, problems, ready) to the UI.
                val campaignStatus = CampaignResolver().selectCampaign()
                // Any of the scheduled media, scheduled campaign or default media can be null,
                // either on its own or because selectCampaign returned null. Each null case falls
                // back to "n/a" or leaves the campaign ID out.
                val current = campaignStatus?.getScheduledMedia()
                val campaignPrefs = campaignStatus?.getScheduledCampaign()
                val default = campaignStatus?.getDefaultMedia()
                val currentID: Int? = campaignPrefs?.getID()
                val currentProgress = _downloadProgress.value[current?.getID()] ?: 0
                val defaultProgress = _downloadProgress.value[default?.getID()] ?: 0
                // The branch order matters: "not downloaded" is tested before "failed", so media
                // that failed before finishing shows as downloading or pending. For example, media
                // 42 not yet downloaded at 37% gives "42" plus the downloading text and "37%" in
                // red, while 0% gives the pending text. The font tags are HTML that the UI
                // renders.
                val str_current = when {
                    current == null -> "n/a"
                    !current.isDownloaded() -> {
                        val status = if (currentProgress > 0) TheApp.Companion.getContext().getString(R.string.downloading) + " " + currentProgress + "%" else TheApp.Companion.getContext().getString(R.string.pending)
                        current.getID().toString() + " <font color='red'>(" + status + ")</font>"
                    }
                    current.isFailed() -> {
                        current.getID().toString() + " <font color='#e3813b'>(" + TheApp.Companion.getContext().getString(R.string.problems) + ")</font>"
                    }
                    current.isReady() -> current.getID().toString() + " <font color='#0cab1e'>(" + TheApp.Companion.getContext().getString(R.string.ready) + ")</font>"
                    else -> current.getID().toString()
                }

                // Same status rules as the current media, but for the default media.
                var str_default = "n/a"
                default?.let {
                    str_default = when {
                        !it.isDownloaded() -> {
                            val status = if (defaultProgress > 0) TheApp.Companion.getContext().getString(R.string.downloading) + " " + defaultProgress + "%" else TheApp.Companion.getContext().getString(R.string.pending)
                            it.getID().toString() + " <font color='red'>(" + status + ")</font>"
                        }
                        it.isFailed() -> it.getID().toString() + " <font color='#e3813b'>(" + TheApp.Companion.getContext().getString(R.string.problems) + ")</font>"
                        it.isReady() -> it.getID().toString() + " <font color='#0cab1e'>(" + TheApp.Companion.getContext().getString(R.string.ready) + ")</font>"
                        else -> it.getID().toString()
                    }
                }
                // The scheduled campaign's own ID is appended in parentheses after the media
                // status, but only when a campaign was selected.
                if (currentID != null) {
                    _currentCampaign.postValue(TheApp.Companion.getContext().getString(R.string.home_current_campaign_ID, str_current) + " (" + currentID + ")")
                } else {
                    _currentCampaign.postValue(TheApp.Companion.getContext().getString(R.string.home_current_campaign_ID, str_current))
                }
                _defaultCampaign.postValue(TheApp.Companion.getContext().getString(R.string.home_default_campaign_ID, str_default))

                // delay also throws on cancellation, and the isActive check after it stops the
                // loop before it recomputes the uptime.
                delay(1000)
                if (!isActive) return@launch
                updateCurrentTimeString()
            }
        }

        // Initialize values from app settings / build info
        Timber.d("StateMachineService.isArmed() " + StateMachineService.isArmed())
        // Read again here, rather than reusing the logged value, so the flag stored is the one
        // passed through setFirst.
        val armed = StateMachineService.isArmed()
        val armedFlags = _state.value ?: FlagTriple(null, null, null)
        armedFlags.setFirst(armed)
        _state.value = armedFlags
        // Produces "<label>: <location name> (<formatted code>)". When the formatted code is null
        // or empty, the enrol text goes inside the parentheses instead.
        var text = StringBuffer();
        val app = TheApp.Companion
        text.append(ResourceStrings.getString(app.getContext(), R.string.ui_Location_key))
        text.append(": ")
        text.append(ConfigCache.getLocationName())
        text.append(" (")
        val location = CodeFormat.Formatter.format(ConfigCache.getLocationCode())
        if (location != null && location.length > 0) {
            text.append(location)
        } else {
            text.append(ResourceStrings.getString(app.getContext(), R.string.main_enrol))
        }
        text.append(")")
        _location.value = text.toString()

        var device = StringBuffer();
        val os = ConfigCache.getOs()
        val build = ConfigCache.getBuild()
        val osVersion = ConfigCache.getOsVersion()
        val buildTimestamp = ConfigCache.getBuildTimestamp()
        // The sub-type is shown only for assigned devices. Otherwise it is empty and the trailing
        // ", subType" part is skipped.
        val subType = if (ConfigCache.isAssigned()) ConfigCache.getSubType() else ""
        device.setLength(0)
        // Each empty field is replaced by the not-applicable text, so the string always has the
        // shape "os (version), build (timestamp)".
        device.append(if (os.isEmpty()) ResourceStrings.getString(app.getContext(), R.string.ui_NotApplicable) else os)
        device.append(" (")
        device.append(if (osVersion.isEmpty()) ResourceStrings.getString(app.getContext(), R.string.ui_NotApplicable) else osVersion)
        device.append("), ")
        device.append(if (build.isEmpty()) ResourceStrings.getString(app.getContext(), R.string.ui_NotApplicable) else build)
        device.append(" (")
        device.append(if (buildTimestamp.isEmpty()) ResourceStrings.getString(app.getContext(), R.string.ui_NotApplicable) else buildTimestamp)
        device.append(")")
        if (subType.length > 0) {
            device.append(", ")
            device.append(subType)
        }
        _deviceInfo.value = device.toString()

        Timber.d("ConfigCache.isAssigned() " + ConfigCache.isAssigned())
        val assigned = ConfigCache.isAssigned()
        val assignedFlags = _state.value ?: FlagTriple(null, null, null)
        assignedFlags.setSecond(assigned)
        _state.value = assignedFlags

        Timber.d("ConfigCache.getDebugMode() " + ConfigCache.getDebugMode())
        val debugFlag = ConfigCache.getDebugMode()
        val debugFlags = _state.value ?: FlagTriple(null, null, null)
        debugFlags.setThird(debugFlag)
        _state.value = debugFlags

        var m = StringBuffer()
        m.append(ResourceStrings.getString(app.getContext(), R.string.ui_Mode))
        m.append(": ")
        m.append(DeviceInfo.getMode())
        _mode.value = m.toString()

        // Set directly so the first observer sees a value at once. The loop keeps it current
        // afterwards.
        _managerConfig.value = managerConfigText()

        _deviceName.value = DeviceInfo.getDeviceName()
        _ipAddress.value = app.getContext().getString(R.string.home_details_ip, DeviceInfo.getIpAddress())
        _rdmActive.value = app.getContext().getString(R.string.rdm_active, "(" + DeviceInfo.getMode() + ")")

        // Any failure here, not only a missing package, leaves the version text as "n/a" instead
        // of crashing the view model's construction.
        try {
            val pi: android.content.pm.PackageInfo =
                app.getContext().packageManager.getPackageInfo(app.getContext().packageName, 0)
            _versionText.value =
                "PelreVex " + ResourceStrings.getString(app.getContext(), R.string.app_name) + " (" + pi.versionName + ")"
        } catch (e: Exception) {
            e.printStackTrace()
            _versionText.value = "n/a"
        }
    }

    override fun onCleared() {
        super.onCleared()
        job?.cancel()
    }

    /**
     * Produces "<label>: <scid>[, SKU: <sku>]". A null, empty or twelve-zero SCID is shown as not
     * applicable.
     */
    private fun refreshScid() {
        val text = StringBuffer()
        text.setLength(0)
        val app = TheApp.Companion
        text.append(ResourceStrings.getString(app.getContext(), R.string.ui_SCID))
        text.append(": ")
        val scid = ConfigCache.getScid()
        if (scid != null && scid.length > 0 && "000000000000" != scid) {
            text.append(scid)
        } else {
            text.append(ResourceStrings.getString(app.getContext(), R.string.ui_NotApplicable))
        }
        val sku = ConfigCache.getPositionSKU()
        // The SKU suffix is added only when the SKU is non-empty.
        if (sku.length > 0) {
            text.append(", SKU: ")
            text.append(ConfigCache.getPositionSKU())
        }
        _scid.postValue(text.toString())
    }

    private fun refreshAdminMode() {
        val text = StringBuffer()
        val app = TheApp.Companion
        text.append(ResourceStrings.getString(app.getContext(), R.string.ui_AdminMode))
        text.append(": ")
        // Asks AdminModeReceiver on every tick, so a change in admin activation shows within a
        // second.
        val on = AdminModeReceiver.isAdminActive(app.getContext())
        text.append(ResourceStrings.getString(app.getContext(), if (on) R.string.ui_AdminModeOn else R.string.ui_AdminModeOff))
        _adminMode.postValue(text.toString())
    }

    private fun refreshDebugMode() {
        val text = StringBuffer()
        val app = TheApp.Companion
        text.append(ResourceStrings.getString(app.getContext(), R.string.ui_Debug))
        text.append(": ")
        val on = ConfigCache.getDebugMode()
        text.append(ResourceStrings.getString(app.getContext(), if (on) R.string.ui_On else R.string.ui_Off))
        _debugMode.postValue(text.toString())
    }

    /**
     * When downloadSummary returns an empty string, this shows the done text and resets the
     * placeholder to 0. Otherwise downloadSummary has already posted the placeholder value itself.
     */
    private fun refreshDownloads() {
        val text = StringBuffer()
        text.setLength(0)
        val app = TheApp.Companion
        text.append(ResourceStrings.getString(app.getContext(), R.string.ui_Downloads_in_progress))
        text.append(": ")
        val desc = downloadSummary()
        if (desc.isEmpty()) {
            text.append(ResourceStrings.getString(app.getContext(), R.string.main_done))
            _placeholder.postValue(0)
        } else {
            text.append(desc)
        }
        _downloads.postValue(text.toString())
    }

    /**
     * Shows nearby over total, for example 3 displays in range out of 10 known gives "3/10".
     */
    private fun refreshDisplaysAround() {
        val text = StringBuffer()
            .append(ResourceStrings.getString(TheApp.Companion.getContext(), R.string.ui_Displays_around))
            .append(": ")
            .append(PeerMonitor.getInstance().getDisplaysNearby())
            .append("/")
            .append(PeerMonitor.getInstance().getDisplaysTotal())

        _displaysAround.postValue(text.toString())
    }

    /**
     * Only the nearby count is shown for managers. No total is given.
     */
    private fun refreshManagersAround() {
        val text = StringBuffer()
            .append(ResourceStrings.getString(TheApp.Companion.getContext(), R.string.ui_Managers_around))
            .append(": ")
            .append(PeerMonitor.getInstance().getManagersNearby())

        _managersAround.postValue(text.toString())
    }

    /**
     * Shows the last sync time plus 3 minutes in debug mode or 10 minutes otherwise. For example,
     * a last sync at 12:00 with debug off shows 12:10. A last sync time of zero or less shows the
     * current minute.
     */
    private fun refreshNextSync() {
        val text = StringBuffer()
        var sync = ConfigCache.getLastSyncTime()
        text.setLength(0)
        text.append(ResourceStrings.getString(TheApp.Companion.getContext(), R.string.ui_Next_sync))
        text.append(": ")
        if (sync <= 0L) {
            text.append(minuteFormat.format(Date()))
        } else {
            val delta = if (ConfigCache.getDebugMode()) (3 * 60000) else (10 * 60000)
            sync += delta.toLong()
            text.append(minuteFormat.format(Date(sync)))
        }
        _nextSync.postValue(text.toString())
    }

    /**
     * Produces "<label>: <versionName>, Uptime: ...". If the package lookup fails, the version
     * name is simply left out and the uptime is still shown.
     */
    private fun refreshAppVersion() {
        val text = StringBuffer()
        val app = TheApp.Companion
        text.append(ResourceStrings.getString(app.getContext(), R.string.ui_App_version))
        text.append(": ")

        var pi: PackageInfo? = null
        try {
            pi = app.getContext().packageManager.getPackageInfo(app.getContext().packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (pi != null) {
            text.append(pi.versionName)
        }

        text.append(", Uptime: ")
        // Leading zero units are skipped, but once a larger unit is printed every smaller one
        // follows. For example, 93,784,000 ms gives "1d 2h 3m 4s", 3600 s gives "1h 0m 0s" and 59
        // s gives "59s".
        var uptime = TheApp.Companion.getUptimeMillis()
        uptime /= 1000
        val days: Long = uptime / (24 * 3600)
        if (days > 0) {
            uptime %= (24 * 3600)
            text.append(days).append("d ")
        }
        val hours: Long = uptime / 3600
        if (days > 0 || hours > 0) {
            uptime %= 3600
            text.append(hours).append("h ")
        }
        val minutes: Long = uptime / 60
        if (days > 0 || hours > 0 || minutes > 0) {
            uptime %= 60
            text.append(minutes).append("m ")
        }
        text.append(uptime).append("s")

        _appVersion.postValue(text.toString())
    }

    // Internal function to update uptime StateFlow
    private suspend fun updateCurrentTimeString(): String {
        val text = StringBuffer()
        text.setLength(0)
        text.append("Android ")
        text.append(Build.VERSION.RELEASE)
        text.append(", Uptime: ")
        var uptime: Long = SystemClock.uptimeMillis() / 1000
        val days: Long = uptime / (24 * 3600)
        if (days > 0) {
            uptime %= (24 * 3600)
            text.append(days).append("d ")
        }
        val hours: Long = uptime / 3600
        if (days > 0 || hours > 0) {
            uptime %= 3600
            text.append(hours).append("h ")
        }
        val minutes: Long = uptime / 60
        if (days > 0 || hours > 0 || minutes > 0) {
            uptime %= 60
            text.append(minutes).append("m ")
        }
        text.append(uptime).append("s")

        val uptimeString = text.toString()
        _uptimeFlow.emit(uptimeString)
        return uptimeString
    }

    fun setEnabled(value: Boolean) {
        // Uses postValue, so it can be called from any thread. The change reaches observers on the
        // next main-thread pass.
        _enabled.postValue(value)
    }
    fun setConnectionState(state: NetworkSocketClient.State) {
        _connectionState.postValue(state)
    }

    /**
     * Copies the map and assigns the copy, because StateFlow emits only when the new value is not
     * equal to the old one. Changing the current map in place would notify no collector.
     */
    fun updateDownloadProgress(campaignId: Int, progress: Int) {
        val map = _downloadProgress.value.toMutableMap()
        map[campaignId] = progress
        _downloadProgress.value = map
    }

    // Preference-backed map of active campaigns (propagate preference changes)
    private val _campaignMedia = MutableStateFlow<ConcurrentHashMap<Int, CampaignMediaPreferencesV4>>(ConcurrentHashMap())
    /**
     * Filled by registerPreferenceListener from the stored object, then replaced whenever the
     * campaign media preference key changes.
     */
    val campaignMedia: StateFlow<ConcurrentHashMap<Int, CampaignMediaPreferencesV4>> = _campaignMedia

    // SharedPreferences only keeps weak references to listeners, so the instance is held here
    // and reused for unregistering.
    private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * Loads the stored map first. A failed load or cast is logged and leaves the previous value in
     * place. Each call replaces the held listener, so every registration should be paired with
     * unregisterPreferenceListener before registering again.
     */
    fun registerPreferenceListener(context: Context) {
        // load initial
        try {
            val initial =
                PreferenceStore.getObject("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", context) as ConcurrentHashMap<Int, CampaignMediaPreferencesV4>
            _campaignMedia.value = initial
        } catch (e: Exception) {
            Timber.e(e)
        }

        val prefs = context.getSharedPreferences(PreferenceStore.primaryPrefsName, Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            onPreferencesChanged(this, context, sharedPreferences, key)
        }
        preferenceListener = listener
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Only removes the listener kept from the last registration, and it must target the same
     * preferences file for the removal to take effect.
     */
    fun unregisterPreferenceListener(context: Context) {
        val prefs = context.getSharedPreferences(PreferenceStore.primaryPrefsName, Context.MODE_PRIVATE)
        preferenceListener?.let { prefs.unregisterOnSharedPreferenceChangeListener(it) }
        preferenceListener = null
    }

    /**
     * Reacts only to the campaign media key. The stored string is deserialized, turned back into
     * text and parsed by Gson as a Map<Int, CampaignMediaPreferencesV4>. If parsing fails, it
     * falls back to the stored object. Null data leaves the map unchanged, and model is always
     * this view model.
     */
    private fun onPreferencesChanged(
        model: MainViewModel,
        context: Context,
        preferences: SharedPreferences?,
        key: String?,
    ) {
        if ("CAMPAIGNMEDIA_V4_PREFERENCES_DATA" == key) {
            val data = PreferenceCodec.deserialize(preferences?.getString("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", null))
            Timber.tag("preferences").d("SharedPreferences changed: $data")
            if (data != null) {
                try {
                    val type = object : TypeToken<Map<Int, CampaignMediaPreferencesV4>>() {}.type
                    val map = Gson().fromJson<Map<Int, CampaignMediaPreferencesV4>>(data.toString(), type)
                    model._campaignMedia.value = ConcurrentHashMap(map)
                } catch (e: Exception) {
                    Timber.tag("preferences").e(e, "Failed to parse campaign media JSON")
                    // Fall back to the stored object
                    try {
                        val stored =
                            PreferenceStore.getObject("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", context) as ConcurrentHashMap<Int, CampaignMediaPreferencesV4>
                        model._campaignMedia.value = stored
                    } catch (e1: Exception) {
                        Timber.e(e1)
                    }
                }
            }
        }
    }

    /**
     * Runs on viewModelScope, so both callbacks are called on the main thread. Exactly one of
     * onSuccess or onError is called for each completed request, and enabled is false for the
     * whole request.
     */
    fun swapDeviceScheduler(
        rawEnrollmentCode: String,
        dvID: Int,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Normalize the enrolment code; fall back to the raw input
        val enrollmentCode = ConfigCache.normalizeEnrollmentCode(rawEnrollmentCode) ?: rawEnrollmentCode
        viewModelScope.launch {
            // Starts without a URL so that failures before the URL is built still report the code
            // and display ID. It is rewritten once the URL is known.
            var debugString = "POST: (url not built)\nENROLMENTCODE: $enrollmentCode\nDISPLAYID: $dvID"
            try {
                // 1) mark the request as in progress
                _enabled.value = false

                // 2) Build URL from the configured host or the environment's base URL
                val dynamicUrl = ConfigCache.getServerHost()
                // The configured host is joined to the path with no separator. For example, host
                // "h/" gives "<scheme>://h/enrollment-swap-external". With no host set, the
                // environment's base URL is used.
                val url = if (!dynamicUrl.isNullOrEmpty()) {
                    "${ConstantsSecure.getAPISCHEME()}://${dynamicUrl}enrollment-swap-external"
                } else {
                    val env: EnviromentApp = CampaignManager.getInstance().getEnvironment(TheApp.Companion.getContext())
                    ConstantsSecure.getBaseUrl(env) + "enrollment-swap-external"
                }
                debugString = "POST: $url\nENROLMENTCODE: $enrollmentCode\nDISPLAYID: $dvID"
                Timber.tag("networking").d("This is the URL -> $url")

                // 3) Prepare request body
                val body = SwapDeviceSchedulerRequest(
                    enrollmentCode,
                    dvID.toString()
                )

                // 4) Execute request
                val resp: ReplaceDeviceResponse = ApiClient.getService().swapDeviceScheduler(url, body)

                // 5) Handle success flag
                if (resp.success) {
                    Timber.tag("EnrollDeviceViewModel").d("Push to sync sent")
                    // A missing server message is replaced by "Success".
                    onSuccess(resp.message ?: "Success")
                } else {
                    Timber.tag("networking").i("swapDeviceScheduler: server returned success=false")
                    onError("success=false, message=${resp.message}\n\n$debugString")
                }
            } catch (e: Exception) {
                Timber.tag("networking").e(e)
                // For HTTP errors, the status code and at most the first 300 characters of the
                // error body are reported. A failure while reading the body is ignored. Any other
                // exception is reported as its class name and message.
                val reason = when (e) {
                    is HttpException -> {
                        // Try to include small snippet of error body if available
                        val code = e.code()
                        var bodyMsg: String? = null
                        try {
                            val err = e.response()?.errorBody()
                            if (err != null) {
                                bodyMsg = err.string().take(300)
                            }
                        } catch (_: Exception) { }
                        "HTTP $code ${bodyMsg ?: ""}"
                    }
                    else -> e.javaClass.simpleName + ": " + e.message
                }
                onError("$reason\n\n$debugString")
            } finally {
                // Runs on success, failure and exception alike, so the enabled flag always returns
                // to true.
                _enabled.value = true
            }
        }
    }

    /**
     * count is the number of media entries that need a download, and processed is the number of
     * campaigns whose media still needs one and is not failed, downloaded or ready. The result is
     * "processed of count (ids)". For example, 4 needed with media 7 still pending gives "1 of 4
     * (7)" and posts 100 - 100/4 = 75. An empty result means nothing is pending.
     */
    private fun downloadSummary(): String {
        val builder = StringBuilder()
        val manager4 = CampaignManager.getInstance()
        val context = TheApp.Companion.getContext()
        val campaignPrefsMap = manager4.getCampaigns(context) as Map<Int, CampaignPreferencesV4>
        val campaignMediaMap = CampaignManager.getInstance().getMediaCampaigns(context) as Map<Int, CampaignMediaPreferencesV4>
        val mappedCamps = campaignMediaMap.filter { it.value.isNeededDownload() } // only enabled campaigns are counted
        val count = mappedCamps.size
        var processed = 0
        for ((_, campaignPrefs) in campaignPrefsMap) {
            val campaignMedia = campaignMediaMap[campaignPrefs.getID()]
            if (campaignMedia != null) {
                if (!campaignMedia.isFailed() && !campaignMedia.isDownloaded() && !campaignMedia.isReady()) {
                    if (campaignMedia.isNeededDownload()) {
                        processed++
                        if (builder.isNotEmpty()) builder.append(", ")
                        builder.append(campaignMedia.getID())
                    }
                }
            }
        }
        if (builder.isEmpty()) return ""
        // Inserting at index 0 in reverse order puts "processed of count (" before the ID list,
        // then ")" closes it.
        builder.insert(0, " (").insert(0, count).insert(0, " of ").insert(0, processed).append(")")
        // store progress as percent
        try {
            if (count == processed) {
                // When every needed download is still pending, 1 is posted instead of 0, as long
                // as the count is positive.
                _placeholder.postValue(if (count > 0) 1 else 0)
            } else {
                val percent = 100 - (processed * 100) / count
                _placeholder.postValue(percent)
            }
        } catch (e: Exception) {
            _placeholder.postValue(0)
        }
        return builder.toString()
    }

    /**
     * A superscript asterisk marks the active manager. For example, with the first manager active
     * the text is "A<sup>*</sup>/B/mode", and otherwise "A/B<sup>*</sup>/mode".
     */
    private fun managerConfigText(): String {
        val text = StringBuffer()
        val allowed = ResourceStrings.getString(TheApp.Companion.getContext(), R.string.Manager_config_man)
        text.append(allowed).append(": ")
            .apply {
                if (ConfigCache.isFirstManagerActive()) {
                    append(ConfigCache.getFirstManager())
                    append("<sup>*</sup>").append("/")
                    append(ConfigCache.getSecondManager())
                } else {
                    append(ConfigCache.getFirstManager()).append("/")
                    append(ConfigCache.getSecondManager())
                    append("<sup>*</sup>")
                }
                append("/").append(ConfigCache.getManagerMode())
            }
        return text.toString()
    }

    private fun connectionStatusTextFor(state: NetworkSocketClient.State?): String {
        // Any state not listed, including null, falls back to the disconnected text.
        val resource = when (state) {
            NetworkSocketClient.State.CONNECTED -> R.string.websocket_status_connected
            NetworkSocketClient.State.CONNECTING -> R.string.websocket_status_connecting
            NetworkSocketClient.State.RECONNECTING -> R.string.websocket_status_reconnecting
            else ->  R.string.websocket_status_disconnected
        }
        return TheApp.Companion.getContext().getString(resource)
    }

    private fun connectionColorRes(state: NetworkSocketClient.State): Int {
        // Only CONNECTED gets the success colour. Every other state uses the error colour.
        return if (state == NetworkSocketClient.State.CONNECTED) StatusColors.getSuccessColor() else StatusColors.getErrorColor()
    }

}
