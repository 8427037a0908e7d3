package device

import android.os.Build
import android.provider.Settings
import app.device.DeviceConfig
import net.pelrevex.display4.core.TheApp
import java.net.Inet4Address
import java.net.NetworkInterface

/** Device facts shown on the main screen: name, IP address and remote-device-management mode. */
object DeviceInfo {

    @JvmStatic
    fun getDeviceName(): String {
        val name = try {
            Settings.Global.getString(TheApp.getContext().contentResolver, Settings.Global.DEVICE_NAME)
        } catch (e: Exception) {
            null
        }
        return if (name.isNullOrEmpty()) Build.MANUFACTURER + " " + Build.MODEL else name
    }

    /** The first non-loopback IPv4 address, or "n/a". */
    @JvmStatic
    fun getIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return "n/a"
            for (nif in interfaces.toList()) {
                for (address in nif.inetAddresses.toList()) {
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress ?: continue
                    }
                }
            }
        } catch (e: Exception) {
        }
        return "n/a"
    }

    /** 2 with RDM v2, 1 with RDM, 0 without. */
    @JvmStatic
    fun getMode(): Int = if (DeviceConfig.getRdmv2()) 2 else if (DeviceConfig.getRdm()) 1 else 0
}
