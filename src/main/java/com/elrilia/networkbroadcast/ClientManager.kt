/*
 * Sends one text message or one file to a remote host over a new TCP socket per call, each on its
 * own background thread. connect checks the target and starts connectAndSend on a new thread. For
 * OUT messages, connectAndSend first asks the server callback for a class object. It then opens
 * the socket, builds a send thread, records it in threads before starting it, and the thread
 * removes itself when done. Text sends are dropped if the same message went to the same address
 * within 40 seconds, checked first in recentSends and then in the logged transactions; otherwise
 * each file send and each passing text send is logged to the database through scope.
 */
package com.elrilia.networkbroadcast

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.elrilia.networkbroadcast.room.NetworkingDatabase
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber
import storage.LogTransactions as LogTransaction

class ClientManager {
    /**
     * Holds only in-flight sends, keyed by their socket; each send removes its own entry once it
     * finishes or fails, and broadcast and killAll read this map.
     */
    private val threads = ConcurrentHashMap<Socket, Thread>()
    /**
     * SupervisorJob keeps one failed database insert from cancelling later inserts launched on
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a message identity key to the time it was last accepted for sending, for the 40-second
     * duplicate check in sendText.
     */
    private val recentSends = ConcurrentHashMap<String, Long>()

    fun connect(
        ipAddress: String?,
        port: Int,
        messageTCP: MessageTCP?,
        fileTransfer: File? = null,
        onMessageDelivered: (String) -> Unit,
        onError: (java.lang.Exception) -> Unit = {}
    ) {
        // A null or empty address or a zero port fails at once on the caller's thread, and no
        // thread is started.
        if (ipAddress.isNullOrEmpty() || port==0) {
            Timber.tag("Broadcast").e("Broadcast ::: Sorry we have not the information server to connect")
            onError(java.lang.Exception("No parameters required"))
        } else {
            // The socket connect and the send both block, so they run off the caller's thread; the
            // callbacks are therefore invoked from background threads.
            Thread { connectAndSend(messageTCP, ipAddress, port, fileTransfer, onMessageDelivered, onError) }.start()
        }
    }

    private fun connectAndSend(
        messageTCP: MessageTCP?,
        ipAddress: String,
        port: Int,
        fileTransfer: File?,
        onMessageDelivered: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        try {
            // OUT messages go through an extra asynchronous step: the class object is fetched
            // first, and connecting happens inside that callback.
            if (messageTCP != null && messageTCP.type == TypeTCP.OUT) {
                BroadcastApplication.getInstance().getServerCallback()?.requestClassObject { classTransfer ->
                    connectAndSendWithClass(messageTCP, ipAddress, port, fileTransfer, onMessageDelivered, onError, classTransfer)
                }
            } else {
                // With no message given, a default INFO message of type IN is sent.
                val messageNew = messageTCP
                    ?: MessageTCP.Builder(false, CommandTCP.INFO, null, TypeTCP.IN, null).build()

                val socket = openSocket(ipAddress, port)
                if (socket != null) {
                     // Read timeout in milliseconds: 3 seconds for a text reply, 15 seconds when a
                     // file is being written.
                     socket.soTimeout = if (fileTransfer == null) 3000 else 15000
                     val thread = if (fileTransfer == null) {
                        startTextSend(socket, messageNew, onMessageDelivered, onError)
                     } else {
                        startFileSend(socket, messageNew, fileTransfer, onMessageDelivered, onError)
                     }

                    // Registering before start means the thread cannot remove its entry before it
                    // has been added.
                    register(thread, socket)
                    thread.start()
                }
            }

        } catch (e: Exception) {
            Timber.tag("Broadcast").e(e)
            onError.invoke(e)
        }
    }

    private fun connectAndSendWithClass(
        messageTCP: MessageTCP,
        ipAddress: String,
        port: Int,
        fileTransfer: File?,
        onMessageDelivered: (String) -> Unit,
        onError: (Exception) -> Unit,
        classTransfer: JsonElement?
    ) {
        // apply sets classObject on the caller's own MessageTCP and returns that same object.
        val messageNew = messageTCP.apply { classObject = classTransfer }
        val socket = openSocket(ipAddress, port)
        if (socket != null) {
            socket.soTimeout = if (fileTransfer == null) 3000 else 15000
            val thread = if (fileTransfer == null) {
                startTextSend(socket, messageNew, onMessageDelivered, onError)
            } else {
                startFileSend(socket, messageNew, fileTransfer, onMessageDelivered, onError)
            }

            register(thread, socket)
            thread.start()
        }
    }

    private fun openSocket(ipAddress: String, port: Int): Socket {
        val socket = Socket()
        val hostname = ipAddress.removePrefix("/") // arregla el caso / de andrid
        val address = InetSocketAddress(hostname, port)
        // Waits at most 5 seconds for the connection; a failure throws and reaches the catch in
        // connectAndSend, which calls onError.
        socket.connect(address, 5000)
        return socket
    }

