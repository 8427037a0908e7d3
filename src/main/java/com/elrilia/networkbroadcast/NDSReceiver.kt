/*
 * Handles broadcasts whose "message" extra holds a wire-format MessageTCP. Each decoded message is
 * logged to the database in the background, re-broadcast locally as Gson JSON, and then dispatched
 * by type and command. For IN messages, INFO and REQUEST_FILE reply to the sender through the
 * application's clientService, SYNC and REBOOT go to serverCallback, ADVICE_FILE records where a
 * file is offered, and INTERNAL_BROADCAST replays an intent inside this app. OUT REQUEST_FILE
 * messages clear matching entries from clientService's messageHistory. Exceptions thrown while
 * onReceive runs are caught and logged.
 */
package com.elrilia.networkbroadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.elrilia.networkbroadcast.room.NetworkingDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import storage.FilesDisposability
import storage.LogTransactions
import timber.log.Timber

class NDSReceiver : BroadcastReceiver() {

    /**
     * Coroutines launched on this scope are not tied to onReceive returning, and SupervisorJob
     * keeps one failed job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object

    /**
     * Replies go to the address carried in the incoming message. If that message has no IP or its
     * port is 0, the log line is still written but nothing is sent. A null clientService also
     * drops the reply.
     */
    private fun sendResponse(msg: MessageTCP, response: MessageTCP) {
        Timber.tag("Broadcast").d("Send answer to device ${msg.ip()}:${msg.port()} -> $response")
        if (msg.ip().isNullOrEmpty() || msg.port() == 0) {
            return
        }
        BroadcastApplication.getInstance().clientService?.dispatch(msg.ip(), msg.port(), response, null)

    }

    /**
     * Uses the same address guard as sendResponse, but passes the file to dispatch so it travels
     * with the response.
     */
    private fun sendFile(msg: MessageTCP, response: MessageTCP, file: File) {
        Timber.tag("Broadcast").i("Send file to device ${msg.ip()}:${msg.port()} -> $response")
        if (msg.ip().isNullOrEmpty() || msg.port() == 0) {
            return
        }

        BroadcastApplication.getInstance().clientService?.dispatch(msg.ip(), msg.port(), response, file )

    }

