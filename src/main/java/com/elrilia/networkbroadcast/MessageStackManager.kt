/*
 * Keeps MessageTCP objects for a short time under random UUID keys, so a caller can push one, hand
 * out the key and later take it back. The callers and two expiry paths on an IO scope share one
 * ConcurrentHashMap. Each push schedules its own removal after 15 seconds. A sweeper started with
 * the object also drops entries aged 15 seconds or more every 10 seconds.
 */
package com.elrilia.networkbroadcast

import app.networkbroadcast.ui.TimedMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object MessageStackManager {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the sweeper or the other timers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pendingMessages = ConcurrentHashMap<String, TimedMessage>()
    val messageMap: ConcurrentHashMap<String, TimedMessage> get() = pendingMessages

    init {
        // Activar la limpieza automática
        scope.launch {
                delay(10000)
                while (true) {
                    val now = System.currentTimeMillis()
                    val expired = pendingMessages.filterValues { now - it.timestamp >= 15000 }
                    expired.keys.forEach {
                        pendingMessages.remove(it)
                        Timber.tag("Broadcast").d("⏳ Message auto-cleaned: $it")
                    }
                    delay(10000)
                }
            }
    }

    fun takeTemporaryMessage(key:String): MessageTCP? {
        Timber.tag("Broadcast").d("Message temporary to send destroyed: $key")
         // Because the entry is removed rather than read, a second call with the same key, or a
         // call after expiry, returns null.
         return pendingMessages.remove(key)?.message
    }

    fun pushMessage(message: MessageTCP): String {
        val uuid = UUID.randomUUID().toString()
        val timed = TimedMessage(uuid, message, System.currentTimeMillis())
        pendingMessages[uuid] = timed

        Timber.tag("Broadcast").d("Message temporary created $uuid")
         // Auto-clean after TTL
        scope.launch {
            delay(15000)
            pendingMessages.remove(uuid)
            Timber.tag("Broadcast").d("Message temporary to send destroyed $uuid")
        }

        return uuid
    }
}