    private fun startFileSend(
        socket: Socket,
        messageNew: MessageTCP,
        fileTransfer: File,
        onMessageDelivered: (String) -> Unit,
        onError: (Exception) -> Unit
    ): Thread {
        // The database handle is fetched on the calling thread and passed into the send thread.
        val networkingDatabase = NetworkingDatabase.getInstance(BroadcastApplication.getInstance())

        val thread = Thread {
            sendFile(socket, messageNew, fileTransfer, networkingDatabase, onMessageDelivered, onError)
        }
        return thread
    }

    private fun sendFile(
        socket: Socket,
        messageNew: MessageTCP,
        fileTransfer: File,
        networkingDatabase: NetworkingDatabase,
        onMessageDelivered: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        try {
            // Falls back to the address's string form without its leading slash when hostAddress
            // is null.
            val ip = socket.inetAddress.hostAddress ?: socket.inetAddress.toString().removePrefix("/")
            Timber.tag("Broadcast").d("Broadcast :::-> Send file to ${socket.inetAddress}:${socket.port} - ${socket.isConnected} < ${Gson().toJson(messageNew)} > _ File : <${fileTransfer.absolutePath}>")
            // The log insert runs asynchronously, so it may finish after the file bytes are
            // written.
            scope.launch {
                networkingDatabase.logTransactionDao().insert(LogTransaction(0, TypeTCP.OUT, messageNew.command, Gson().toJson(messageNew), ip, socket.port, System.currentTimeMillis()))
            }
            synchronized(socket) {
                if (socket.isConnected && !socket.isClosed) {
                    val dos = DataOutputStream(socket.getOutputStream())
                    val fis = FileInputStream(fileTransfer)
                    fis.use {

                    // Wire layout for a file: the marker FILE, the file name, its length as a
                    // long, then the raw bytes.
                    dos.writeUTF("FILE")
                    dos.writeUTF(fileTransfer.name)
                    dos.writeLong(fileTransfer.length())

                    val buffer = ByteArray(65536)
                    var bytesRead: Int
                    // Copies in 64 KiB chunks until read returns -1; for example, a 150000-byte
                    // file goes out as 65536, 65536 and 18928 bytes.
                    while (fis.read(buffer).also { bytesRead = it } != -1) {
                        dos.write(buffer, 0, bytesRead)
                    }
                    }
                    dos.flush()
                    // Closing the socket's output stream also closes the socket; no reply is read
                    // for files, and the literal ok is delivered instead.
                    dos.close()
                    threads.remove(socket)
                    socket.close()
                    Timber.tag("Broadcast").d("Broadcast ::: File sent")
                    onMessageDelivered.invoke("ok")
                }
            }
        } catch (e: Exception) {
            Timber.tag("Broadcast").e("Broadcast ::: Something wrong at try connect --> ${e.localizedMessage}")
            Timber.tag("Broadcast").e(e)
            threads.remove(socket)
            try {
                if (!socket.isClosed) {
                    socket.close()
                }
            } catch (ex: Exception) {
                Timber.tag("Broadcast").e(ex)
            }
            onError.invoke(e)
        }
    }

    private fun startTextSend(
        socket: Socket,
        messageNew: MessageTCP,
        onMessageDelivered: (String) -> Unit,
        onError: (Exception) -> Unit
    ): Thread {

        val networkingDatabase = NetworkingDatabase.getInstance(BroadcastApplication.getInstance())

        val thread = Thread {
            sendText(socket, messageNew, networkingDatabase, onMessageDelivered, onError)
        }
        return thread
    }

