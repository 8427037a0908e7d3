/*
 * Callback contract for receiving a raw SocketEvent.
 */
package app.websocket;

public interface SocketEventListener {
    void onEvent(SocketEvent socketEvent);
}
