/*
 * Sends a JSON-encoded Message either to one chosen host or to every peer through the app's server
 * service. Intents with the SEND_MESSAGE action carry the message JSON and an optional target
 * address. onStartCommand decodes the message and picks the route. The socket client is kept in a
 * field so onDestroy can disconnect it, and the binder hands this instance to bound callers.
 */
package net.pelrevex.display4.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.google.gson.Gson

import network.Message
import network.SocketClient

import net.pelrevex.display4.core.TheApp

import logging.AppLog

class ClientService : Service() {

    private var client: SocketClient? = null
    private val binder = ClientBinder()

    /**
     * Each call builds a new SocketClient and replaces the field, so the field always holds the
     * client from the most recent call. The delivery callback only logs.
     */
    fun connectToServer(serverIP: String, port: Int, message: Message?) {
        client = SocketClient(serverIP, port, message)
        client!!.onMessageDelivered {
            AppLog.tag("Broadcast").debug("Broadcast ::: Message delivered on the destination : %s",it)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = binder

    inner class ClientBinder : Binder() {
        fun getService(): ClientService = this@ClientService
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLog.tag("Broadcast").info("Broadcast ::: destroy Client Service")
        // Errors from disconnect are swallowed so teardown always completes.
        try {
            client?.disconnect()
        } catch (e: Exception) {
        }
    }

    override
    fun onStartCommand(intent: Intent?, flags: Int, startId: Int):Int {

        if (intent != null && intent.action == "net.pelrevex.display4.services.clientService.SEND_MESSAGE") {
            try {
                val message = intent.getStringExtra("message")
                val to_ip = intent.getStringExtra("to_ip")
                // A port of 0 means the extra was absent, and that choice is made below.
                val to_port = intent.getIntExtra("to_port", 0) as Int
                val msg = Gson().fromJson(
                    message,
                    Message::class.java
                )
                // For example, to_ip null or "" or to_port 0 sends a broadcast through
                // serverService. If serverService is null, the ?. skips sending.
                if(to_ip.isNullOrEmpty()|| to_port==0){
                    TheApp.instance.serverService?.broadcast(msg!!)
                }
                else {
                    this.connectToServer(to_ip, to_port, msg)
                }
            } catch (e: Exception) {
                // Any decode or send failure is only logged and never rethrown.
                AppLog.tag("Broadcast").error("Broadcast client service error ${e.localizedMessage}")
                AppLog.tag("Broadcast").exception(e)
            }
        }
        // After the process is killed, the system does not restart this service with a null
        // intent.
        return Service.START_NOT_STICKY
    }
}
