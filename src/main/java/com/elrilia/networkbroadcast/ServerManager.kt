/*
 * Runs a TCP server on a port the system picks. On a thread per connection, it reads a type tag
 * and then either a text message or a named file of a stated length, saving files in the share
 * directory or, when that is null, the app files directory. The outgoing calls (sendToAll,
 * findResponse, requestFile) push a MessageTCP onto MessageStackManager and hand it to the client
 * service. They also register an NSD listener that forwards the message through sendToServer to
 * each peer it reports. requestFile stores a FileTransferListener in callbacks, and the receiving
 * path finds it by file name to report start, progress, completion or stop. start3 must run before
 * getPort gives a real port and before stop has a socket to close.
 */
package com.elrilia.networkbroadcast

import android.net.nsd.NsdServiceInfo
import com.google.gson.Gson
import com.elrilia.networkbroadcast.room.NetworkingDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber
import app.networkbroadcast.ui.FileTransferListener
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

class ServerManager {

    /**
     * Created only in runServer, with port 0 so the system assigns one. Calling stop before that
     * hits an uninitialized lateinit, and stop catches and logs the exception.
     */
    private lateinit var serverSocket: ServerSocket
    /**
     * The accept loop checks this only between connections. A blocked accept ends when stop closes
     * the socket, not when this flag changes.
     */
    private var running = false
    /**
     * Returns -1 until the socket exists, so the log line in stop cannot throw.
     */
    private val serverPort: Int
        get() = if (::serverSocket.isInitialized) serverSocket.localPort else -1

    /**
     * SupervisorJob keeps one failing requestFile coroutine from cancelling the others;
     * Dispatchers.IO runs the database lookup off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Keyed by the AuxRequestFile passed to requestFile. Incoming files match on key.file, so
     * every request for the same name is notified. The concurrent map lets entries be removed
     * while it is being iterated.
     */
    private val callbacks = ConcurrentHashMap<AuxRequestFile, FileTransferListener>()
    private val messageStack: MessageStackManager = MessageStackManager
    /**
     * Used as a concurrent set of file names being written right now.
     */
    private val receivingFiles = ConcurrentHashMap<String, Unit>()

    fun getPort(): Int = serverPort

    /**
     * Gives each accepted socket its own thread so a long transfer does not hold up accept.
     */
    private fun startClientThread(socket: Socket, file: File, onMessageReceived: (String) -> Unit) =
        Thread {
            handleClient(socket, file, onMessageReceived)
        }.apply { start() }

