/*
 * Keeps a Socket.IO connection open, fetching an auth token over REST before every attempt, and
 * publishes the connection state as a StateFlow and incoming events as a SharedFlow of
 * SocketEvent. connect, updateConfig and disconnect run under one lock and call launchConnect,
 * which runs beginConnection on the scope after an optional delay; beginConnection fetches the
 * token and openSocket registers the listeners. Each socket callback passes through a companion
 * function that carries the generation captured when its socket was created, so callbacks from a
 * closed or replaced socket do nothing. Disconnects and connect errors go to scheduleReconnect,
 * which drops the socket and retries with a jittered delay until the attempt limit is reached,
 * then giveUp stops.
 */
package com.elrilia.networkbroadcast.websocket

import app.websocket.CoroutineErrorHandler
import app.websocket.HttpClientFactory
import app.websocket.SocketEvent
import app.websocket.SocketLogger
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.elrilia.networkbroadcast.websocket.model.SocketTokenRequest
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default scope has a SupervisorJob, so one failed launch does not cancel later connection
 * jobs.
 */
class NetworkSocketClient @JvmOverloads constructor(
    config: SocketConfig,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineErrorHandler.getHandler())
) {

    enum class State { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }

    /**
     * Written under lock by updateConfig; beginConnection reads it without the lock, which is why
     * it is volatile.
     */
    @Volatile var config: SocketConfig = config
        private set

    private val lock = Any()

    private val stateFlow = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = stateFlow

    /**
     * Replay is 0, so events emitted while nothing collects are lost; DROP_OLDEST means tryEmit
     * never fails and never suspends.
     */
    private val eventChannel = MutableSharedFlow<SocketEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val events: SharedFlow<SocketEvent> = eventChannel

    /**
     * Receives token and connect failures, connect_error payloads and the give-up error; a full
     * buffer drops the oldest entry.
     */
    private val errors = MutableSharedFlow<Throwable>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    private val errorFlow: SharedFlow<Throwable> = errors

    /** Emits true once reconnecting has been given up; reset by connect(), disconnect() and updateConfig(). */
    private val _connecting = MutableStateFlow(false)
    val connecting: StateFlow<Boolean> = _connecting

    // ---- internal ----
    private var socket: Socket? = null
    /**
     * Counts retries scheduled since the last reset; onConnect, connect(), updateConfig() and
     * disconnect() set it back to 0, so the limit applies to consecutive failures.
     */
    private var reconnectAttempts = 0
    private var connectJob: Job? = null
    /**
     * Tells the client whether to keep trying; disconnect(), giveUp and non-retryable start
     * failures clear it, and beginConnection and scheduleReconnect check it.
     */
    private var shouldConnect = false

    /** Bumped every time the socket is closed/recreated, so stale callbacks and timers can be ignored. */
    private var generation = 0

    /**
     * Logs only real changes but always writes; the StateFlow ignores writes of an equal value
     * anyway.
     */
    private fun setState(newState: State) {
        val old = stateFlow.value
        if (old != newState) SocketLogger.debug("state $old -> $newState")
        stateFlow.value = newState
    }

    // ---------------------------------------------------------------------------------------------
    // Connect / disconnect / reconfigure
    // ---------------------------------------------------------------------------------------------

    /**
     * Start (or resume) connecting. Safe to call repeatedly; ignored if already
     * connected/connecting.
     */
    fun connect() = guarded("connect") {
        // Sets the intent even when already connected, so a later drop of that connection is
        // retried; in RECONNECTING the pending delayed job is replaced by an immediate attempt.
        synchronized(lock) {
            shouldConnect = true
            _connecting.value = false
            SocketLogger.debug("connect() requested, state=${stateFlow.value}")
            if (stateFlow.value == State.CONNECTED || stateFlow.value == State.CONNECTING) return@guarded
            reconnectAttempts = 0
            launchConnect(State.CONNECTING, 0)
        }
    }

    /**
     * Replace the configuration (e.g. new device id). If the
     * socket was active it is reopened with the new config.
     */
    fun updateConfig(newConfig: SocketConfig) = guarded("updateConfig") {
        synchronized(lock) {
            // Read before closeSocket, which leaves shouldConnect as it is, so an active client
            // reconnects with the new config.
            val wasActive = shouldConnect
            // Bumping the generation here makes an in-flight token fetch for the old config return
            // without opening a socket.
            closeSocket()
            reconnectAttempts = 0
            _connecting.value = false
            config = newConfig
            setState(State.DISCONNECTED)
            if (wasActive) {
                launchConnect(State.CONNECTING, 0)
            }
        }
    }

    /** Stop connecting and close the socket. */
    fun disconnect() = guarded("disconnect") {
        synchronized(lock) {
            SocketLogger.debug("disconnect() requested")
            shouldConnect = false
            _connecting.value = false
            closeSocket()
            reconnectAttempts = 0
            setState(State.DISCONNECTED)
        }
    }

    private fun launchConnect(
        state: State,
        delayMs: Long
    ) {
        setState(state)
        // Captured so that, once closeSocket or scheduleReconnect bumps the generation, this job's
        // open and its failure handling both become no-ops.
        val myGeneration = generation
        // Cancelling the previous job keeps at most one attempt pending.
        connectJob?.cancel()
        connectJob = scope.launch {
            try {
                if (delayMs > 0) delay(delayMs)
                beginConnection(myGeneration)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // VirtualMachineError such as OutOfMemoryError is not handled here and goes on to
                // the scope's handler.
                if (t is VirtualMachineError) throw t
                SocketLogger.error("Could not start the socket connection: ${t.message}", t)
                errors.tryEmit(t)
                // IllegalArgumentException covers the blank deviceId check in beginConnection; the
                // IllegalStateException for a missing token goes to the retry branch.
                if (t is IllegalArgumentException || t is LinkageError) {
                    // Configuration or linkage problem - retrying won't help, so stop instead of looping.
                    synchronized(lock) {
                        // Only stops if no newer connect or config change has happened since this
                        // job started.
                        if (myGeneration == generation) {
                            shouldConnect = false
                            setState(State.DISCONNECTED)
                        }
                    }
                } else {
                    scheduleReconnect(myGeneration)
                }
            }
        }
    }

    /**
     * org.json objects and arrays are reparsed from their text into Gson trees; other types become
     * primitives, and any unknown type falls back to its toString().
     */
    private class JsonConverter {
        /**
         * Converts one value from the org.json tree that socket.io-client-java
         * decodes incoming frames with into a Gson JsonElement.
         */
        fun toJsonElement(value: Any?): JsonElement? = when (value) {
            // Null stays Kotlin null rather than becoming JsonNull.
            null -> null
            is JSONObject -> JsonParser.parseString(value.toString())
            is JSONArray -> JsonParser.parseString(value.toString())
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    }

    companion object {
        private val jsonConverter = JsonConverter()

        private fun onConnect(
            myGeneration: Int,
            client: NetworkSocketClient,
            config: SocketConfig,
            args: Array<out Any>
        ) = guarded("on connect") {
            // A successful connect resets the attempt counter, so maxReconnectAttempts limits only
            // failures in a row.
            if (myGeneration != client.generation) return@guarded
            SocketLogger.debug("CONNECTED to ${config.normalizedBaseUrl} (${config.environment}) as ${config.deviceId}")
            client.reconnectAttempts = 0
            client.setState(State.CONNECTED)
        }

        private fun onDisconnect(
            client: NetworkSocketClient,
            myGeneration: Int,
            args: Array<out Any>
        ) = guarded("on disconnect") {
            // The generation check happens in scheduleReconnect under the lock, so a stale
            // socket's disconnect does nothing there.
            SocketLogger.debug("DISCONNECTED, reason: ${args.firstOrNull()}")
            client.scheduleReconnect(myGeneration)
        }

        private fun onConnectError(
            client: NetworkSocketClient,
            myGeneration: Int,
            args: Array<out Any>
        ) = guarded("on connect_error") {
            val err = args.firstOrNull()
            val description = "connect_error: $err"
            SocketLogger.warn(description)
            // A null payload becomes Exception("null"); a non-Throwable payload is wrapped in an
            // Exception holding its text.
            client.errors.tryEmit(err as? Throwable ?: Exception(err.toString()))
            client.scheduleReconnect(myGeneration)
        }

        private fun onConnected(
            myGeneration: Int,
            client: NetworkSocketClient,
            config: SocketConfig,
            args: Array<out Any>
        ) = guarded("on connected") {
            if (myGeneration != client.generation) return@guarded
            // This listener receives only payload arguments, with no event name, so all of them
            // are passed on.
            client.dispatchEvent(
                socketEvent = "connected",
                args = args.toList(),
                config = config
            )
        }

        private fun onEvent(
            myGeneration: Int,
            client: NetworkSocketClient,
            config: SocketConfig,
            args: Array<out Any>
        ) = guarded("on event") {
            if (myGeneration != client.generation) return@guarded
            // The catch-all gets the event name first; for example ["price", {...}] becomes
            // dispatchEvent("price", [{...}]).
            val socketEvent = args.firstOrNull()?.toString() ?: return@guarded
            // The dedicated "connected" listener also fires for this event, so dispatching it here
            // too would emit it twice.
            if (socketEvent == "connected") return@guarded // handled by onConnected
            client.dispatchEvent(
                socketEvent = socketEvent,
                args = args.drop(1),
                config = config
            )
        }

        /**
         * Catches Exception and LinkageError only; other Errors propagate to the caller. Being
         * inline, it lets the callers' return@guarded leave the block.
         */
        private inline fun guarded(description: String, block: () -> Unit) {
            try {
                block()
            } catch (t: Exception) {
                SocketLogger.error("Guarded failure in $description", t)
            } catch (e: LinkageError) {
                // e.g. NoClassDefFoundError
                SocketLogger.error("Guarded linkage failure in $description", e)
            }
        }
    }

    private fun dispatchEvent(
        socketEvent: String,
        args: List<Any?>,
        config: SocketConfig
    ) {
        // An empty config.events lets every event through; otherwise it is an allow-list, so
        // "news" is dropped when events is {"price"}.
        if (config.events.isNotEmpty() && socketEvent !in config.events) return
        SocketLogger.debug("← received '$socketEvent' ${SocketLogger.sanitize(args.joinToString(" "))}")
        // Arguments [{"a":1}, 5] give a JSON object as the first value and [5] as the rest; no
        // arguments give null and an empty list.
        eventChannel.tryEmit(
            SocketEvent(
                socketEvent,
                args.map { jsonConverter.toJsonElement(it) }.firstOrNull(),
                args.map { jsonConverter.toJsonElement(it) }.drop(1)
            )
        )
    }

    // ---------------------------------------------------------------------------------------------
    // Internal connection handling
    // ---------------------------------------------------------------------------------------------

    private suspend fun beginConnection(myGeneration: Int) {
        // Snapshot so the whole attempt uses one config even if updateConfig swaps it during the
        // token request.
        val config = config
        // The IllegalArgumentException from require is treated as non-retryable by launchConnect.
        require(config.deviceId.isNotBlank()) { "SocketConfig.deviceId is required" }

        SocketLogger.debug("Requesting socket token for ${config.deviceId} (${config.environment}, ${config.baseUrl})")
        // This suspending network call runs outside the lock; any exception it throws reaches
        // launchConnect's catch and leads to a retry.
        val tokenResponse = HttpClientFactory.INSTANCE.createSocketApi(config).getSocketToken(
            SocketTokenRequest(deviceId = config.deviceId)
        )
        val token = tokenResponse.token?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Server returned no socket token")
        SocketLogger.debug("Socket token received (valid ${tokenResponse.expiresIn}s)")

        // Re-checked under the lock because the token request may have taken long enough for
        // disconnect() or updateConfig() to run.
        synchronized(lock) {
            // A disconnect() or updateConfig() while the token was being fetched
            // invalidates this attempt.
            if (myGeneration != generation || !shouldConnect) return
            openSocket(config, token, myGeneration)
        }
    }

    private fun openSocket(
        config: SocketConfig,
        token: String,
        myGeneration: Int
    ) {
        // A new OkHttpClient is built for every attempt, using the timeouts of the snapshotted
        // config.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(config.connectTimeoutSec, TimeUnit.SECONDS)
            // 0 disables the read timeout for the long-lived socket.
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(config.writeTimeoutSec, TimeUnit.SECONDS)
            .build()

        val options = IO.Options().apply {
            // Reconnection is driven manually because the authentication token is refreshed
            // over REST before every connection attempt.
            reconnection = false
            // forceNew gives each attempt its own manager, so a cached connection to the same URL
            // is not reused.
            forceNew = true
            callFactory = httpClient
            webSocketFactory = httpClient
            // The token is always sent; location_key only when it is set and not blank.
            auth = buildMap {
                put("token", token)
                config.locationKey?.takeIf { it.isNotBlank() }?.let { put("location_key", it) }
            }
            // Each configured header is sent with a single value.
            extraHeaders = config.headers.mapValues { listOf(it.value) }
        }

        SocketLogger.debug("Opening Socket.IO connection to ${config.normalizedBaseUrl}")
        val newSocket = IO.socket(URI.create(config.normalizedBaseUrl), options).apply {
            on(Socket.EVENT_CONNECT) { args -> onConnect(myGeneration, this@NetworkSocketClient, config, args) }
            on(Socket.EVENT_DISCONNECT) { args -> onDisconnect(this@NetworkSocketClient, myGeneration, args) }
            on(Socket.EVENT_CONNECT_ERROR) { args -> onConnectError(this@NetworkSocketClient, myGeneration, args) }

            // API data events (everything except the internal Socket.IO lifecycle events)
            onAnyIncoming {
                onEvent(myGeneration, this@NetworkSocketClient, config, it)
            }

            // The application-level "connected" event, which the catch-all above skips.
            on("connected") { args -> onConnected(myGeneration, this@NetworkSocketClient, config, args) }
        }

        // Assigned while beginConnection holds the lock, and connect() is called only after every
        // listener is registered, so no early event is missed.
        this.socket = newSocket
        newSocket.connect()
    }

    private fun scheduleReconnect(ownerGeneration: Int) {
        synchronized(lock) {
            // Ignore callbacks from a socket that has already been replaced/closed
            // (disconnect(), updateConfig()...).
            if (ownerGeneration != generation) return

            // Listeners are removed before disconnect, so a disconnect event raised here reaches
            // no handler of this client.
            guarded("close dropped socket") {
                socket?.off()
                socket?.disconnect()
            }
            socket = null
            // Bumped before launchConnect, so the new attempt captures the new generation and old
            // timers and callbacks are ignored.
            generation++ // invalidate any still-pending reconnect timer from before

            if (!shouldConnect) {
                setState(State.DISCONNECTED)
                return
            }

            val intervalMs = config.reconnectIntervalMs
            val limit = config.maxReconnectAttempts
            // A negative limit means unlimited. With limit 3, attempts 0, 1 and 2 schedule
            // retries, and the failure after the third retry gives up.
            if (limit >= 0 && reconnectAttempts >= limit) {
                giveUp(limit, intervalMs)
                return
            }

            // With intervalMs 5000 and jitter 20, jitterMs is 1000 and the delay is drawn from
            // 5000 to 6000 inclusive; a jitter of 0 or a non-positive interval gives the base
            // delay exactly.
            val jitterPercent = config.reconnectJitterPercent.coerceIn(0, 100)
            val baseDelayMs = intervalMs.coerceAtLeast(0)
            val jitterMs = baseDelayMs * jitterPercent / 100
            val delayMs = baseDelayMs + if (jitterMs > 0) Random.nextLong(0, jitterMs + 1) else 0L
            reconnectAttempts++
            SocketLogger.debug("Reconnect #${reconnectAttempts}/${if (limit < 0) "unlimited" else limit} in ${delayMs}ms")
            launchConnect(State.RECONNECTING, delayMs)
        }
    }

    /**
     * Called with the lock held; it leaves shouldConnect and the state alone, so callers set those
     * themselves.
     */
    private fun closeSocket() {
        generation++
        connectJob?.cancel()
        guarded("close socket") {
            socket?.off()
            socket?.disconnect()
        }
        socket = null
    }

    /**
     * Runs under the lock from scheduleReconnect; connect() clears the flag it raises and starts
     * over with a zeroed counter.
     */
    private fun giveUp(
        limit: Int,
        intervalMs: Long
    ) {
        shouldConnect = false
        _connecting.value = true
        setState(State.DISCONNECTED)
        // The interval is shown in whole seconds by integer division, so limit 5 and 2500 ms read
        // "5 reconnect attempts failed (every 2s)".
        val message =
            "Giving up: $limit reconnect attempts failed (every ${intervalMs /
                    1000}s). Call connect() to try again."
        SocketLogger.warn(message)
        errors.tryEmit(IllegalStateException(message))
    }
}
