package com.elrilia.networkbroadcast.websocket;

/** Receives connection state updates of a {@link NetworkSocketClient}. */
public interface StateListener {
    /**
     * Gets the state the client has just moved to.
     */
    void onStateChanged(NetworkSocketClient.State state);
}
