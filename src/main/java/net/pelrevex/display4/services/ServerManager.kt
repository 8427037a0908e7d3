/*
 * Runs a small line-based TCP message hub. start launches a thread that binds a listening socket
 * and accepts peers, and each accepted socket gets its own thread. That thread reads lines until
 * they parse as a Message in JSON, answers "ok" and passes the text to the callback. broadcast
 * writes a Message as one JSON line to every socket in the shared clients list; when that list is
 * empty, it discovers services through NSD and sends with SocketClient instead. stop shuts down
 * the listener, the peer sockets and the outgoing client.
 */
package net.pelrevex.display4.services

import android.net.nsd.NsdServiceInfo
import com.google.gson.Gson
import logging.LogHub
import messaging.Message
import messaging.SocketClient
import net.pelrevex.display4.core.TheApp
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

class ServerManager {

    /**
     * Stays null until acceptLoop binds it on the background thread, so right after start returns
     * the port can still read as -1.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Shared by the accept thread, the per-client threads and broadcast callers. Copy-on-write
     * lets broadcast iterate while other threads add or remove entries, and an entry may be null
     * if accept yields null.
     */
    private val clients = CopyOnWriteArrayList<Socket?>()
    /**
     * Checked only between accept calls. Clearing it alone does not wake a blocked accept, so stop
     * also closes the server socket.
     */
    private var running = false
    /**
     * Holds the most recent outgoing connection made after NSD discovery. Each discovered service
     * replaces it, and stop closes only the one held here.
     */
    private var client: SocketClient? = null

    private fun getLocalPort(): Int {
        return this.serverSocket?.localPort ?: -1
    }

    /**
     * A thread per connection keeps a slow peer from blocking the accept loop.
     */
    private fun handleClient(socket: Socket, onMessageReceived : (String) -> Unit) {
        Thread {
            serveClient(socket, this, onMessageReceived)
        }.start()
    }

    private fun connectToService(serviceInfo: NsdServiceInfo, message: Message) {
        try {
            LogHub.tag("Broadcast").info("Broadcast ::: trying connect to server -> %s" , serviceInfo.toString())

            val address = serviceInfo.host.hostAddress
            val port = serviceInfo.port

            // A service whose host has no resolved address, or whose port is not positive, is
            // skipped without trying to connect.
            if(address != null && port > 0) {
                client = SocketClient(address, port, message)
                client!!.send {
                    LogHub.tag("Broadcast").info("Broadcast ::: Message delivered on the destination : %s", it)
                }
            }
        }catch(e : Exception) {
            LogHub.tag("Broadcast").warn("Broadcast ::: Error connection %s", e.localizedMessage)
            LogHub.tag("Broadcast").error(e)
        }
    }

    /**
     * Each peer gets one JSON line, and the code then waits for one reply line. After that both
     * streams are closed and the socket leaves clients, so a peer receives at most one broadcast
     * per connection.
     */
    fun broadcast(message: Message) {
        LogHub.tag("Broadcast").info("Broadcast ::: send message to all $message -> ${clients.size}")
        if(clients.size > 0) {
            for (socket in clients) {
                try {
                    val output = PrintWriter(OutputStreamWriter(socket!!.getOutputStream()), true)
                    val input = BufferedReader(InputStreamReader(socket.getInputStream()))
                    output.println(Gson().toJson(message))
                    try {
                        val response = input.readLine()
                    }catch(ex : Exception) {
                        LogHub.tag("Broadcast").warn("Broadcast client error ${ex.localizedMessage}")
                    }finally {
                        output?.close()
                        input?.close()
                        clients.remove(socket)
                    }
                }catch(e : Exception) {
                    LogHub.tag("Broadcast").error(e)
                }
            }
        }else {
            // With no connected peers, sending falls back to discovery. The callback may fire once
            // for each service found, and each one is sent this same message.
            if (TheApp.getInstance().nsdService != null) {
                TheApp.getInstance().nsdService!!.startDiscovery {
                    LogHub.tag("Broadcast").info("Broadcast ::: Service remote found --> %s", it)
                    it?.let {
                        connectToService(it, message)
                    }
                }
            }
        }
    }

