/*
 * Bound service that owns one NSDHelper and exposes its registration and discovery to callers
 * through the binder. Each resolved peer is recorded in foundServices before it is forwarded to
 * the caller's callback. Teardown unregisters and then stops discovery.
 */
package net.pelrevex.display4.services

import android.app.Service
import android.content.Intent
import android.net.nsd.NsdServiceInfo
import android.os.Binder
import android.os.IBinder

class NSDService : Service() {

    /**
     * Created in onCreate, which runs before onBind.
     */
    private lateinit var nsdHelper: NSDHelper
    private val binder = NSDBinder()
    /**
     * Not deduplicated, so a peer resolved twice is appended twice.
     */
    private val foundServices = mutableListOf<NsdServiceInfo>()

    inner class NSDBinder : Binder() {
        fun getService(): NSDService = this@NSDService
    }

    override fun onBind(intent: Intent?): IBinder? = binder

    override fun onCreate() {
        super.onCreate()
        nsdHelper = NSDHelper(this)
    }

    fun registerService(port:Int) {
        nsdHelper.registerService(port)
    }

    fun startDiscovery(onServiceFound: (NsdServiceInfo) -> Unit) {
        nsdHelper.discoverServices { serviceInfo ->
            foundServices.add(serviceInfo)
            onServiceFound(serviceInfo)
        }
    }

    fun stopDiscovery() {
        nsdHelper.stopDiscovery()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both helper calls catch only IllegalArgumentException.
        nsdHelper.unregisterService()
        nsdHelper.stopDiscovery()
    }
}
