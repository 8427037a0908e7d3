/*
 * Advertises this device as a DNS-SD service of type _http._tcp. through NsdManager, and finds
 * other devices that advertise the same way. registerService must run first, because it assigns
 * the lateinit nsdManager that discovery, resolve, stop and unregister all use. Calling any of
 * those earlier throws UninitializedPropertyAccessException. Found services pass through a filter
 * on type, name prefix and own name, and are then resolved to a host and port before the caller's
 * callback sees them. serviceName is shared state: it starts with a millisecond timestamp suffix
 * and is replaced by the name the system actually registered, so self-detection uses the final
 * name.
 */
package net.pelrevex.display4.services

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import java.net.InetAddress

import logging.AppLog

class NSDHelper(private val context: Context) {
    private val serviceType = "_http._tcp."
    /**
     * The timestamp suffix keeps names distinct between devices and launches. The
     * DisplayNSDService_ prefix is what discovery filters on.
     */
    private var serviceName = "DisplayNSDService_${System.currentTimeMillis()}"
    /**
     * Assigned only in registerService.
     */
    private lateinit var nsdManager: NsdManager
    /**
     * Kept so stopDiscovery can pass the same listener it started with. It stays null until
     * discoverServices runs.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    private val registrationListener = object : NsdManager.RegistrationListener {

        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
            // NSD may rename the service to settle a name conflict. Storing the granted name keeps
            // both own-service checks matching it.
            serviceName = serviceInfo.serviceName
            AppLog.tag("Broadcast").info("Broadcast ::: Service registered successfully as: " + serviceInfo)
        }

        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            AppLog.tag("Broadcast").error("Broadcast ::: Service registration failed: $errorCode")
        }

        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            AppLog.tag("Broadcast").error("Broadcast ::: Service unregistration failed: $errorCode")
        }

        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
            AppLog.tag("Broadcast").info("Broadcast ::: Service unregistered: ${serviceInfo.serviceName}")
        }
    }

    /**
     * Each call replaces discoveryListener. The callback is reached only for peers that pass the
     * filter below and then resolve successfully.
     */
    fun discoverServices(onServiceFound: (NsdServiceInfo) -> Unit) {
        discoveryListener = object : NsdManager.DiscoveryListener {

            override fun onDiscoveryStarted(regType: String) {
                AppLog.tag("Broadcast").debug("Broadcast ::: Discovery started for $regType")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                AppLog.tag("Broadcast").debug("Broadcast ::: Discovery service found : " + serviceInfo)
                // This is an exact string comparison, trailing dot included. Any mismatch is only
                // logged.
                if (serviceInfo.serviceType != serviceType) {
                    AppLog.tag("Broadcast").debug("Broadcast ::: Unknown Service Type")
                } else if (serviceInfo.serviceName == serviceName) {

                    // Discovery also reports this device's own advertisement, which is skipped by
                    // name.
                    AppLog.tag("Broadcast").debug("Broadcast ::: Same machine")
                } else {
                    // Services without the prefix are ignored without a log line.
                    if (serviceInfo.serviceName.startsWith("DisplayNSDService_")) {
                        AppLog.tag("Broadcast").debug("Broadcast ::: Trying resolve")
                        resolveService(serviceInfo, onServiceFound)
                    }
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                AppLog.tag("Broadcast").info("Broadcast ::: Service lost: " + serviceInfo)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                AppLog.tag("Broadcast").info("Broadcast ::: Discovery stopped for " + serviceType)
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                AppLog.tag("Broadcast").error("Broadcast ::: Discovery failed: " + errorCode)
                // stopDiscovery catches the IllegalArgumentException raised when this listener is
                // not active.
                stopDiscovery()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                AppLog.tag("Broadcast").error("Broadcast ::: Stop discovery failed: " + errorCode)
                stopDiscovery()
            }
        }
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    /**
     * Besides registering, this call initializes nsdManager, so it must come before every other
     * method here.
     */
    fun registerService(port: Int) {
        val serviceInfo = NsdServiceInfo().apply {
            // Inside apply, a bare serviceName would refer to the NsdServiceInfo property, so the
            // helper's field is named explicitly.
            serviceName = this@NSDHelper.serviceName
            serviceType = this@NSDHelper.serviceType
            this.port = port
        }

        AppLog.tag("Broadcast").info("Broadcast ::: Setting up my discover service as ..> "+serviceInfo)

        nsdManager = (context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // NsdManager throws if the registration listener is already in use, for example on a
        // second call. That error is logged here.
        try {
            nsdManager.registerService(
                serviceInfo,
                NsdManager.PROTOCOL_DNS_SD,
                registrationListener
            )
        }catch (e:Exception){
            AppLog.tag("Broadcast").error("Broadcast ::: error "+e.localizedMessage)
            AppLog.tag("Broadcast").exception(e)
        }
    }

    /**
     * A new ResolveListener is made for each call, since NsdManager rejects a listener that is
     * still busy with an earlier resolve.
     */
    fun resolveService(
        serviceInfo: NsdServiceInfo,
        onServiceResolved: (NsdServiceInfo) -> Unit
    ) {
        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                AppLog.tag("Broadcast").error("Broadcast ::: Resolve failed: " + errorCode)
            }

            override fun onServiceResolved(resolvedServiceInfo: NsdServiceInfo) {
                AppLog.tag("Broadcast").debug("Broadcast ::: Resolve Succeeded. " + resolvedServiceInfo)
                try {
                    // This check runs again with the current serviceName, which may have changed
                    // after discovery started.
                    if (resolvedServiceInfo.serviceName == serviceName) {
                        AppLog.tag("Broadcast").debug("Broadcast ::: Same IP.")
                        return
                    }
                    val port = resolvedServiceInfo.port
                    // host is a platform value assigned to a non-null type, so a null host throws
                    // a NullPointerException that the catch below logs.
                    val host: InetAddress = resolvedServiceInfo.host
                    AppLog.tag("Broadcast").debug("Broadcast ::: ServerValidated Host : $host:$port")
                    onServiceResolved(resolvedServiceInfo)
                }catch (e:Exception){
                    AppLog.tag("Broadcast").error("Broadcast ::: error "+e.localizedMessage)
                    AppLog.tag("Broadcast").exception(e)
                }

            }
        }
        nsdManager.resolveService(serviceInfo, resolveListener)
    }

    /**
     * IllegalArgumentException is thrown when discovery is not running with this listener. Other
     * exceptions propagate.
     */
    fun stopDiscovery() {
        try {
            nsdManager.stopServiceDiscovery(discoveryListener)
            AppLog.tag("Broadcast").info("Broadcast ::: Service discovery stopped")
        } catch (e: IllegalArgumentException) {
            AppLog.tag("Broadcast").error("Broadcast ::: Discovery was not running")
        }
    }

    /**
     * The same shared registrationListener is passed back. A service that was never registered or
     * is already removed lands in the catch.
     */
    fun unregisterService() {
        try {
            nsdManager.unregisterService(registrationListener)
            AppLog.tag("Broadcast").info("Broadcast :::  Service unregistered successfully")
        } catch (e: IllegalArgumentException) {
            AppLog.tag("Broadcast").error("Broadcast :::  Service not registered or already unregistered")
        }
    }
}
