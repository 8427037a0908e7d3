/*
 * Validates a SocketConfig, starts SocketService, and relays the resulting client's event and
 * state flows to host listeners. Each host listener is wrapped in a delivery lambda that is kept
 * in a per-kind map, and the three ListenerRegistry instances dispatch to those lambdas. start
 * attaches collectors to a client only the first time that client object is seen, so calling start
 * again with the same client does not double delivery. Each incoming event goes to the message
 * listeners first and then through dispatchCommand to the command listeners. Every public member
 * catches Exception and LinkageError and logs them instead of throwing.
 */
package com.elrilia.networkbroadcast.websocket

import android.content.Context
import app.websocket.CommandListener
import app.websocket.CoroutineErrorHandler
import app.websocket.ListenerRegistry
import app.websocket.ServerCommand
import app.websocket.SocketEvent
import app.websocket.SocketEventListener
import app.websocket.SocketEventParser
import app.websocket.SocketLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Public facade for the server WebSocket connection.
 *
 * Every public call is guarded: failures are logged and never thrown to the host app.
 */
object ServerConnection {
    /**
     * Holds the client whose flows are being collected. It is read and written only under the
     * object's monitor in start, and compared by identity so collectors are not attached twice.
     */
    private var client: NetworkSocketClient? = null
    /**
     * SupervisorJob keeps one failed collector from cancelling the other collector or later
     * launches. Main.immediate runs collectors on the main thread, without a redispatch when the
     * caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineErrorHandler.getHandler())

    /**
     * Description of the invalid parameters rejected by the last [start] call;
     * `null` when the last configuration passed validation.
     */
    @JvmStatic
    @Volatile
    var lastError: String? = null
        /**
         * Only start writes this value, either the joined validation messages or null.
         */
        private set

    // Keyed registries: host-facing listeners are mapped to the unique lambda we
    // register in the listener registry, so removal is idempotent and re-adding never
    // duplicates delivery.
    private val messageListenerMap = HashMap<SocketEventListener, (SocketEvent) -> Unit>()
    private val commandListenerMap = HashMap<CommandListener, (ServerCommand) -> Unit>()
    private val connectionListenerMap = HashMap<StateListener, (NetworkSocketClient.State) -> Unit>()

    /**
     * The registries hold the wrapper lambdas, not the host objects, so removal must look up the
     * exact lambda stored in the matching map.
     */
    private val messageListeners = ListenerRegistry<SocketEvent>()
    private val commandListeners = ListenerRegistry<ServerCommand>()
    private val connectionListeners = ListenerRegistry<NetworkSocketClient.State>()

