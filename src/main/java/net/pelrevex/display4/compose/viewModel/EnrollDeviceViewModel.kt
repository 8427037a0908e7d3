/*
 * Runs a device-enrollment screen. fetchPlanogram sends the entered code and caches the returned
 * locations. selectDevice finds where the scanned device already sits in that data. enroll writes
 * the scanned identity into the chosen display or remote DS slot and posts the whole location
 * back. Compose mutableStateOf fields hold the current choices and inputs, while loading,
 * enrolResponse and events are flows the UI collects. The expected order is updateEnrollmentCode
 * and fetchPlanogram, then updateScid, selectDevice and the selection setters, then enroll.
 * Failures are caught and surface only through message.
 */
package net.pelrevex.display4.compose.viewModel

import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.device.DeviceConfig
import config.ConfigCache
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.pelrevex.display4.R
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.io.DataExtrasPush
import net.pelrevex.display4.io.RequestCodeEnrol
import net.pelrevex.display4.io.RequestSendPushToDevice
import net.pelrevex.display4.io.RequestUpdateEnrollment
import net.pelrevex.display4.io.ResponseCodeEnrol
import net.pelrevex.display4.io.TypeDisplay
import net.pelrevex.display4.io.model.DISPLAY
import net.pelrevex.display4.io.model.FIXTURE
import net.pelrevex.display4.io.model.LOCATION
import net.pelrevex.display4.io.model.REMOTEDS
import net.pelrevex.display4.services.SettingsLoaderService
import network.ApiClient
import timber.log.Timber

class EnrollDeviceViewModel : ViewModel() {

    private val scidState = mutableStateOf<String?>(null)
    private val tagState = mutableStateOf<String?>(null)
    private val enrollmentCodeState = mutableStateOf("")
    private val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingState
    private val messageState = mutableStateOf<String?>(null)
    private val dialogVisibleState = mutableStateOf(false)
    /**
     * Emits only after a successful enroll, carrying a route string of the form
     * "enrolled_completed/" plus the URI-encoded success text.
     */
    private val eventChannel = MutableSharedFlow<String>()
    val events: SharedFlow<String> = eventChannel

    // Estado del Enroll response
    private val enrolResponseState = MutableStateFlow<ResponseCodeEnrol?>(null)
    /**
     * Holds the last successful codeEnrol response. selectDevice searches it, and enroll edits its
     * nested objects in place when the device moves to another slot.
     */
    val enrolResponse: StateFlow<ResponseCodeEnrol?> = enrolResponseState


    private val displayType: TypeDisplay?
        get() = displayTypeState.value

    val displayData: DISPLAY?
        get() = displayState.value

    val fixture: FIXTURE?
        get() = fixtureState.value

    val location: LOCATION?
        get() = locationState.value

    val remoteDs: REMOTEDS?
        get() = remoteDsState.value

    /**
     * Set by showConfirmation. It runs on confirmDialog, and also on dismissMessage.
     */
    private var pendingAction: (() -> Unit)? = null

    // Estados
    val scid: String?
        get() = scidState.value

    val isDialogVisible: Boolean
        get() = dialogVisibleState.value

    val type: TypeDisplay?
        get() = displayType

    val tag: String?
        get() = tagState.value

    val enrollmentCode: String
        get() = enrollmentCodeState.value

    val message: String?
        get() = messageState.value

    // Selection Values
    private val displayTypeState = mutableStateOf<TypeDisplay?>(null)
    private val locationState     = mutableStateOf<LOCATION?>(null)
    private val fixtureState      = mutableStateOf<FIXTURE?>(null)
    private val remoteDsState     = mutableStateOf<REMOTEDS?>(null)
    private val displayState      = mutableStateOf<DISPLAY?>(null)


    // Selection Values
    private var selectedLocation: LOCATION? = null
    /**
     * These fields are written only by selectDevice and record where the scanned mac was already
     * found. They are kept apart from the user-chosen state above, so enroll can tell whether the
     * target slot differs from the old one.
     */
    private var selectedFixture: FIXTURE? = null
    private var selectedDisplay: DISPLAY? = null
    private var selectedTag: String? = null

    private var selectedRemoteDs: REMOTEDS? = null

