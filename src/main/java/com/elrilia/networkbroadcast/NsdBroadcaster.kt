/*
 * Advertises this device over DNS-SD as an _http._tcp. service with a timestamped name, and
 * discovers peers of the same type whose names carry the same prefix. registerService must run
 * first, because it sets the NsdManager that discovery, resolving and teardown use. Each found
 * peer is resolved through the callback API on Android 14 and later, or through a one-at-a-time
 * queue on older versions. handleResolved then drops this device's own service by name or by IP
 * before the caller's onServiceFound runs. tearDown unregisters the service, releases the
 * multicast lock and replaces the executor.
 */
package com.elrilia.networkbroadcast

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import timber.log.Timber
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The constructor is private, so getInstance is the only way to obtain the shared instance.
 */
class NsdBroadcaster private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: NsdBroadcaster? = null

        fun getInstance(context: Context): NsdBroadcaster {
            // Double-checked locking: @Volatile makes a fully built instance visible across
            // threads, and only the first call's context is kept, as its applicationContext.
            return instance ?: synchronized(this) {
                instance ?: NsdBroadcaster(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Null whenever no lock is held; releaseMulticastLock clears it so the next acquire creates a
     * fresh lock.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Guarded by this object's monitor; true from startDiscovery until stopDiscovery or the
     * current listener's onDiscoveryStopped.
     */
    private var discovering = false
    /**
     * Assigned only by registerService; tearDown checks isInitialized before touching it.
     */
    private lateinit var nsdManager: NsdManager
    /**
     * The listener passed to NsdManager for the current scan; onDiscoveryStopped compares against
     * it by identity.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private val serviceType: String = "_http._tcp."
    /**
     * Replaced by the name the registration callback reports, so the self-filters compare against
     * the name actually advertised.
     */
    private var serviceName : String = "DisplayNSDService_${System.currentTimeMillis()}"
    /**
     * Delivers ServiceInfoCallback events on Android 14 and later; tearDown swaps it for a new
     * pool.
     */
    private var executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * FIFO of resolves waiting for the legacy slot; also serves as the lock for
     * legacyResolveActive.
     */
    private val pendingLegacyResolves = ArrayDeque<Pair<NsdServiceInfo, (NsdServiceInfo) -> Unit>>()
    private var legacyResolveActive = false

    // Starts the next queued legacy resolve, since older NsdManager runs only one at a time.
    private fun resolveNextLegacy() {
        // The flag is cleared and the next item popped under one lock, so a concurrent
        // resolveLegacy either queues before the pop or takes the slot itself. An empty queue
        // returns with the flag false.
        val next = synchronized(pendingLegacyResolves) {
            legacyResolveActive = false
            pendingLegacyResolves.removeFirstOrNull()
        } ?: return
        resolveLegacy(next.first, next.second)
    }

    private fun acquireMulticastLock() {
        // A new lock is only created when none exists or the old one is no longer held, so
        // repeated registerService calls don't stack acquisitions.
        if (multicastLock == null || multicastLock?.isHeld == false) {
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // If the Wi-Fi service is unavailable, the chain yields null and nothing is acquired.
            multicastLock = wifiManager?.createMulticastLock("DisplayNSDMulticastLock")?.apply {
                setReferenceCounted(false) // a single release() frees the lock
                acquire()
                Timber.tag("Broadcast").d("Broadcast ::: MulticastLock acquired")
            }
        }
    }

    private fun releaseMulticastLock() {
        multicastLock?.takeIf { it.isHeld }?.let {
            it.release()
            Timber.tag("Broadcast").d("Broadcast ::: MulticastLock released")
        }
        multicastLock = null
    }

    // Picks the resolve API by Android version
    private fun resolve(serviceInfo: NsdServiceInfo, onServiceFound: (NsdServiceInfo) -> Unit) {
        // UPSIDE_DOWN_CAKE is API 34, the first level with registerServiceInfoCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            resolveWithCallback(serviceInfo, onServiceFound)
        } else {
            resolveLegacy(serviceInfo, onServiceFound)
        }
    }

    // ------------------- Legacy Resolve (Android < 14) -------------------
    private fun resolveLegacy(serviceInfo: NsdServiceInfo, onServiceFound: (NsdServiceInfo) -> Unit) {
        // If a resolve is in flight, the request is queued. Example: three peers found back to
        // back means the first resolves now and the other two wait in order.
        synchronized(pendingLegacyResolves) {
            if (legacyResolveActive) {
                pendingLegacyResolves.add(serviceInfo to onServiceFound)
                return
            }
            legacyResolveActive = true
        }
        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Timber.tag("Broadcast").e("Broadcast ::: Resolve failed: $errorCode")
                // Failure also advances the queue; otherwise every later queued peer would wait
                // forever.
                resolveNextLegacy()
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                handleResolved(info, serviceInfo, onServiceFound)
                resolveNextLegacy()
            }
        }
        // This call runs outside the lock; the slot was claimed above, so no second legacy resolve
        // starts meanwhile.
        nsdManager.resolveService(serviceInfo, resolveListener)
    }

    // ------------------- Modern Resolve (Android 14+) -------------------
    private fun resolveWithCallback(serviceInfo: NsdServiceInfo, onServiceFound: (NsdServiceInfo) -> Unit) {
        // The callback stays registered and can fire repeatedly, so each handler unregisters it to
        // make this a one-shot resolve.
        val callback = object : NsdManager.ServiceInfoCallback {
            // Registration failure only logs; this peer is not reported.
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                Timber.tag("Broadcast").e("Broadcast ::: ServiceInfoCallback registration failed: $errorCode")
            }

            override fun onServiceUpdated(info: NsdServiceInfo) {
                try {
                    // Unregistering before handling stops later updates from reporting the same
                    // peer again; an unregister error is logged and handling still goes on.
                    nsdManager.unregisterServiceInfoCallback(this)
                } catch (e: Exception) {
                    Timber.tag("Broadcast").e(e)
                }
                handleResolved(info, serviceInfo, onServiceFound)
            }

            override fun onServiceLost() {
                Timber.tag("Broadcast").i("Broadcast ::: Service lost during info callback")
                try {
                    nsdManager.unregisterServiceInfoCallback(this)
                } catch (_: Exception) {}
            }

            override fun onServiceInfoCallbackUnregistered() {
                Timber.tag("Broadcast").d("Broadcast ::: ServiceInfoCallback unregistered")
            }
        }

        try {
            // Callbacks run on executor threads, so onServiceFound may be called off the main
            // thread.
            nsdManager.registerServiceInfoCallback(serviceInfo, executor, callback)
        } catch (e: Exception) {
            Timber.tag("Broadcast").e(e, "Broadcast ::: registerServiceInfoCallback failed")
        }
    }

    // ------------------- Common Resolve Handler -------------------
    private fun handleResolved(
        info: NsdServiceInfo,
        originalServiceInfo: NsdServiceInfo,
        onServiceFound: (NsdServiceInfo) -> Unit
    ) {
        Timber.tag("Broadcast").d("Broadcast ::: Resolve Succeeded. $info")

        try {
            // Matches this device's own registered name, as recorded by onServiceRegistered.
            if(info.serviceName == this.serviceName) {
                Timber.tag("Broadcast").d("Broadcast ::: Same IP by name")
                return
            }
            val port = info.port
            val address = info.host

            // The local IP is read again on each resolve, so it follows Wi-Fi changes.
            val myIP = NetworkUtils.getLocalIpAddress(BroadcastApplication.getInstance())

            // A null host makes hostAddress throw a NullPointerException, which the catch below
            // logs, and the peer is not reported. A same-IP match is only dropped for names with
            // this prefix.
            if (address.hostAddress == myIP && info.serviceName.startsWith("DisplayNSDService_")) {
                Timber.tag("Broadcast").d("Broadcast ::: Same IP by host")
                return
            }

            Timber.tag("Broadcast").d("Broadcast ::: Discovery service found and validated : $originalServiceInfo : $address:$port")
            // Runs on whichever thread delivered the resolve: the legacy listener's or the
            // executor's.
            onServiceFound(info)
        } catch (e: Exception) {
            Timber.tag("Broadcast").e("Broadcast ::: error ${e.localizedMessage}")
            Timber.tag("Broadcast").e(e)
        }
    }


    /**
     * While a scan is running, a second call returns at once and its onServiceFound is never used;
     * only the first caller's callback receives peers.
     */
    fun startDiscovery(onServiceFound: (NsdServiceInfo) -> Unit) {
        synchronized(this) {
            Timber.tag("Broadcast").i("Broadcast ::: ((((( Discovery started ))))) $discovering")
            if (discovering) return // already scanning
            discovering = true

            val discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {
                    Timber.tag("Broadcast").i("Broadcast ::: ((((( Discovery started ))))) for $regType")
                }

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    // Only exact type matches pass, and this device's own name is skipped before
                    // any resolve is spent on it.
                    if (serviceInfo.serviceType != this@NsdBroadcaster.serviceType) return
                    if (serviceInfo.serviceName == this@NsdBroadcaster.serviceName) return

                    // contains accepts the prefix anywhere in the name, while handleResolved's IP
                    // check uses startsWith.
                    if (serviceInfo.serviceName.contains("DisplayNSDService_")) {
                        resolve(serviceInfo, onServiceFound)
                    }
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                    Timber.tag("Broadcast").i("Broadcast ::: Service lost: $serviceInfo")
                }

                override fun onDiscoveryStopped(serviceType: String) {
                    Timber.tag("Broadcast").i("Broadcast ::: Discovery stopped for $serviceType")
                    synchronized(this@NsdBroadcaster) {
                        // The identity check keeps a late stop from an old listener from clearing
                        // the state of a newer scan.
                        if (this@NsdBroadcaster.discoveryListener === this) {
                            discovering = false
                            this@NsdBroadcaster.discoveryListener = null
                        }
                    }
                }

                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Timber.tag("Broadcast").e("Broadcast ::: Discovery failed: $errorCode")
                    // stopDiscovery resets the flag and clears the listener, so a later
                    // startDiscovery can retry.
                    stopDiscovery()
                }

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Timber.tag("Broadcast").e("Broadcast ::: Stop discovery failed: $errorCode")
                    stopDiscovery()
                }
            }

            // Stored before discoverServices so the callbacks can find themselves by identity.
            this.discoveryListener = discoveryListener

            try {
                nsdManager.discoverServices(
                    serviceType,
                    NsdManager.PROTOCOL_DNS_SD,
                    discoveryListener
                )
            } catch (e: Exception) {
                Timber.tag("Broadcast").e(e, "Broadcast ::: Error starting discovery")
                // A failed start leaves no scan state behind, so the next call starts over.
                discovering = false
                this.discoveryListener = null
            }
        }
    }


    /**
     * A single listener object, because unregisterService in tearDown must receive the same
     * listener that registered the service.
     */
    private val registrationListener = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
            serviceName = serviceInfo.serviceName
            Timber.tag("Broadcast").i("Broadcast ::: Service registered successfully as: $serviceInfo")
        }

        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Timber.tag("Broadcast").e("Broadcast ::: Service registration failed: $errorCode")
        }

        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
            Timber.tag("Broadcast").i("Broadcast ::: Service unregistered: ${serviceInfo.serviceName}")
        }

        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Timber.tag("Broadcast").e("Broadcast ::: Service unregistration failed: $errorCode")
        }
    }

    // Register service with the network
    fun registerService(port: Int) {
        // The lock is taken first so this device receives the multicast packets that discovery
        // relies on.
        acquireMulticastLock()
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = this@NsdBroadcaster.serviceName
            serviceType = this@NsdBroadcaster.serviceType
            setPort(port)
        }

        Timber.tag("Broadcast").i("Broadcast ::: Setting up my discover service as ..> $serviceInfo")
        val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        try {
            manager.registerService(
                serviceInfo,
                NsdManager.PROTOCOL_DNS_SD,
                registrationListener
            )
        } catch (e: Exception) {
            Timber.tag("Broadcast").e("Broadcast ::: error ${e.localizedMessage}")
            Timber.tag("Broadcast").e(e)
        }
        // Assigned even when registration threw, so discovery and tearDown still have a manager.
        nsdManager = manager

    }

    fun stopDiscovery() {
        synchronized(this) {
            // Cleared before stopping, so onDiscoveryStopped finds the listener already null and
            // changes nothing more.
            discovering = false
            discoveryListener?.let {
                try {
                    nsdManager.stopServiceDiscovery(it)
                    Timber.tag("Broadcast").i("Broadcast ::: Service NSD discovery stopped")
                } catch (e: IllegalArgumentException) {
                    Timber.tag("Broadcast").e("Broadcast ::: Discovery was not running")
                } catch (e: Exception) {
                    Timber.tag("Broadcast").e(e, "Broadcast ::: Unexpected error stopping discovery")
                } finally {
                    // Cleared whether or not stopping succeeded, so the next start builds a fresh
                    // listener.
                    discoveryListener = null
                }
            }
        }
    }

    fun tearDown() {
        // If registerService never ran there is nothing to unregister, and touching the lateinit
        // would throw.
        if(::nsdManager.isInitialized) {
            try {
                nsdManager.unregisterService(registrationListener)
                Timber.tag("Broadcast")
                    .i("Broadcast :::  Service NSD unregistered successfully")
            } catch (e: Exception) {
                Timber.tag("Broadcast")
                    .e("Broadcast :::  Service not registered or already unregistered ${e.message}")
            }
        }

        // The multicast lock is released whether or not unregistering succeeded.
        releaseMulticastLock()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Only the Android 14 path uses the executor. A fresh pool lets resolves after a
            // teardown still be submitted.
            executor.shutdown()
            executor = Executors.newCachedThreadPool()
        }

    }

}
