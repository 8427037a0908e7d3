/*
 * Keeps a rolling log of socket traffic and connection-state changes for the UI, and exposes that
 * log and the current connection state as read-only StateFlows. The constructor registers two
 * listeners with the BroadcastManager singleton. Incoming server events become COMMAND entries
 * when ServerCommand recognises them and RECEIVED entries otherwise. Each state callback updates
 * the state flow and adds a SYSTEM entry when the state differs from the last one logged. Every
 * entry goes through appendMessage, which caps the list at 500, and onCleared removes both
 * listeners from the shared manager.
 */
package app.chat;

import app.network.WebSocketManager;

import androidx.lifecycle.ViewModel;

import com.elrilia.networkbroadcast.BroadcastManager;
import com.elrilia.networkbroadcast.websocket.NetworkSocketClient;
import com.elrilia.networkbroadcast.websocket.StateListener;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import net.pelrevex.display4.compose.viewModel.Direction;
import net.pelrevex.display4.core.TheApp;

import app.websocket.ServerCommand;
import app.websocket.SocketEvent;
import app.websocket.SocketEventListener;

public final class ChatViewModel extends ViewModel {
    private static final Companion Companion = new Companion(null);
    public static final int $stable;
    /**
     * Source of entry ids; it grows by one for each entry built and is never reset, not even by
     * clearMessages.
     */
    private long messageCounter;
    private final MutableStateFlow<List<ChatMessage>> messages = StateFlowKt.MutableStateFlow(CollectionsKt.emptyList());
    private final StateFlow<List<ChatMessage>> messagesFlow = this.messages;
    /**
     * Starts as null, so the first state callback always adds a SYSTEM entry.
     */
    private NetworkSocketClient.State lastState;
    private final SocketEventListener messageListener;
    private final StateListener stateListener;
    private final String appName = WebSocketManager.getEnvironmentName();
    private final String endpoint = WebSocketManager.getScid();
    /**
     * Seeded with the manager's current state, so collectors get a value before any callback
     * arrives.
     */
    private final MutableStateFlow<NetworkSocketClient.State> stateFlow = StateFlowKt.MutableStateFlow(BroadcastManager.INSTANCE.serverConnectionState());
    private final StateFlow<NetworkSocketClient.State> state = this.stateFlow;

    private static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        $stable = 8;
    }

    public ChatViewModel() {
        ChatViewModel that = this;
        // The listeners are kept in fields so that onCleared can pass the same instances to the
        // remove calls.
        this.messageListener = (socketEvent) -> onMessage$lambda$1(that, (SocketEvent)socketEvent);
        this.stateListener = (state) -> stateListener$lambda$2(that, (NetworkSocketClient.State)state);
        BroadcastManager.INSTANCE.addServerMessageListener(this.messageListener);
        BroadcastManager.INSTANCE.addServerConnectionListener(this.stateListener);
    }

    public final String getEndpoint() {
        return this.endpoint;
    }

    public final StateFlow<List<ChatMessage>> getMessages() {
        return this.messagesFlow;
    }

    public final StateFlow<NetworkSocketClient.State> getState() {
        return this.state;
    }

    // Appends a message and keeps only the newest 500
    private final synchronized void appendMessage(Direction direction, String event, String text, String command) {
        List<ChatMessage> prev;
        do {
            // Reads a snapshot, builds the old list plus the new entry, then keeps the last 500;
            // e.g. 500 entries plus one gives 501, and the oldest is dropped. Mask 16 stamps the
            // entry with the current time. If compareAndSet fails, the loop reads again and
            // rebuilds.
            prev = this.messages.getValue();
        } while (!this.messages.compareAndSet(prev, CollectionsKt.takeLast(CollectionsKt.plus((Collection)((List)prev), new ChatMessage(this.messageCounter++, direction, event, text, 0L, command, 16, null)), 500)));
    }

    private static final void onMessage$lambda$1(ChatViewModel this$0, SocketEvent e) {
        // Any extra arguments are joined with spaces after a leading space; e.g. data "on" with
        // args [a, b] gives "on a b", and with no args nothing is added.
        String extra = e.getExtraArgs().isEmpty() ? "" : " " + CollectionsKt.joinToString((Iterable)e.getExtraArgs(), " ", "", "", -1, "...", null);
        ServerCommand serverCommand = ServerCommand.Companion.fromEvent(e);
        // A non-null ServerCommand marks the event as a command, and its command string is stored
        // on the entry.
        if (serverCommand != null) {
            this$0.appendMessage(Direction.COMMAND, e.getName(), e.getDataAsString() + extra, serverCommand.getCommand());
        } else {
            this$0.appendMessage(Direction.RECEIVED, e.getName(), e.getDataAsString() + extra, null);
        }
    }

    private static final void stateListener$lambda$2(ChatViewModel this$0, NetworkSocketClient.State s) {
        // The flow is set on every callback, but the log gets a SYSTEM entry only when the state
        // changes, so repeated identical notifications add nothing.
        this$0.stateFlow.setValue(s);
        if (s != this$0.lastState) {
            this$0.lastState = s;
            this$0.appendMessage(Direction.SYSTEM, "state", s.name(), null);
        }
    }

    @Override
    protected void onCleared() {
        // Removes the same listener instances that the constructor registered.
        BroadcastManager.INSTANCE.removeServerMessageListener(this.messageListener);
        BroadcastManager.INSTANCE.removeServerConnectionListener(this.stateListener);
        super.onCleared();
    }

    public final void clearMessages() {
        List<ChatMessage> prev;
        do {
            // Swaps in an empty list with the same compare-and-set loop; later entries keep taking
            // ids from where messageCounter left off.
            prev = this.messages.getValue();
        } while (!this.messages.compareAndSet(prev, CollectionsKt.emptyList()));
    }

    public final void checkConnection() {
        // When start returns false, an "error" entry is logged with the manager's status message,
        // or "Could not connect" when that message is null; on success nothing is logged here.
        if (!WebSocketManager.start(TheApp.Companion.getContext())) {
            Direction direction = Direction.SYSTEM;
            String str = WebSocketManager.getStatusMessage();
            appendMessage(direction, "error", str == null ? "Could not connect" : str, null);
        }
    }

    public final void disconnect() {
        // Only delegates the stop call; any state change that follows reaches the log through
        // stateListener.
        WebSocketManager.stop(TheApp.Companion.getContext());
    }
}
