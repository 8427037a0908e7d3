/*
 * An Android bound service that owns one ServerManager for its whole lifetime. onCreate starts the
 * listener and onDestroy stops it. Each message text a peer delivers is relayed as a broadcast
 * intent to NDSReceiver. Binding returns ServerBinder, whose getService hands callers the service
 * object itself, so they can read the port and send broadcasts directly.
 */
package net.pelrevex.display4.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import logging.LogHub
import messaging.Message
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.receivers.NDSReceiver

class ServerService : Service() {

    private val serverManager : ServerManager = ServerManager()
    private val binder = ServerBinder()

    inner class ServerBinder : Binder() {
        fun getService(): ServerService {
            return this@ServerService
        }
    }

    fun getPort() : Int {
        return serverManager.getPort()
    }

    fun broadcast(message : Message) {
        this.serverManager.broadcast(message)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        // This callback runs on one of ServerManager's per-client threads, not on the main thread.
        serverManager.start { message ->
            LogHub.tag("Broadcast").info("Broadcast ::: message received at central server ready to distribute : $message")
            Intent(applicationContext, NDSReceiver::class.java).let {
                // Setting both the package and the receiver class makes the intent explicit, so it
                // goes to NDSReceiver in this app.
                it.`package` = TheApp.getInstance().packageName
                it.action = "net.pelrevex.display4.nds.MESSAGE_BROADCAST"
                it.putExtra("message", message)
                sendBroadcast(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        serverManager.stop()
    }

}