    private fun sendText(
        socket: Socket,
        messageNew: MessageTCP,
        networkingDatabase: NetworkingDatabase,
        onMessageDelivered: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        try {
            val ip = socket.inetAddress.hostAddress ?: socket.inetAddress.toString().removePrefix("/")

            val messageNewJson = MessageTCP.toWireJson(messageNew)

            // The key is remote ip, port, command and the hashes of classObject's text and of the
            // message's own text, so only a repeat of the same message shares a key.
            val id = "$ip:${socket.port}:${messageNew.command.value}:${messageNew.classObject?.toString().hashCode()}:${messageNew.message.hashCode()}"
            val now = System.currentTimeMillis()

            // Forget in-memory sends older than 40 seconds
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Pruning runs before the lookup, so an entry stored at t=0 is gone by t=41000 and
                // the same message is accepted again.
                recentSends.entries.removeIf { now - it.value > 40000 }
            }

            // putIfAbsent checks and stores in one atomic step, so two threads sending the same
            // message at once cannot both pass. For example, a send at t=0 stores 0, and the same
            // id at t=30000 finds 0 and is suppressed.
            val oldTime = recentSends.putIfAbsent(id, now)
            // A suppressed send closes its socket and returns without calling onMessageDelivered
            // or onError.
            if (oldTime != null) {
                Timber.tag("Broadcast").e("Broadcast suppressed (in-memory dedup): $id")
                threads.remove(socket)
                try {
                    if (!socket.isClosed) {
                        socket.close()
                    }
                } catch (e: Exception) {
                }
                return
            }

            // Also matches sends recorded in the database within the last 40 seconds by exact
            // JSON, command, address and port. runBlocking holds this worker thread until the
            // query returns.
            val exists = runBlocking { networkingDatabase.logTransactionDao().findMatching(TypeTCP.OUT, ip, socket.port, messageNew.command, messageNewJson, now - 40000) }
            if (exists != null) {
                Timber.tag("Broadcast").e("Broadcast no sent because is recently $exists")
                threads.remove(socket)
                try {
                    if (!socket.isClosed) {
                        socket.close()
                    }
                } catch (e: Exception) {
                }
                return
            }

            Timber.tag("Broadcast").d("Broadcast :::-> Send text to ${socket.inetAddress}:${socket.port}  (${socket.localPort}) - ${socket.isConnected} < $messageNewJson >")
            // The row is inserted only after both checks pass, so later sends of the same message
            // are matched against it.
            scope.launch {
                networkingDatabase.logTransactionDao().insert(LogTransaction(0, TypeTCP.OUT, messageNew.command, messageNewJson, ip, socket.port, System.currentTimeMillis()))
            }
            synchronized(socket) {
                if (socket.isConnected && !socket.isClosed) {
                    val dos = DataOutputStream(socket.getOutputStream())
                    val dis = DataInputStream(socket.getInputStream())

                    // Wire layout for text: the marker TEXT, then the JSON, each written with
                    // writeUTF.
                    dos.writeUTF("TEXT")
                    // writeUTF throws for JSON over 65535 encoded bytes; the outer catch then logs
                    // it, closes the socket and hands it to onError.
                    dos.writeUTF(messageNewJson)
                    dos.flush()
                    try {
                        // Blocks for the single UTF reply, for up to the 3-second read timeout set
                        // in connectAndSend.
                        val response = dis.readUTF()
                        onMessageDelivered.invoke(response)
                    } catch (e: Exception) {
                        // A missing or failed reply is only logged; neither onMessageDelivered nor
                        // onError is called.
                        Timber.tag("Broadcast").e("Broadcast client error receiving response: ${e.localizedMessage}")
                        threads.remove(socket)
                    } finally {
                        Timber.tag("Broadcast").d("Broadcast ::: Closing socket after sent TEXT")
                        dos.close()
                        dis.close()
                        threads.remove(socket)
                        socket.close()
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag("Broadcast").e("Broadcast ::: Something wrong at try connect --> ${e.localizedMessage}")
            Timber.tag("Broadcast").e(e)
            threads.remove(socket)
            try {
                if (!socket.isClosed) {
                    socket.close()
                }
            } catch (ex: Exception) {
                Timber.tag("Broadcast").e(ex)
            }
            onError.invoke(e)
        }
    }

    /**
     * Must run before the thread starts; a later call would re-add an entry the finished thread
     * already removed.
     */
    fun register(thread: Thread, socket: Socket) {
        threads[socket] = thread
    }

    fun broadcast(messageNew: MessageTCP) {
        Timber.tag("Broadcast").d("We'll send message to socket connected before ${threads.size} -> $messageNew")

        // ConcurrentHashMap lets entries be removed during this loop, including by the error
        // callbacks below, which run later on other threads.
        for ((socketTest, thread) in threads) {
            Timber.tag("Broadcast").d("Trying send message to socket connected before ${socketTest.inetAddress}:${socketTest.port} ---> $socketTest : $thread")
            // Opens a new connection to each registered socket's remote address and port rather
            // than reusing the socket.
            connect(socketTest.inetAddress.hostAddress, socketTest.port, messageNew, onMessageDelivered = {
                Timber.tag("Broadcast").d("Message delivered")
            }, onError = { e ->
                try {
                    // If the resend fails, the original send is interrupted, its socket is closed
                    // and its entry is dropped.
                    thread.interrupt()
                } catch (e: Exception) {
                    Timber.tag("Broadcast").e(e)
                }
                try {
                    socketTest.close()
                } catch (e: Exception) {
                    Timber.tag("Broadcast").e(e)
                }
                threads.remove(socketTest)
            })
        }
    }

    fun killAll() {
        Timber.tag("Broadcast").e("Killing all clients before because to terminate ClientManager")
        // Removing through the iterator deletes each entry while walking the live map; each step
        // has its own try, so one failure does not stop the others.
        val iterator = threads.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val socketTest = entry.key
            val thread = entry.value
            try {
                thread.interrupt()
            } catch (e: Exception) {
                Timber.tag("Broadcast").e(e)
            }
            try {
                socketTest.close()
            } catch (e: Exception) {
                Timber.tag("Broadcast").e(e)
            }
            try {
                iterator.remove()
            } catch (e: Exception) {
                Timber.tag("Broadcast").e(e)
            }
        }
    }

    /**
     * Returns the live map itself, so callers see later changes and their changes affect this
     * manager.
     */
    fun getThreads(): ConcurrentHashMap<Socket, Thread> {
        return threads
    }
}
