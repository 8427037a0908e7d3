/*
 * Locates campaign media on local storage and reads device facts such as network address,
 * brightness limits, provisioning status and platform features. Every helper sits in the companion
 * object and keeps no state of its own, so calls can come in any order. The storage helpers
 * (getCampaignDir, getFilesRoot, getSptDir) choose external app storage when it is mounted and
 * internal storage otherwise. The find* helpers take a campaign directory from them and probe
 * fixed relative paths in priority order, returning the first existing file or null.
 */
package app.network

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import app.campaign.MediaItem
import app.device.DeviceConfig
import net.pelrevex.display4.R
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.data.CampaignPreferencesV4
import net.pelrevex.display4.services.SensorService
import net.pelrevex.display4.services.SettingsLoaderService
import androidx.core.content.ContextCompat
import timber.log.Timber
import util.HexUtils
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Device, storage and campaign file helpers.
 */
abstract class DeviceFacade {

    companion object {
        /**
         * Returns true only when the package manager resolves the name; a null name gives false
         * without a lookup, and an unknown package is logged and also gives false.
         */
        @JvmStatic
        fun isPackageInstalled(packageName: String?): Boolean {
            var found = false
            if (packageName != null) {
                try {
                    val pm = TheApp.getInstance().packageManager
                    pm.getPackageInfo(packageName, 0)
                    found = true
                } catch (e: PackageManager.NameNotFoundException) {
                    Timber.e(e)
                }
            }
            return found
        }

        /**
         * Buffers the entire stream in memory in 1 KB reads and returns a fresh stream over the
         * bytes, so the copy can be read again independently of the source. The source stream is
         * not closed here. Any read failure prints a stack trace and yields null.
         */
        @JvmStatic
        fun copyStream(inputStream: InputStream): InputStream? {
            try {
                val bos = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var len: Int
                while (inputStream.read(buffer).also { len = it } != -1) {
                    bos.write(buffer, 0, len)
                }
                bos.flush()
                return ByteArrayInputStream(bos.toByteArray())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Scans the map values linearly and returns the first whose getID() equals id, or null.
         * Every value is cast to CampaignPreferencesV4, so any other value type throws
         * ClassCastException. If two entries share an id, which one wins depends on the map's
         * iteration order.
         */
        @JvmStatic
        fun findCampaign(id: Int, campaigns: ConcurrentHashMap<Any?, Any?>): CampaignPreferencesV4? {
            for (e in campaigns.values) {
                val a = e as CampaignPreferencesV4
                if (a.getID() == id) {
                    return a
                }
            }
            return null
        }

        @JvmStatic
        fun findImageFile(path: File, event: String, orientation: String): File? {
            Timber.tag("campaign").d(
                "Player looking for image path -> %s",
                path.toString() + " : event " + event + " : orientation " + orientation
            )

            // The four screen events in the first branch are looked up under assets/, every other
            // event under picture/. In both branches PNG is tried before JPG; for example event
            // "idle" with orientation "x" probes picture/sc-idle-x.png, then
            // picture/sc-idle-x.jpg, then returns null.
            when (event) {
                "alarmscr", "smartpowerscr", "appguardscr", "vision" -> {
                    val fileNamePNG1 = String.format("assets/sc-%s-%s.png", event, orientation)
                    val tentative1 = File(path, fileNamePNG1)
                    return if (tentative1.isFile && tentative1.exists()) {
                        tentative1
                    } else {
                        val fileNameJPG1 = String.format("assets/sc-%s-%s.jpg", event, orientation)
                        val tentative1alt = File(path, fileNameJPG1)

                        if (tentative1alt.isFile && tentative1alt.exists()) {
                            tentative1alt
                        } else {
                            null
                        }
                    }
                }

                else -> {
                    val fileNamePNG = String.format("picture/sc-%s-%s.png", event, orientation)
                    val tentative = File(path, fileNamePNG)
                    return if (tentative.isFile && tentative.exists()) {
                        tentative
                    } else {
                        val fileNameJPG = String.format("picture/sc-%s-%s.jpg", event, orientation)
                        val tentative2 = File(path, fileNameJPG)
                        if (tentative2.isFile && tentative2.exists()) {
                            return tentative2
                        }
                        return null
                    }
                }
            }
        }

        /**
         * Returns the files in assetDir/web whose names start with sc-overlay- and end in .html or
         * .htm. It returns null when the directory is missing, cannot be listed or has no match,
         * so callers never get an empty array.
         */
        @JvmStatic
        fun findWebFolders(assetDir: File?): Array<File>? {
            val overlayDir = File(assetDir, "web")
            if (overlayDir.exists() && overlayDir.isDirectory) {
                val files = overlayDir.listFiles { _, name ->
                    name.startsWith("sc-overlay-") && (name.endsWith(".html") || name.endsWith(".htm"))
                }
                return if (files != null && files.isNotEmpty()) files else null
            }
            return null
        }

        @JvmStatic
        fun getCampaignDir(context: Context, campaignId: Int): File {
            // External app storage is preferred when mounted; the !! below throws if
            // getExternalFilesDir still returns null.
            val mediaRoot = if ((Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())) {
                context.getExternalFilesDir(null)
            } else {
                context.getFilesDir()
            }
            val campaignsRoot = mediaRoot!!.getAbsolutePath()
            val lockedKey = DeviceConfig.getLocationKey()
            // Locale.US keeps the id in ASCII digits; campaign 42 becomes <root>/<location
            // key>/42. The directory is not created here.
            val basePath = String.format(Locale.US, "%s/%s/%d", campaignsRoot, lockedKey, campaignId)
            return File(basePath)
        }

        @JvmStatic
        fun findVideoFile(path: File, event: String, orientation: String): File? {
            Timber.tag("campaign").d(
                "Player looking for video path -> %s",
                path.toString() + " : event " + event + " : orientation " + orientation
            )
            // The alarm video path is returned without checking that the file exists, unlike every
            // other event, whose video/ file must exist to be returned.
            if ("alarmscr" == event) {
                val alarmVideo = String.format("assets/sc-%s-%s.mp4", event, orientation)
                return File(path, alarmVideo)
            } else {
                val tenativeMP4 = String.format("video/sc-%s-%s.mp4", event, orientation)
                val tentative = File(path, tenativeMP4)
                if (tentative.isFile && tentative.exists()) {
                    return tentative
                }
            }
            return null
        }

        @JvmStatic
        fun findWebIndex(path: File, event: String): File? {
            // Look for web index file
            Timber.tag("campaign").d(
                "Player looking for web path -> %s",
                path.toString() + " : event " + event
            )
            // Probes web/sc-<event>-index.html, then .htm. Only for the idle event does it go on
            // to the generic web/index.html and then web/index.htm. The first existing regular
            // file wins; otherwise the result is null.
            val webIndexHTML = String.format("web/sc-%s-index.html", event)
            var tentative = File(path, webIndexHTML)
            if (tentative.isFile && tentative.exists()) {
                return tentative
            } else {
                val webIndexHTM = String.format("web/sc-%s-index.htm", event)
                tentative = File(path, webIndexHTM)
                if (tentative.isFile && tentative.exists()) {
                    return tentative
                } else if ("idle" == event) {
                    val webIndexHTML2 = "web/index.html"
                    tentative = File(path, webIndexHTML2)
                    if (tentative.isFile && tentative.exists()) {
                        return tentative
                    } else {
                        val webIndexHTM2 = "web/index.htm"
                        tentative = File(path, webIndexHTM2)
                        if (tentative.isFile && tentative.exists()) {
                            return tentative
                        }
                    }
                }
            }

            return null
        }

        @JvmStatic
        fun findPlaylistFile(pathCampaign: File, item: MediaItem, useOrderMode: Boolean? = false): File? {
            val dirWeb = File(pathCampaign, "web")
            val dirPlaylist = File(dirWeb, "playlist")
            // The extension depends on item type: pic maps to .png and video to .mp4. Web maps to
            // .zip only when useOrderMode is exactly false, so both true and an explicit null add
            // no extension.
            val ext = when (item.getType()) {
                "pic" -> ".png"
                "video" -> ".mp4"
                "web" -> {
                    if (useOrderMode == false) ".zip" else ""
                }

                else -> ""
            }
            val fileName = if (ext.length > 0) {
                // The match ignores case, so "Banner.PNG" is kept as is while "banner" becomes
                // "banner.png".
                if (!item.getFilename().lowercase(Locale.ROOT).endsWith(ext)) {
                    item.getFilename() + ext
                } else {
                    item.getFilename()
                }
            } else {
                item.getFilename()
            }

            Timber.tag("pcampaign").d(
                "Player looking for web path playlist (%s) -> (%s) %s : file %s",
                item.getType(),
                item.getIndex(),
                dirPlaylist,
                fileName
            )
            val tentative = File(dirPlaylist, fileName)
            // Only exists() is checked here, so a directory with the expected name is also
            // returned; web items with no extension rely on this.
            return if (tentative.exists()) {
                tentative
            } else {
                null
            }
        }

        /**
         * Sums sizes recursively in kilobytes. Each file is divided by 1024 on its own before
         * adding, so a 1500-byte file counts as 1 and three 500-byte files count as 0. A null or
         * missing path gives 0, and an unreadable directory contributes 0.
         */
        fun getDirSize(dir: File?): Long {
            if (dir == null || !dir.exists()) {
                return 0
            }

            if (dir.isFile) {
                return dir.length() / 1024
            }

            var size: Long = 0
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    size += getDirSize(file)
                }
            }
            return size
        }

        fun getWifiIp(): String {
            val wifiManager =
                TheApp.getInstance().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            var value = ""
            if (wifiInfo != null) {
                // The address int is read low byte first; 0x0100A8C0 formats as 192.168.0.1.
                val n = wifiInfo.ipAddress
                value = String.format(
                    "%d.%d.%d.%d",
                    n and 0xff,
                    n shr 8 and 0xff,
                    n shr 16 and 0xff,
                    n shr 24 and 0xff
                )
            }
            // The value is empty only when there is no connection info, so that case reports
            // 0.0.0.0.
            if (value.length == 0) {
                value = "0.0.0.0"
            }
            return value
        }

        /**
         * Gives the same storage root that getCampaignDir builds on, without the location key and
         * campaign id.
         */
        @JvmStatic
        fun getFilesRoot(context: Context): File {
            val mediaRoot =
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                    context.getExternalFilesDir(null)
                } else {
                    context.getFilesDir()
                }
            val campaignsRoot = mediaRoot!!.getAbsolutePath()
            return File(campaignsRoot)
        }

