package com.elrilia.networkbroadcast

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

abstract class NetworkUtils {

    companion object {
        fun getLocalIpAddress(context: Context): String {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo: WifiInfo? = wifiManager.connectionInfo

            val ip = wifiInfo?.let {
                // The int holds the first octet in its lowest byte, so 0x0100A8C0 formats as
                // 192.168.0.1.
                val ipInt = it.ipAddress
                // Convert IP from integer to string (IPv4 format)
                String.format(
                    "%d.%d.%d.%d",
                    ipInt and 0xff,
                    (ipInt shr 8) and 0xff,
                    (ipInt shr 16) and 0xff,
                    (ipInt shr 24) and 0xff
                )
            } ?: ""

            // If IP is empty, fallback to default
            return if (ip.isEmpty()) "0.0.0.0" else ip
        }
    }
}
