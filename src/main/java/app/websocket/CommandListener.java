/*
 * Callback contract for receiving a parsed ServerCommand.
 */
package app.websocket;

public interface CommandListener {
    void onCommand(ServerCommand serverCommand);
}