        @JvmStatic
        fun getMaxBrightness(): Int {
            try {
                // The value from the backlight sysfs file is used first; any IOException moves to
                // the fallback below.
                val reader = BufferedReader(
                    FileReader("/sys/class/backlight/panel0-backlight/max_brightness")
                )
                val line = reader.use { it.readLine() }.trim { it <= ' ' }
                return line.toInt()
            } catch (e: IOException) {
                try {
                    val pm = TheApp.getInstance()
                        .getSystemService(Context.POWER_SERVICE) as PowerManager?

                    if (pm != null) {
                        val isLowPower = pm.isPowerSaveMode
                        val manufacturer = Build.MANUFACTURER
                        // The manufacturer match is a case-insensitive substring test, with 255
                        // for all unlisted makers; on Xiaomi devices power-save mode lowers it to
                        // 128.
                        var defaultMax = 255
                        if (manufacturer.contains("xiaomi", ignoreCase = true)) {
                            defaultMax = if (isLowPower) 128 else 255
                        } else if (manufacturer.contains("samsung", ignoreCase = true)) {
                            defaultMax = 1023
                        } else if (manufacturer.contains("oneplus", ignoreCase = true)) {
                            defaultMax = 4095
                        }

                        // A declared BRIGHTNESS_ON field on the PowerManager class overrides the
                        // manufacturer default when it can be read. If reading it throws
                        // IllegalAccessException, the error is logged and the loop goes on.
                        val powerManagerClass: Class<*> = pm.javaClass
                        val fields = powerManagerClass.getDeclaredFields()
                        for (f in fields) {
                            if (f.getName() == "BRIGHTNESS_ON") {
                                f.setAccessible(true)
                                try {
                                    return f.get(pm) as Int
                                } catch (e: IllegalAccessException) {
                                    Timber.e(e)
                                }
                            }
                        }

                        return defaultMax
                    }
                } catch (e: Exception) {
                }

                // -1 means no maximum could be found: either the power service is missing or the
                // fallback threw.
                return -1
            }
        }

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun getDeviceHash(): String {
            val hash: String
            val digest = MessageDigest.getInstance("SHA-256")
            digest.reset()

            val text = DeviceConfig.getLocationKey() + DeviceConfig.getScid()
            digest.update(text.toByteArray(Charset.forName("UTF-8")))
            val buffer = digest.digest()

            hash = HexUtils.getHex(buffer)
            return hash
        }

