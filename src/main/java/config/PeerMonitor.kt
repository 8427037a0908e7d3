package config

import app.device.DeviceRegistry

/**
 * Counts of the LAN peers that DeviceRegistry knows: displays (primary devices) and managers
 * (special devices).
 */
class PeerMonitor private constructor() {

    fun getDisplaysNearby(): Int = DeviceRegistry.getInstance().primarySize()

    fun getDisplaysTotal(): Int = DeviceRegistry.getInstance().primarySize() + DeviceRegistry.getInstance().groupSize()

    fun getManagersNearby(): Int = DeviceRegistry.getInstance().specialSize()

    companion object {
        private val instance = PeerMonitor()

        @JvmStatic
        fun getInstance(): PeerMonitor = instance
    }
}