    /**
     * Wire format is a modified-UTF type string, matched case-insensitively. TEXT is followed by
     * one UTF string; FILE is followed by a UTF name, an 8-byte length and the raw bytes. Replies
     * are UTF strings: "ok", "duplicate" or an unknown-type notice. The outer finally closes the
     * socket on every path, including the early returns.
     */
    private fun handleClient(socket: Socket, file: File, onMessageReceived: (String) -> Unit) {
        try {
            Timber.tag("Broadcast").d(
                "Broadcast :::<- Connection from ${socket.remoteSocketAddress} - ${socket.localSocketAddress} - ${socket.isConnected}"
            )
            if (socket.isConnected && !socket.isClosed) {
                val input = DataInputStream(socket.getInputStream())
                val output = DataOutputStream(socket.getOutputStream())

                // readUTF expects the 2-byte length prefix that writeUTF produces. Anything else
                // fails here and ends in the catch below.
                val typeReceived = input.readUTF()
                when (typeReceived.uppercase()) {
                    "TEXT" -> {
                        val message = input.readUTF()
                        // Serializes the callback and the parse across client threads that share
                        // this instance.
                        synchronized(this) {

                            Timber.tag("Broadcast").d("Broadcast ::: Received TEXT: $message")
                            onMessageReceived(message)
                            // "ok" is sent only when the text parses as MessageTCP JSON; otherwise
                            // the peer gets no reply before the socket closes.
                            if (parseMessage(message)) {
                                output.writeUTF("ok")
                                output.flush()
                            }
                        }
                    }

                    "FILE" -> {
                        val fileName = input.readUTF()
                        val fileSize = input.readLong()

                        // Rejects names that resolve outside the directory, such as "../x". No
                        // reply is written; the peer only sees the socket close.
                        if (!isInsideDir(file, fileName)) {
                            Timber.tag("Broadcast").i(
                                "Broadcast ::: Rejecting file name outside share dir: $fileName from ${socket.remoteSocketAddress}"
                            )
                            return
                        }

                        // putIfAbsent makes the check and the claim one atomic step. Only the
                        // first connection for a name proceeds, and any later one gets "duplicate"
                        // while the first is still running.
                        if (receivingFiles.putIfAbsent(fileName, Unit) != null) {
                            Timber.tag("Broadcast").i(
                                "Broadcast ::: Already receiving $fileName — rejecting duplicate connection from ${socket.remoteSocketAddress}"
                            )
                            output.writeUTF("duplicate")
                            output.flush()
                            return
                        }
                        // This finally releases the name claim even when something throws before
                        // the inner transfer try begins, such as reading message history or
                        // opening the output file.
                        try {

                        // mkdirs runs only when the directory is missing; both branches resolve
                        // the same child path.
                        val outFile = if (!file.exists()) {
                            file.mkdirs()
                            File(file, fileName)
                        } else {
                            File(file, fileName)
                        }

                        // Removes every pending REQUEST_FILE whose JSON payload names this file,
                        // so it no longer counts as outstanding. A payload that fails to parse
                        // counts as not matching. Matches are collected first and removed
                        // afterwards, so the history is never changed while it is being iterated.
                        BroadcastApplication.getInstance().getClientService()?.let { clientService ->
                            val removeArrayList: ArrayList<MessageTCP> = arrayListOf()
                            clientService.getMessageHistory()?.let {
                                for (message in it.iterator()) {
                                    if (message.command == CommandTCP.REQUEST_FILE) {
                                        val requested = try {
                                            val file = Gson().fromJson(message.classObject.toString(), AuxRequestFile::class.java)
                                            file?.file == fileName
                                        } catch (e: Exception) {
                                            false
                                        }
                                        if (requested) {
                                            removeArrayList.add(message)
                                        }
                                    }
                                }
                                for (message in removeArrayList) {
                                    it.remove(message)
                                }
                            }
                        }

                        callbacks.forEach { (key, value) ->
                            if (key.file == fileName) value.onStart()
                        }

                        // stop the NSD service once no file request is pending
                        val pendingRequests = BroadcastApplication.getInstance().getClientService()
                            ?.getMessageHistory()
                            ?.count { it.command == CommandTCP.REQUEST_FILE } ?: 0
                        // The count runs after the removal above, so only pending requests for
                        // other file names keep discovery running.
                        if (pendingRequests == 0) {
                            BroadcastApplication.getInstance().getNsdService()?.stopDiscovery()
                        }

                        // Opening the stream truncates any existing file with the same name.
                        val output1 = FileOutputStream(outFile)
                        var received = false
                        try {
                            // Each read may return fewer than 64 KiB, so the loop adds up bytes
                            // until fileSize is reached or the peer closes the stream.
                            val buffer = ByteArray(64 * 1024)
                            var bytesReadTotal = 0L
                            var bytesRead: Int
                            while (bytesReadTotal < fileSize) {
                                bytesRead = input.read(buffer)
                                if (bytesRead == -1) break
                                output1.write(buffer, 0, bytesRead)
                                bytesReadTotal += bytesRead
                                // For example, 32768 of 131072 bytes gives 25. When fileSize is 0
                                // the loop never runs, so there is no division, and the empty file
                                // counts as complete.
                                val progress = ((bytesReadTotal.toFloat() / fileSize) * 100).toInt()
                                // A listener that throws is only logged, so the transfer keeps
                                // going.
                                try {
                                    callbacks.forEach { (key, value) ->
                                        if (key.file == fileName) value.onProgress(progress, fileSize.toFloat())
                                    }
                                } catch (e: Exception) {
                                    Timber.tag("Broadcast").e(e)
                                }
                            }

                            // Fewer bytes than fileSize means the peer closed the stream early.
                            if (bytesReadTotal >= fileSize) {
                                // Closed before listeners get the file so all bytes are written
                                // first. The second close in finally then does nothing.
                                output1.close()
                                Timber.tag("Broadcast").d(
                                    "Broadcast ::: File received: ${outFile.absolutePath} ($fileSize bytes)"
                                )
                                output.writeUTF("ok")
                                // Each matching listener gets the file once and is removed, so a
                                // later transfer of the same name will not reach it.
                                callbacks.forEach { (key, value) ->
                                    if (key.file == fileName) {
                                        value.onFileReceived(outFile)
                                        callbacks.remove(key)
                                    }
                                }
                                output.flush()
                                // Set last, so an exception from a listener or from the reply
                                // leaves this false and sends the transfer down the failure path.
                                received = true
                            } else {
                                Timber.tag("Broadcast").i(
                                    "Broadcast ::: Incomplete transfer for $fileName: received $bytesReadTotal of $fileSize bytes"
                                )
                            }
                        } finally {
                            try {
                                output1.close()
                            } catch (e: Exception) {
                                Timber.tag("Broadcast").e(e)
                            }
                            // Frees the name for a new transfer before the cleanup below.
                            receivingFiles.remove(fileName)
                            // On failure, each matching listener gets onStop and is dropped, and
                            // the partial file is deleted.
                            if (!received) {
                                Timber.tag("Broadcast").e(
                                    "Broadcast ::: Mid-transfer failure for $fileName — triggering onError so caller falls back to internet"
                                )
                                callbacks.forEach { (key, value) ->
                                    if (key.file == fileName) {
                                        try {
                                            value.onStop()
                                        } catch (e: Exception) {
                                            Timber.tag("Broadcast").e(e)
                                        }
                                        callbacks.remove(key)
                                    }
                                }
                                if (outFile.exists()) {
                                    outFile.delete()
                                    Timber.tag("Broadcast").d("Broadcast ::: Deleted partial file: ${outFile.absolutePath}")
                                }
                            }
                        }
                        } finally {
                            receivingFiles.remove(fileName)
                        }
                    }

                    else -> {
                        Timber.tag("Broadcast").i("Broadcast ::: Unknown type received: $typeReceived")
                        output.writeUTF("❌ Unknown type")
                        output.flush()
                    }
                }

                // Closing a socket stream also closes the socket, so the finally below finds it
                // already closed.
                input.close()
                output.close()
            }
        } catch (e: Exception) {
            Timber.tag("Broadcast").e("Broadcast ::: Error with client: ${e.localizedMessage}")
            Timber.tag("Broadcast").e(e)
        } finally {
            // Runs after early returns as well, so the socket is closed on every path out of the
            // method.
            try {
                if (!socket.isClosed) {
                    Timber.tag("Broadcast").d("Broadcast ::: Closing socket ${socket.remoteSocketAddress}")
                    socket.close()
                }
            } catch (e: Exception) {
                Timber.tag("Broadcast").e("Broadcast ::: Error closing socket: ${e.localizedMessage}")
            }
        }
        Timber.tag("Broadcast").d("Broadcast ::: (*) Ready for next client...")
    }

