package config

import android.os.Build
import app.device.DeviceConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Read-only view of the device settings that the main screen shows, taken from DeviceConfig and
 * the build.
 */
object ConfigCache {

    /** A device counts as assigned once its location, fixture and position are all set. */
    @JvmStatic
    fun isAssigned(): Boolean = DeviceConfig.isLocationConfigured()

    @JvmStatic
    fun getLocationName(): String = DeviceConfig.getLocationName() ?: ""

    @JvmStatic
    fun getLocationCode(): String? = DeviceConfig.getLocationCode()

    @JvmStatic
    fun getOs(): String = "Android"

    @JvmStatic
    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun getBuild(): String = Build.DISPLAY ?: ""

    @JvmStatic
    fun getBuildTimestamp(): String =
        if (Build.TIME > 0L) SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(Build.TIME)) else ""

    /** The fixture the device is assigned to. */
    @JvmStatic
    fun getSubType(): String = DeviceConfig.getFixtureName() ?: ""

    @JvmStatic
    fun getDebugMode(): Boolean = DeviceConfig.getDebugMode()

    @JvmStatic
    fun getScid(): String? = DeviceConfig.getScid()

    @JvmStatic
    fun getPositionSKU(): String = DeviceConfig.getPositionSku() ?: ""

    /** Time of the last call to the backend, 0 when none is recorded. */
    @JvmStatic
    fun getLastSyncTime(): Long = DeviceConfig.getTimeBackendCall()

    @JvmStatic
    fun normalizeEnrollmentCode(code: String?): String? = DeviceConfig.stripAfterSlash(code)?.trim()

    /** The sync API host sent by the backend; it carries its own trailing slash. */
    @JvmStatic
    fun getServerHost(): String? = DeviceConfig.getSyncApiSrv()

    /** The first (special) manager config is in use while a special LAN device is around. */
    @JvmStatic
    fun isFirstManagerActive(): Boolean = DeviceConfig.getConfigManMode()

    @JvmStatic
    fun getFirstManager(): String = DeviceConfig.getConfigVerD().toString()

    @JvmStatic
    fun getSecondManager(): String = DeviceConfig.getConfigVerDn().toString()

    @JvmStatic
    fun getManagerMode(): String =
        (if (DeviceConfig.getConfigManMode()) DeviceConfig.getConfigVerC() else DeviceConfig.getConfigVerCn()).toString()
}