    @JvmStatic
    fun addMessageListener(listener: SocketEventListener) {
        try {
            synchronized(messageListenerMap) {
                // A fresh lambda is built on each call, but only the first one for a given
                // listener is stored, so adding the same listener twice still gives one delivery.
                val delivery = { event: SocketEvent -> listener.onEvent(event) }
                // putIfAbsent returns null only when the key was new. A duplicate add leaves both
                // the map and the registry unchanged.
                if (messageListenerMap.putIfAbsent(listener, delivery) == null) {
                    messageListeners.add(delivery)
                }
            }
        } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"addMessageListener"}", ex) }
        catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"addMessageListener"}", le) }
    }

    @JvmStatic
    fun removeMessageListener(listener: SocketEventListener) {
        try {
            // For a listener that was never added, the map returns null, so the registry is
            // untouched and the call does nothing.
            synchronized(messageListenerMap) { messageListenerMap.remove(listener)?.let { messageListeners.remove(it) } }
        } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"removeMessageListener"}", ex) }
        catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"removeMessageListener"}", le) }
    }

    @JvmStatic
    fun addCommandListener(listener: CommandListener) {
        try {
            synchronized(commandListenerMap) {
                val delivery = { command: ServerCommand -> listener.onCommand(command) }
                // Uses the same putIfAbsent rule as message listeners, so each CommandListener is
                // registered at most once.
                if (commandListenerMap.putIfAbsent(listener, delivery) == null) {
                    commandListeners.add(delivery)
                }
            }
        } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"addCommandListener"}", ex) }
        catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"addCommandListener"}", le) }
    }

    @JvmStatic
    fun addConnectionListener(listener: StateListener) {
        try {
            synchronized(connectionListenerMap) {
                val delivery = { newState: NetworkSocketClient.State -> listener.onStateChanged(newState) }
                if (connectionListenerMap.putIfAbsent(listener, delivery) == null) {
                    connectionListeners.add(delivery)
                    // The new listener immediately receives the current state.
                    try {
                        // Runs while connectionListenerMap's lock is held and inside its own
                        // guard, so a throwing host listener is logged and stays registered. The
                        // value comes from the state getter below.
                        delivery(state)
                    } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"host listener"}", ex) }
                     catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"host listener"}", le) }
                }
            }
        } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"addConnectionListener"}", ex) }
        catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"addConnectionListener"}", le) }
    }

    @JvmStatic
    fun removeConnectionListener(listener: StateListener) {
        try {
            // Same lookup-then-remove pattern as removeMessageListener.
            synchronized(connectionListenerMap) { connectionListenerMap.remove(listener)?.let { connectionListeners.remove(it) } }
        } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"removeConnectionListener"}", ex) }
        catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"removeConnectionListener"}", le) }
    }

    /**
     * Parses an incoming event into a [ServerCommand] and delivers it to the command
     * listeners; events that do not parse as a command are dropped.
     */
    private fun dispatchCommand(event: SocketEvent) {
        try {
            // A null result means the event is not a command, and it is dropped without logging.
            val command = SocketEventParser.INSTANCE.parse(event)
            if (command !== null) {
                // The payload passes through SocketLogger.sanitize before it reaches the log.
                SocketLogger.debug("COMMAND '${command.command}' ${SocketLogger.sanitize(command.payload.toString())}")
                // Emptiness is checked under the same lock that addCommandListener holds.
                if (synchronized(commandListenerMap) { commandListenerMap.isEmpty() }) {
                    SocketLogger.info("Command '${command.command}' received but no command listener is registered: ignored")
                }
                else
                    commandListeners.dispatch(command)
            }
        } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"dispatchCommand"}", ex) }
        catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"dispatchCommand"}", le) }
    }

    /**
     * Starts the server connection through [SocketService]. Returns `false` when the
     * configuration is invalid (see [lastError]) or no client is available.
     */
    @JvmStatic
    fun start(context: Context, config: SocketConfig): Boolean {
        try {
            val invalid = config.validate()
            if (invalid.isNotEmpty()) {
                // For example, validation messages A and B become "A; B".
                lastError = invalid.joinToString("; ")
                SocketLogger.warn("Server connection NOT started, invalid parameters: $lastError")
                return false
            }
            // Cleared before the service starts, so a later false return caused by a missing
            // client leaves lastError null.
            lastError = null
            val environment = config.environment
            val url = config.baseUrl
            val deviceId = config.deviceId
            val locationKey = config.locationKey
            // Null, empty or whitespace-only keys are logged as "-".
            val shownLocationKey = if (locationKey != null && locationKey.isNotBlank()) locationKey else "-"
            SocketLogger.debug("start(): env=$environment url=$url deviceId=$deviceId locationKey=$shownLocationKey")

            SocketService.start(context, config)
            // If getClient returns null, the let block is skipped and start falls through to
            // return false, even though SocketService.start was already called.
            SocketService.getClient()?.let { client ->
                // Do not relaunch the watchers if it is the same client.
                val sameClient = synchronized(this@ServerConnection) {
                    if (this@ServerConnection.client === client) {
                        true
                    } else {
                        this@ServerConnection.client = client
                        false
                    }
                }
                if (!sameClient) {
                    // Each event reaches the message listeners before command parsing, in order,
                    // inside this collector coroutine.
                    scope.launch { client.events.collect { messageListeners.dispatch(it); dispatchCommand(it) } }
                    // Every state value emitted by the client is forwarded to the connection
                    // listeners.
                    scope.launch { client.state.collect { connectionListeners.dispatch(it) } }
                }
                return true
            }
        } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"ServerConnection.start"}", ex) }
        catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"ServerConnection.start"}", le) }
        // Reached after a logged exception or when the service has no client.
        return false
    }

    /** Stops the socket service. */
    @JvmStatic
    fun stop(context: Context) {
        try {
            // The stored client and its collectors are not touched here; a later start with a
            // different client attaches new collectors.
            SocketService.stop(context)
        } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"ServerConnection.stop"}", ex) }
        catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"ServerConnection.stop"}", le) }
    }

    @JvmStatic
    val state: NetworkSocketClient.State
        get() {
            var state = NetworkSocketClient.State.DISCONNECTED
            try {
                // Reads the current value of whatever client the service holds now, not the stored
                // client field; with no client it reports DISCONNECTED.
                state = SocketService.getClient()?.state?.value ?: NetworkSocketClient.State.DISCONNECTED
                return state
                } catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"ServerConnection.state"}", ex) }
            catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"ServerConnection.state"}", le) }
            // Reached only after a logged failure, returning DISCONNECTED.
            return state
    }

    /**
     * Returns the client's connecting flag as it stands, and false when there is no client or
     * reading it fails.
     */
    @JvmStatic
    val hasGivenUp: Boolean get() = try {SocketService.getClient()?.connecting?.value ?: false} catch (ex: Exception) { SocketLogger.error("Guarded failure in ${"ServerConnection.hasGivenUp"}", ex); false } catch (le: LinkageError) { SocketLogger.error("Guarded linkage failure in ${"ServerConnection.hasGivenUp"}", le); false }
}
