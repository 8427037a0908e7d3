package com.elrilia.networkbroadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.elrilia.networkbroadcast.room.NetworkingDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import storage.FileDisposability
import storage.LogTransaction

class NDSReceiver : BroadcastReceiver() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object

    private fun sendResponse(msg: MessageTCP, response: MessageTCP) {
        t9.a.q("Broadcast").a("Send answer to device ${msg.ip()}:${msg.port()} -> $response")
        if (msg.ip().isNullOrEmpty() || msg.port() == 0) {
            return
        }
        BroadcastApplication.instance.clientService?.dispatch(msg.ip(), msg.port(), response)

    }

    private fun sendFile(msg: MessageTCP, response: MessageTCP, file: File) {
        t9.a.q("Broadcast").n("Send file to device ${msg.ip()}:${msg.port()} -> $response")
        if (msg.ip().isNullOrEmpty() || msg.port() == 0) {
            return
        }

        BroadcastApplication.instance.clientService?.sendFile(msg.ip(), msg.port(), response, file )

    }

    override fun onReceive(context: Context, intent: Intent) {
        val messageJson = intent.getStringExtra("message")
        t9.a.q("Broadcast").a("Broadcast :::<- message received from protocol NDS ..<$messageJson> \n")
        try {
            val msg = MessageTCP.fromWireJson(messageJson) ?: return
            // 0. all transactions to internal log (async — never block main thread)
            scope.launch {
                try {
                    val dao = NetworkingDatabase.getInstance(context).logTransactionDao()
                    dao.insert(
                        LogTransaction(
                            typeWeb = msg.type,
                            command = msg.command,
                            packageWeb = messageJson!!,
                            ip = msg.ip() ?: "",
                            port = msg.port(),
                            timeDate = System.currentTimeMillis()
                        )
                    )
                } catch (e: Exception) {
                    t9.a.q("Broadcast").e(e, "Failed to log network transaction (non-fatal)")
                }
            }
            // 1. Broadcast to local activities
            val localIntent = Intent("com.elrilia.networkbroadcast.nds.MESSAGE_RECEIVED").apply {
                `package` = BroadcastApplication.instance.packageName
                putExtra("message", Gson().toJson(msg))
            }
            I2.a.b(context).d(localIntent)

            // 2. Process message logic
            when (msg.type) {
                TypeTCP.IN -> {
                    when (msg.command) {
                        CommandTCP.INFO -> {
                            if (!msg.isNeededResponse) {
                                return
                            }
                            BroadcastApplication.instance.serverCallback?.requestInfo {
                                it?.let { jObj ->
                                    val response = MessageTCP.Builder(false,CommandTCP.INFO, jObj, type = TypeTCP.OUT )
                                    response.text("Hello ${msg.ip()} this is my information!")
                                    sendResponse(msg, response.build())
                                }
                            }
                        }
                        CommandTCP.SYNC -> {
                            BroadcastApplication.instance.serverCallback?.onSync(msg)
                        }
                        CommandTCP.REBOOT -> {
                            BroadcastApplication.instance.serverCallback?.onReboot(msg)
                        }
                        CommandTCP.REQUEST_FILE -> {
                            val auxFile: AuxRequestFile? = try {
                                val auxRequestFileStr = msg.classObject.toString()
                                Gson().fromJson(auxRequestFileStr, AuxRequestFile::class.java)
                            } catch (e: Exception) { null }
                            if( auxFile != null) {
                                val baseDir = BroadcastApplication.instance.baseDir
                                val backupDirectory = File(baseDir, "backup")
                                val archivo = File(backupDirectory, auxFile.file)
                                t9.a.q("Broadcast").a("Someone is looking for a File <${archivo.absolutePath}>")
                                // Only files inside the backup directory may be served
                                val insideBackup = archivo.canonicalPath.startsWith(backupDirectory.canonicalPath + File.separator)
                                if( insideBackup && archivo.exists()){
                                    t9.a.q("Broadcast").a("I have the file try send it ")
                                    if (msg.isNeededResponse) {
                                        val response = MessageTCP.Builder(false,CommandTCP.REQUEST_FILE, null, type = TypeTCP.OUT )
                                        response.text("Hello ${msg.ip()} here the file!")
                                        sendFile(msg, response.build(), archivo)
                                    }
                                }else{
                                    t9.a.q("Broadcast").a("I have not the file don't response ")
                                }
                            } else {
                                t9.a.q("Broadcast").c("No class cast as AuxRequestFile")
                            }
                        }
                        CommandTCP.ADVICE_FILE -> {
                            val auxFileDisp: AuxRequestFile? = try {
                                val auxFileDispStr = msg.classObject.toString()
                                Gson().fromJson(auxFileDispStr, AuxRequestFile::class.java)
                            } catch (e: Exception) { null }
                            if (auxFileDisp != null) {
                                // If we already own this file in backup/, we are the authoritative source — skip
                                val backupDir = BroadcastApplication.instance.baseDir?.let { File(it, "backup") }
                                if (backupDir != null && File(backupDir, auxFileDisp.file).exists()) {
                                    t9.a.q("Broadcast").n("Broadcast ::: Ignoring ADVICE_FILE for ${auxFileDisp.file} — we are the source, already owned")
                                    return
                                }
                                // Persist the disposability record
                                scope.launch {
                                    val disposabilityDao = NetworkingDatabase.getInstance(context).filesDisposabilityDao()
                                    disposabilityDao.insert(
                                        FileDisposability(
                                            fileName = auxFileDisp.url,
                                            localPath = auxFileDisp.file,
                                            ip = msg.ip() ?: "",
                                            port = msg.port(),
                                            occurrenceDate = System.currentTimeMillis()
                                        )
                                    )
                                }
                            }
                        }
                        CommandTCP.INTERNAL_BROADCAST -> {
                            val auxBroadcast: AuxBroadcast? = try {
                                val auxBroadcastStr = msg.classObject.toString()
                                Gson().fromJson(auxBroadcastStr, AuxBroadcast::class.java)
                            } catch (e: Exception) { null }
                            if( auxBroadcast != null) {
                                BroadcastApplication.instance.sendBroadcast( Intent(auxBroadcast.action).apply {
                                    `package` = BroadcastApplication.instance.packageName
                                    // extras are read but not forwarded to the intent
                                    auxBroadcast.extras
                                })
                            }

                        }
                    }
                }
                TypeTCP.OUT -> {
                    val pending = BroadcastApplication.instance.clientService?.messageHistory
                    t9.a.q("Broadcast").a("Waiting for response -> $pending")
                    if (pending != null && msg.command == CommandTCP.REQUEST_FILE) {
                        pending?.let {
                            val stopDiscovery = pending.filter {pm -> pm.command  == msg.command }
                            for (stopMessage in stopDiscovery) {
                                pending.remove(stopMessage)
                                pending.let {
                                    if( pending.size <= 1){
                                        BroadcastApplication.instance.nsdService?.stopDiscovery()
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            t9.a.q("Broadcast").c("Broadcast NDS error ${e.localizedMessage}")
            t9.a.q("Broadcast").d(e)
        }
    }
}