    /**
     * Two-phase. With confirm false it only checks the selection and either re-enters itself with
     * confirm true or asks the user first. With confirm true it copies the scanned identity into
     * the target slot and sends updateEnrollment.
     */
    fun enroll(confirm: Boolean, onSuccess: () -> Unit) {
        // The scid is split on "|". For "a|b|c|d" this gives mac "b", model "c" and manufacturer
        // "d". Missing segments become null through getOrNull.
        val parts = scid?.split("|")
        val displayManufacturer = parts?.getOrNull(3)
        val mac = parts?.getOrNull(1)
        val model = parts?.getOrNull(2)
        if (!confirm){
            if (type  == TypeDisplay.DISPLAY){
                // The display path needs both a fixture and a display chosen, otherwise it shows a
                // retry error. The remote DS path below just returns when nothing is chosen, and
                // any other type does nothing.
                if (fixture==null || displayData==null){
                    setMessageState(TheApp.getInstance().getString(R.string.error_try_again))
                    return
                }
                // No prompt when the slot's mac is the literal "000000000000" or already equals
                // the scanned mac. Otherwise the warning names the slot's current manufacturer,
                // tag (falling back to model) and mac.
                if (displayData?.mac == "000000000000" || displayData?.mac == mac){
                    enroll(confirm = true, onSuccess)
                } else {
                    showConfirmation(String.format(TheApp.getInstance().getString(R.string.enrolment_warning_text2), displayData?.manufacturer ?: "", displayData?.tag ?: displayData?.model ?: "${displayData?.model}, ${displayData?.tag}", displayData?.mac)) {
                        enroll(confirm = true, onSuccess)
                    }
                }
            } else if (type  == TypeDisplay.REMOTE_DS) {
                // Mirrors the display branch for remote DS slots, using the same warning text.
                if (remoteDs==null) {
                    return
                }
                if (remoteDs?.mac == "000000000000" || remoteDs?.mac == mac){
                    enroll(confirm = true, onSuccess)
                } else {
                    showConfirmation(String.format(TheApp.getInstance().getString(R.string.enrolment_warning_text2), remoteDs?.manufacturer ?: "", remoteDs?.tag ?: remoteDs?.model ?: "${remoteDs?.model}, ${remoteDs?.tag}", remoteDs?.mac)) {
                        enroll(confirm = true, onSuccess)
                    }
                }
            }
            return
        }

        // Settings.Global.getInt without a default throws when the setting is missing, so any
        // failure reports a boot count of 0.
        val bootCount: Int = try {
            Settings.Global.getInt(TheApp.getInstance().contentResolver, Settings.Global.BOOT_COUNT)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }

        // Bumps the version from ver. For example, ver 4 gives vercurr "5". The location!!
        // assertions here and below assume a location was selected before confirming.
        location!!.vercurr = "${location?.ver?.toInt()?.plus(1)}"
        // Overwrites the chosen slot with the parsed mac, model, manufacturer and the typed tag,
        // which is empty when none was entered.
        if (type == TypeDisplay.REMOTE_DS){
            remoteDs!!.mac = mac
            remoteDs!!.model = model
            remoteDs!!.tag = tag ?: ""
            remoteDs!!.manufacturer = displayManufacturer
            // When selectDevice found the device in a different remote DS, that old entry inside
            // the cached response's matching location is blanked. The edit reaches the request
            // only when location is that same cached object, as it is when set by fetchPlanogram
            // or selectDevice.
            if (selectedRemoteDs!=null && selectedRemoteDs?.id != remoteDs!!.id){
                //Recorrer todos los remoteds y ponerle mac 00000 al selectedRemoteDs
                enrolResponseState.value?.let {
                    val location = it.location?.find { location -> location.id == this.location?.id }

                    location?.remoteds?.forEach { remoteds ->
                        if(remoteds.id == selectedRemoteDs!!.id){
                            remoteds.tag = ""
                            remoteds.model = ""
                            remoteds.mac = "000000000000"
                            remoteds.manufacturer = ""
                        }
                    }
                }
            }

        } else if (type == TypeDisplay.DISPLAY) {
            displayData!!.mac = mac
            displayData!!.model = model
            displayData!!.tag = tag ?: ""
            displayData!!.manufacturer = displayManufacturer
            // The display path also forces type to "1", which the remote DS path does not touch.
            displayData!!.type = "1"
            // This is the display counterpart of the remote DS clearing. The old entry is looked
            // up by fixture id and display id inside the cached location with the current
            // location's id.
            if (selectedDisplay!=null && selectedFixture!= null && displayData!!.id != selectedDisplay?.id){
               enrolResponseState.value?.let {
                   val location = it.location?.find { location -> location.id == this.location?.id }
                    val fixture = location?.fixture?.find { fixture -> fixture.id == selectedFixture!!.id }
                   fixture?.display?.forEach { display ->
                       if(display.id == selectedDisplay!!.id){
                           display.tag = ""
                           display.model = ""
                           display.mac = "000000000000"
                           display.manufacturer = ""
                       }
                   }
               }
            }
        }

        // The code is sent normalized when ConfigCache can normalize it, otherwise as typed. Only
        // the one current location is sent, with its edited slots.
        val requestUpdateEnrollment = RequestUpdateEnrollment(
            da = ConfigCache.normalizeEnrollmentCode(enrollmentCode) ?: enrollmentCode,
            debug = DeviceConfig.getDebugMode(),
            charging = false,
            bootCount = bootCount,
            status = SettingsLoaderService.getStatusCode(),
            location = arrayListOf(location!!)
        )

        // loading stays true for the whole request and is reset in finally, whatever the outcome.
        viewModelScope.launch {
            try {
                loadingState.value = true

                val response = ApiClient.getService().updateEnrollment(requestUpdateEnrollment)
                if (response.success == true) {
                    // Enrolment successful
                    mac?.let { sendPushToSync(it, displayManufacturer ?: "", model ?: "") }
                    // Both branches fill the same format with manufacturer, model (plus tag when
                    // present), mac and the location name and code. Fixture name and code follow,
                    // left empty for a remote DS, then the slot's name and code.
                    val more = if (type == TypeDisplay.DISPLAY) {
                        String.format(TheApp.getInstance().getString(R.string.enrolment_success_remote), displayManufacturer, if (!tag.isNullOrEmpty()) "$model, $tag" else model, mac, location!!.name, location!!.code, fixture?.name, fixture?.code, displayData?.name, displayData?.code)
                    } else {
                        String.format(TheApp.getInstance().getString(R.string.enrolment_success_remote), displayManufacturer, if (!tag.isNullOrEmpty()) "$model, $tag" else model, mac, location!!.name, location!!.code, "", "", remoteDs?.name, remoteDs?.code)
                    }
                    viewModelScope.launch {
                        // Uri.encode escapes "/" and other reserved characters, so the message
                        // stays one segment after the prefix.
                        eventChannel.emit("enrolled_completed/${Uri.encode(more)}")
                    }
                } else {
                    setMessageState(TheApp.getInstance().getString(R.string.error_at_enroll))
                }
            } catch (e: Exception) {
                Timber.tag("EnrollDeviceViewModel").e(e)
                setMessageState(TheApp.getInstance().getString(R.string.error_at_enroll))
            } finally {
                loadingState.value = false
            }
        }

    }