    override fun onReceive(context: Context, intent: Intent) {
        val messageJson = intent.getStringExtra("message")
        Timber.tag("Broadcast").d("Broadcast :::<- message received from protocol NDS ..<$messageJson> \n")
        try {
            // A null result from fromWireJson ends handling before anything is logged or
            // re-broadcast.
            val msg = MessageTCP.fromWireJson(messageJson) ?: return
            // 0. all transactions to internal log (async — never block main thread)
            scope.launch {
                try {
                    // This runs after onReceive may have returned, so the outer try cannot catch
                    // its failures and this inner catch is needed.
                    val dao = NetworkingDatabase.getInstance(context).logTransactionDao()
                    dao.insert(
                        LogTransactions(
                            typeTCP = msg.type,
                            commandTCP = msg.command,
                            msg = messageJson!!,
                            ip = msg.ip() ?: "",
                            port = msg.port(),
                            createdAt = System.currentTimeMillis()
                        )
                    )
                } catch (e: Exception) {
                    Timber.tag("Broadcast").e(e, "Failed to log network transaction (non-fatal)")
                }
            }
            // 1. Broadcast to local activities
            val localIntent = Intent("com.elrilia.networkbroadcast.nds.MESSAGE_RECEIVED").apply {
                `package` = BroadcastApplication.getInstance().packageName
                putExtra("message", Gson().toJson(msg))
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)

            // 2. Process message logic
            when (msg.type) {
                TypeTCP.IN -> {
                    when (msg.command) {
                        CommandTCP.INFO -> {
                            // INFO is answered only when the sender asked for a response.
                            if (!msg.isNeededResponse) {
                                return
                            }
                            // A null object from requestInfo means no reply. Otherwise it is
                            // wrapped in an OUT INFO reply sent back to the requester.
                            BroadcastApplication.getInstance().serverCallback?.requestInfo {
                                it?.let { jObj ->
                                    val response = MessageTCP.Builder(false,CommandTCP.INFO, jObj, TypeTCP.OUT, null)
                                    response.message("Hello ${msg.ip()} this is my information!")
                                    sendResponse(msg, response.build())
                                }
                            }
                        }
                        CommandTCP.SYNC -> {
                            BroadcastApplication.getInstance().serverCallback?.onSync(msg)
                        }
                        CommandTCP.REBOOT -> {
                            BroadcastApplication.getInstance().serverCallback?.onReboot(msg)
                        }
                        CommandTCP.REQUEST_FILE -> {
                            // classObject is turned back into JSON text and parsed as
                            // AuxRequestFile. Any parse failure becomes null and is only logged
                            // below.
                            val auxFile: AuxRequestFile? = try {
                                val auxRequestFileStr = msg.classObject.toString()
                                Gson().fromJson(auxRequestFileStr, AuxRequestFile::class.java)
                            } catch (e: Exception) { null }
                            if( auxFile != null) {
                                val baseDir = BroadcastApplication.getInstance().baseDir
                                val backupDirectory = File(baseDir, "backup")
                                val archivo = File(backupDirectory, auxFile.file)
                                Timber.tag("Broadcast").d("Someone is looking for a File <${archivo.absolutePath}>")
                                // Only files inside the backup directory may be served
                                val insideBackup = archivo.canonicalPath.startsWith(backupDirectory.canonicalPath + File.separator)
                                if( insideBackup && archivo.exists()){
                                    Timber.tag("Broadcast").d("I have the file try send it ")
                                    // Even when the file is present, it is sent only if the
                                    // requester asked for a response.
                                    if (msg.isNeededResponse) {
                                        val response = MessageTCP.Builder(false,CommandTCP.REQUEST_FILE, null, TypeTCP.OUT, null)
                                        response.message("Hello ${msg.ip()} here the file!")
                                        sendFile(msg, response.build(), archivo)
                                    }
                                }else{
                                    Timber.tag("Broadcast").d("I have not the file don't response ")
                                }
                            } else {
                                Timber.tag("Broadcast").e("No class cast as AuxRequestFile")
                            }
                        }
                        CommandTCP.ADVICE_FILE -> {
                            val auxFileDisp: AuxRequestFile? = try {
                                val auxFileDispStr = msg.classObject.toString()
                                Gson().fromJson(auxFileDispStr, AuxRequestFile::class.java)
                            } catch (e: Exception) { null }
                            if (auxFileDisp != null) {
                                // If we already own this file in backup/, we are the authoritative source — skip
                                val backupDir = BroadcastApplication.getInstance().baseDir?.let { File(it, "backup") }
                                if (backupDir != null && File(backupDir, auxFileDisp.file).exists()) {
                                    Timber.tag("Broadcast").i("Broadcast ::: Ignoring ADVICE_FILE for ${auxFileDisp.file} — we are the source, already owned")
                                    return
                                }
                                // Persist the disposability record
                                scope.launch {
                                    val disposabilityDao = NetworkingDatabase.getInstance(context).filesDisposabilityDao()
                                    disposabilityDao.insert(
                                        FilesDisposability(
                                            url = auxFileDisp.url,
                                            nameFile = auxFileDisp.file,
                                            ip = msg.ip() ?: "",
                                            port = msg.port(),
                                            createdAt = System.currentTimeMillis()
                                        )
                                    )
                                }
                            }
                        }
                        CommandTCP.INTERNAL_BROADCAST -> {
                            // The rebuilt intent carries this app's package, so delivery is
                            // limited to this app.
                            val auxBroadcast: AuxBroadcast? = try {
                                val auxBroadcastStr = msg.classObject.toString()
                                Gson().fromJson(auxBroadcastStr, AuxBroadcast::class.java)
                            } catch (e: Exception) { null }
                            if( auxBroadcast != null) {
                                BroadcastApplication.getInstance().sendBroadcast( Intent(auxBroadcast.action).apply {
                                    `package` = BroadcastApplication.getInstance().packageName
                                    // the extras travel with the action
                                    putExtras(auxBroadcast.extras)
                                })
                            }

                        }
                    }
                }
                TypeTCP.OUT -> {
                    // messageHistory is used as a mutable collection. Only REQUEST_FILE replies
                    // are matched, and every entry with that command is removed, not just one.
                    val pending = BroadcastApplication.getInstance().clientService?.messageHistory
                    Timber.tag("Broadcast").d("Waiting for response -> $pending")
                    if (pending != null && msg.command == CommandTCP.REQUEST_FILE) {
                        pending?.let {
                            // filter returns a new list, so removing from pending inside the loop
                            // does not disturb the iteration.
                            val stopDiscovery = pending.filter {pm -> pm.command  == msg.command }
                            for (stopMessage in stopDiscovery) {
                                pending.remove(stopMessage)
                                pending.let {
                                    // Discovery stops once one or fewer entries remain. For
                                    // example, with three entries of which two are REQUEST_FILE,
                                    // the first removal leaves two and the second leaves one,
                                    // which triggers stopDiscovery.
                                    if( pending.size <= 1){
                                        BroadcastApplication.getInstance().nsdService?.stopDiscovery()
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Failures inside launched coroutines, or in callbacks run after onReceive returns, do
            // not reach this handler.
            Timber.tag("Broadcast").e("Broadcast NDS error ${e.localizedMessage}")
            Timber.tag("Broadcast").e(e)
        }
    }
}
