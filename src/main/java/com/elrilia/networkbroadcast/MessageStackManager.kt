package com.elrilia.networkbroadcast

import app.networkbroadcast.ui.TimedMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object MessageStackManager {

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
                        t9.a.q("Broadcast").a("⏳ Message auto-cleaned: $it")
                    }
                    delay(10000)
                }
            }
    }

    fun takeTemporaryMessage(key:String): MessageTCP? {
        t9.a.q("Broadcast").a("Message temporary to send destroyed: $key")
         return pendingMessages.remove(key)?.message
    }

    fun pushMessage(message: MessageTCP): String {
        val uuid = UUID.randomUUID().toString()
        val timed = TimedMessage(pkg = uuid, message = message)
        pendingMessages[uuid] = timed

        t9.a.q("Broadcast").a("Message temporary created $uuid")
         // Auto-clean after TTL
        scope.launch {
            delay(15000)
            pendingMessages.remove(uuid)
            t9.a.q("Broadcast").a("Message temporary to send destroyed $uuid")
        }

        return uuid
    }
}