    /**
     * Walks every location (and every fixture for displays) in the cached response, matching the
     * given scid against each entry's mac case-insensitively. Every match overwrites the selected*
     * fields and calls onFound, so with duplicates the last match wins.
     */
    fun selectDevice( type: TypeDisplay, scid: String?, onFound: () -> Unit = {}) {
        setDisplayTypeState(type)
        if (this.type == TypeDisplay.DISPLAY) {
            enrolResponseState.value?.location?.forEach { location ->
                location.fixture?.forEach { fixture ->
                    fixture.display?.forEach { display ->
                        if (display.mac.equals(scid, ignoreCase = true)) {
                            selectedFixture = fixture
                            selectedLocation = location
                            selectedDisplay = display
                            selectedTag = display.tag?: ""
                            // Visible state is filled only where still null, so choices the user
                            // already made are kept.
                            if (this.fixture == null) {
                                setFixture(fixture)
                            }
                            if (this.location == null) {
                                setLocation(location)
                            }
                            if (this.displayData == null) {
                                setDisplayData(display)
                            }
                            if (tag == null) {
                                setTagState(display.tag ?: "")
                            }
                            onFound()
                        }
                    }
                }
            }
        }
        else if (type == TypeDisplay.REMOTE_DS) {
            // This is the same search over each location's remoteds list. No fixture is involved
            // here.
            enrolResponseState.value?.location?.forEach { location ->
                location.remoteds?.forEach { remoteds ->
                    if (remoteds.mac.equals(scid, ignoreCase = true)) {
                        selectedRemoteDs = remoteds
                        selectedLocation = location
                        selectedTag = remoteds.tag ?: ""
                        if (remoteDs == null) {
                            setRemoteDs(remoteds)
                        }
                        if (this.location == null) {
                            setLocation(location)
                        }
                        if (tag == null) {
                            setTagState(remoteds.tag ?: "")
                        }
                        onFound()
                    }
                }
            }
        }
    }
    /**
     * The scid parameter becomes the push target. from is this device's own scid from
     * DeviceConfig.
     */
    fun sendPushToSync(scid: String, manufacturer: String, model: String) {
        viewModelScope.launch {
            try {
                loadingState.value = true

                // Pattern with a numeric zone offset, such as +0000, in the default locale.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
                val dataExtrasPush = DataExtrasPush().apply {
                    action = "ENROLL_REMOTE"
                    from = DeviceConfig.getScid()
                    timestamp = sdf.format(Date(System.currentTimeMillis()))
                    extras = "This is the string to extras"
                }
                val requestSendPushToDevice = RequestSendPushToDevice(
                    to = scid,
                    priority = "high",
                    data = dataExtrasPush
                )
                val responseSendPushToDevice = ApiClient.getService().sendPushToDevice(requestSendPushToDevice)

                // Only success is logged. A non-success status passes silently, and exceptions are
                // logged without touching message.
                if (responseSendPushToDevice.status.equals("success", ignoreCase = true)) {
                    Timber.tag("EnrollDeviceViewModel").d("Push to sync sent")
                }

            } catch (e: Exception) {
                Timber.tag("EnrollDeviceViewModel").e(e)
            }
        }
    }
    // Selection Values Setters
    fun setDisplayData(value: DISPLAY?) {
        displayState.value = value
    }
    fun setFixture(value: FIXTURE?) {
        fixtureState.value = value
    }
    fun setLocation(value: LOCATION?) {
        locationState.value = value
    }
    fun setRemoteDs(value: REMOTEDS?) {
        remoteDsState.value = value
    }