    /**
     * Gson throws on truncated JSON such as {"a": and returns null for empty input, so both count
     * as not yet a message. Once the next line completes the object, the result becomes true.
     */
    fun isValidMessage(jsonString: String) : Boolean {
        return try {
            Gson().fromJson(jsonString, Message::class.java) != null
        }catch(e : Exception) {
            false
        }
    }

    companion object {

        private fun acceptLoop(serverManager : ServerManager, onMessageReceived : (String) -> Unit) {
            try {
                // Port 0 lets the system pick any free port, which getPort reports once this line
                // has run.
                serverManager.serverSocket = ServerSocket(0)
                LogHub.tag("Broadcast").debug("Broadcast :::: Listen my server socket on port : ${serverManager.getLocalPort()}")
                // Closing the socket in stop makes a blocked accept throw, so the loop ends
                // through the catch below.
                while (serverManager.running) {
                    val clientSocket = serverManager.serverSocket?.accept()
                    serverManager.clients.add(clientSocket)
                    clientSocket?.let {
                        serverManager.handleClient(clientSocket, onMessageReceived)
                    }
                }
            }catch(e : Exception) {
                LogHub.tag("Broadcast").warn("Broadcast ::: Something wrong at created server socket -> ${e.localizedMessage}")
                e.printStackTrace()
            }
        }

        private fun serveClient(socket: Socket, serverManager: ServerManager, onMessageReceived : (String) -> Unit) {
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(),"UTF-8"))
            val writer = PrintWriter(OutputStreamWriter(socket.getOutputStream()), true)
            try {
                LogHub.tag("Broadcast").info("Broadcast ::: I received a connection from ${socket.remoteSocketAddress} - ${socket.localSocketAddress} - ${socket.isConnected}")
                if(socket.isConnected) {
                    // Lines are joined without newlines, so a message split across several lines
                    // is rebuilt as one JSON string.
                    val buffer = StringBuffer()
                    // Read lines until the collected text parses as a complete message
                    while (true) {
                        // If the stream ends before a complete message arrives, this throws; the
                        // catch then removes the socket.
                        val line = reader.readLine()!!
                        buffer.append(line)
                        val content = buffer.toString()
                        if(!serverManager.isValidMessage(content)) continue
                        // The peer gets its acknowledgement before the callback runs.
                        writer.println("ok")
                        writer.flush()
                        // Locking on the manager makes callbacks from different client threads run
                        // one at a time.
                        synchronized(serverManager) {
                            onMessageReceived(buffer.toString())
                        }
                        // Only one message is read per connection. The finally block then closes
                        // the streams, and closing them closes the socket too.
                        break
                    }
                }
                LogHub.tag("Broadcast").info("Broadcast ::: Waiting for next client message...")
            }catch(e : Exception) {
                LogHub.tag("Broadcast").warn("Broadcast ::: Something wrong : ${e.printStackTrace()}")
                serverManager.clients.remove(socket)
            }finally {
                try {
                    LogHub.tag("Broadcast").info("Broadcast ::: Close connection with socket ... ${socket.remoteSocketAddress}")
                    serverManager.clients.remove(socket)
                    reader.close()
                    writer.close()
                }catch(e : Exception) {
                    LogHub.tag("Broadcast").warn("Broadcast ::: error ${e.localizedMessage}")
                    LogHub.tag("Broadcast").error(e)
                }
            }

        }

    }

    fun stop() {
        LogHub.tag("Broadcast").debug("Broadcast :::: Killing my server socket on port : ${getLocalPort()}")
        // Cleared before the socket closes, so the accept loop does not go on after it wakes.
        running = false
        try {
            serverSocket?.close()
        }catch(_ : Exception) {
        }
        try {
            val it = clients.iterator()
            while (it.hasNext()) {
                try {
                    it.next()?.close()
                } catch (_: Exception) {
                }
            }
        }catch(e : Exception) {
        }
        try {
            client?.close()
        }catch(e : Exception) {
        }
    }

    fun getPort() : Int {
        return getLocalPort()
    }

    fun start(onMessageReceived : (String) -> Unit) {
        // Set before the thread starts so that the loop's first check passes.
        running = true
        Thread {
            acceptLoop(this, onMessageReceived)
        }.start()
    }
}