        /**
         * Builds "<SSID caption>: <value>" from string resources. The value is "<hotspot>" when
         * SensorService.locationListener() returns 13. Otherwise it is the reported SSID, or the
         * not-applicable text when that is null or empty.
         */
        fun getNetworkLabel(): String {
            val text = StringBuffer()
            text.setLength(0)
            text.append(
                ContextCompat.getString(
                    TheApp.getInstance(),
                    R.string.ui_SSID
                )
            )
            text.append(": ")

            var ssid: String? = ""
            if (SensorService.locationListener() == 13) {
                ssid = "<hotspot>"
            } else {
                ssid = SensorService.getSsid()
            }
            if (ssid != null && ssid.length > 0) {
                text.append(ssid)
            } else {
                text.append(
                    ContextCompat.getString(
                        TheApp.getInstance(),
                        R.string.ui_NotApplicable
                    )
                )
            }
            return text.toString()
        }

        /**
         * Reads the system brightness setting; when the setting is absent it logs and returns -1.
         */
        @JvmStatic
        fun getScreenBrightness(cr: ContentResolver?): Int {
            try {
                return Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS)
            } catch (e: Settings.SettingNotFoundException) {
                Timber.tag("brightness").e("Error getting screen brightness")
            }
            return -1
        }

        /**
         * Maps SettingsLoaderService status codes 2 through 8 to display labels; any other code,
         * including 0 and 1, shows "n/a".
         */
        fun getProvisioningLabel(): String {
            val label: String
            val statusCode = SettingsLoaderService.getStatusCode()
            when (statusCode) {
                3 -> label = "Provisioned with QR"
                5 -> label = "Provisioned with QR + RM"
                4 -> label = "Basic + RM"
                2 -> label = "Basic"
                6 -> label = "Provisioned with NFC"
                7 -> label = "Provisioned with NFC + RM"
                8 -> label = "OEM"
                else -> label = "n/a"
            }
            return label
        }

        /**
         * Reports true when either ARC system feature is present. Any exception, including a null
         * application instance hitting the !!, is logged and gives false.
         */
        @JvmStatic
        fun isChromebook(): Boolean {
            try {
                val context = TheApp.getInstance()
                return context!!.getPackageManager()
                    .hasSystemFeature("org.chromium.arc") || context.getPackageManager()
                    .hasSystemFeature("org.chromium.arc.device_management")
            } catch (e: Exception) {
                Timber.tag("MediaPlayerActivity")
                    .e(e, "isRunningOnChromebook check failed")
                return false
            }
        }

        @JvmStatic
        fun getSptDir(folderA: Int, folderB: Int): File {
            val mediaRoot =
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                    TheApp.getInstance().getExternalFilesDir(null)
                } else {
                    TheApp.getInstance().getFilesDir()
                }
            val campaignsRoot = mediaRoot!!.getAbsolutePath()
            // Like getCampaignDir but keyed by two folder numbers under SPT and with no location
            // key; folders 3 and 7 give <root>/SPT/3/7.
            val basePath = String.format(Locale.US, "%s/SPT/%d/%d", campaignsRoot, folderA, folderB)
            return File(basePath)
        }

        /**
         * True only when the package has a launch intent. A null name fails at the !! and is
         * caught, so it gives false, as does any other exception.
         */
        @JvmStatic
        fun isAppLaunchable(packageName: String?): Boolean {
            try {
                val pm = TheApp.getInstance().getPackageManager()
                val launchIntent = pm.getLaunchIntentForPackage(packageName!!)
                return launchIntent != null
            } catch (e: Exception) {
            }
            return false
        }
    }
}