    // Setters
    fun updateScid(scid: String) { setScidState(scid) }
    private fun setTagState(name: String?) {
        tagState.value = name
    }

    fun updateTag(newValue: String) {
        setTagState(newValue)
    }

    private fun setEnrollmentCodeState(newCode: String) {
        enrollmentCodeState.value = newCode
    }

    fun updateEnrollmentCode(newValue: String) {
        setEnrollmentCodeState(newValue)
    }

    private fun setMessageState(msg: String?) {
        messageState.value = msg
    }

    /**
     * Clears only the message, then runs any stored action. The dialog flag and pendingAction are
     * left as they are.
     */
    fun dismissMessage() {
        setMessageState(null)
        pendingAction?.invoke()
    }

    private fun setScidState(name: String?) { scidState.value = name }

    private fun setDialogVisibleState(visible: Boolean) { dialogVisibleState.value = visible }

    private fun setDisplayTypeState(type: TypeDisplay?) { displayTypeState.value = type }

    /**
     * The title doubles as the message text. The action waits until confirmDialog or
     * dismissMessage runs it, or cancelDialog drops it.
     */
    fun showConfirmation(
        title: String,
        action: () -> Unit
    ) {
        setMessageState(title)
        pendingAction = action
        setDialogVisibleState(true)
    }

    fun cancelDialog() {
        setDialogVisibleState(false)
        setMessageState(null)
        pendingAction = null
    }

    /**
     * Hides the dialog before running the action, then forgets it, so the action runs once per
     * confirmation.
     */
    fun confirmDialog() {
        setDialogVisibleState(false)
        setMessageState(null)
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * These lists are derived on each read from the current fixture or location. They are empty
     * until one is chosen.
     */
    val displayList: List<DISPLAY>
        get() = fixture?.display ?: emptyList()

    val remoteDsList: List<REMOTEDS>
        get() = location?.remoteds ?: emptyList()

    val fixtureList: List<FIXTURE>
        get() = location?.fixture ?: emptyList()

    /**
     * An empty code is rejected locally without a network call. Otherwise the code and this
     * device's Build manufacturer and model are sent to codeEnrol.
     */
    fun fetchPlanogram() {
        if (enrollmentCode.isEmpty()) {
            setMessageState("Please fill the enrollment code")
            return
        }
        viewModelScope.launch {
            try {
                loadingState.value = true
                val requestCodeEnrol = RequestCodeEnrol(
                    da = ConfigCache.normalizeEnrollmentCode(enrollmentCode) ?: enrollmentCode,
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL
                )
                val responseCodeEnrol = ApiClient.getService().codeEnrol(requestCodeEnrol)
                if (responseCodeEnrol.success == true) {
                    // Stored only on success, so a failed lookup keeps any earlier response.
                    enrolResponseState.value = responseCodeEnrol
                    // Si hay un solo location, seleccionarlo automáticamente
                    if (responseCodeEnrol.location?.size == 1) {
                        // With exactly one location it is preselected. With zero or several,
                        // location stays as it was.
                        setLocation(responseCodeEnrol.location[0])
                    }
                } else {
                    setMessageState(TheApp.getInstance().getString(R.string.no_enroll_code_found))
                }
            } catch (e: UnknownHostException){
                Timber.tag("EnrollDeviceViewModel").e(e)
                setMessageState(TheApp.getInstance().getString(R.string.no_enroll_code_error_network))
            }catch (e: Exception) {
                Timber.tag("EnrollDeviceViewModel").e(e)
                setMessageState(TheApp.getInstance().getString(R.string.no_enroll_code_error))
            } finally {
                loadingState.value = false
            }
        }
    }


}