    /**
     * Canonicalizing resolves "..", "." and symlinks before the prefix check. The trailing
     * separator stops a sibling such as "share2" from matching "share". It also rejects an empty
     * name, which resolves to the base itself. For example, base /data/share with name "../x"
     * becomes /data/x and is rejected.
     */
    private fun isInsideDir(baseDir: File, name: String): Boolean {
        val base = baseDir.canonicalFile
        val target = File(base, name).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * Forwards the broadcast to a peer NSD reports; a null serviceInfo sends nothing.
     */
    private fun handleFoundForBroadcast(tcpMessage: MessageTCP, serviceInfo: NsdServiceInfo?) {
        Timber.tag("Broadcast").d("Broadcast ::: Service remote found --> %s", serviceInfo)
        serviceInfo?.let {
            sendToServer(it, tcpMessage)
        }
    }

    /**
     * Same forwarding as for broadcasts, used by findResponse.
     */
    private fun handleFoundForResponse(tcpMessage: MessageTCP, serviceInfo: NsdServiceInfo?) {
        Timber.tag("Broadcast").d("Broadcast ::: Service remote found --> %s", serviceInfo)
        serviceInfo?.let {
            sendToServer(it, tcpMessage)
        }
    }

    /**
     * Runs on the thread from start3 and blocks in accept. The directory is looked up again for
     * each connection. Any exception ends the loop, including the one accept throws when stop
     * closes the socket.
     */
    private fun runServer(onMessageReceived: (String) -> Unit) {
        try {
            serverSocket = ServerSocket(0)
            Timber.tag("Broadcast").i(
                "Broadcast :::: Listen my server socket on port : ${serverSocket.localSocketAddress} : ${serverPort}"
            )
            while (running) {
                val socket = serverSocket.accept()
                val file = BroadcastApplication.getInstance().getShareDir()
                    ?: BroadcastApplication.getInstance().getFilesDir()
                startClientThread(socket, file, onMessageReceived)
            }
        } catch (e: Exception) {
            Timber.tag("Broadcast").e("Broadcast ::: Something wrong at created server socket -> ${e.localizedMessage}")
            e.printStackTrace()
        }
    }

    /**
     * Sends only when the resolved service has a host address and a positive port. It dispatches
     * through the client service with no callback, and failures are logged rather than thrown.
     */
    private fun sendToServer(serviceInfo: NsdServiceInfo, tcpMessage: MessageTCP) {
        try {
            Timber.tag("Broadcast").d("Broadcast ::: trying connect to server -> %s", "${serviceInfo.host}:${serviceInfo.port}")
            val ip = serviceInfo.host.hostAddress
            val port = serviceInfo.port
            if (ip != null && port > 0) {
                BroadcastApplication.getInstance().getClientService()
                    ?.dispatch(ip, port, tcpMessage, null)
            }
        } catch (e: Exception) {
            Timber.tag("Broadcast").e("Broadcast ::: Error connection %s", e.localizedMessage)
            Timber.tag("Broadcast").e(e)
        }
    }

    /**
     * Reaches peers three ways: it pushes onto the message stack, sends through the client
     * service, and adds an NSD listener so peers found later also get the message. Each call adds
     * another listener.
     */
    fun sendToAll(message: MessageTCP) {
        Timber.tag("Broadcast")
            .d("Broadcast :::-> send message to all devices $message -> sizeBefore -> ${BroadcastApplication.getInstance().getClientService()?.getSessions()?.size}")
        messageStack.pushMessage(message)
        BroadcastApplication.getInstance().getClientService()?.sendMessage(message, false)
        BroadcastApplication.getInstance().getNsdService()?.addListener { serviceInfo ->
            handleFoundForBroadcast(message, serviceInfo)
        }
    }

    /**
     * Returns true only if Gson parses the string as MessageTCP without throwing; the parsed
     * object is discarded.
     */
    fun parseMessage(value: String): Boolean {
        try {
            Gson().fromJson(value, MessageTCP::class.java)
            return true
        } catch (e: Exception) {
            Timber.tag("Broadcast").e(e)
            return false
        }
    }

    /**
     * Each entry whose stored message equals messageTCP is passed by key to takeTemporaryMessage.
     */
    fun removeMessage(messageTCP: MessageTCP) {
        messageStack.messageMap.forEach {
            if (it.value.getMessage() == messageTCP) {
                messageStack.takeTemporaryMessage(it.key)
            }
        }
    }

    /**
     * The callback is registered before the coroutine starts, so a file that arrives quickly can
     * still find it. The coroutine looks up hosts recorded for this url and file name and
     * dispatches to each one directly. It also sends through the client service and adds an NSD
     * listener for peers found later.
     */
    fun requestFile(file: AuxRequestFile, callback: FileTransferListener) {
        callbacks[file] = callback
        scope.launch {
            val database = NetworkingDatabase.getInstance(BroadcastApplication.getInstance())
            val filesDisposabilityDao = database.filesDisposabilityDao()

            val hosts = filesDisposabilityDao.findByUrlAndNameFile(file.url, file.file)
            Timber.tag("Broadcast")
                .d("Broadcast :::-> send message to find a file $file Host possibles by DB : ${hosts.size}")
            // The request's JSON tree is the payload that handleClient later parses back into
            // AuxRequestFile when clearing pending requests.
            val tcpMessage = MessageTCP.Builder(
                true,
                CommandTCP.REQUEST_FILE,
                Gson().toJsonTree(file),
                TypeTCP.IN,
                "I need this file"
            ).build()
            messageStack.pushMessage(tcpMessage)
            BroadcastApplication.getInstance().getClientService()?.sendMessage(tcpMessage, true)
            if (hosts.isNotEmpty()) {
                hosts.forEach {
                    BroadcastApplication.getInstance().getClientService()
                        ?.dispatch(it.ip, it.port, tcpMessage, null)
                }
            }

            BroadcastApplication.getInstance().getNsdService()?.addListener { serviceInfo ->
                Timber.tag("Broadcast").d("Broadcast ::: Service remote found to manage files --> %s", serviceInfo)
                serviceInfo?.let {
                    sendToServer(it, tcpMessage)
                }
            }
        }
    }

    /**
     * Like sendToAll but passes true to sendMessage and forwards through handleFoundForResponse.
     */
    fun findResponse(message: MessageTCP) {
        //send broadcast
        Timber.tag("Broadcast").d("Broadcast :::-> send message to find a response $message")
        messageStack.pushMessage(message)
        BroadcastApplication.getInstance().getClientService()?.sendMessage(message, true)
        BroadcastApplication.getInstance().getNsdService()?.addListener { serviceInfo ->
            handleFoundForResponse(message, serviceInfo)
        }
    }

    /**
     * Sends to one address only, with no push onto the message stack and no NSD listener.
     */
    fun sendToHost(message: MessageTCP, host: String, port: Int) {
        Timber.tag("Broadcast").d("Broadcast :::-> send message to specific IP $message")
        BroadcastApplication.getInstance().getClientService()?.dispatch(host, port, message, null)
    }

    /**
     * running is set before the thread starts so the accept loop runs at least once. This returns
     * at once, and getPort stays -1 until the thread has created the socket.
     */
    fun start3(onMessageReceived: (String) -> Unit) {
        running = true
        Thread {
            runServer(onMessageReceived)
        }.start()
    }

    /**
     * Closing the socket makes a blocked accept throw, which ends runServer. Client threads that
     * are already running are left to finish.
     */
    fun stop() {
        Timber.tag("Broadcast").i("Broadcast :::: Killing my server socket on port : ${serverPort}")
        running = false
        try {
            serverSocket.close()
        } catch (e: Exception) {
            Timber.tag("Broadcast").e(e)
        }
    }

}
