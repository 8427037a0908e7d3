package app.networkbroadcast.ui;

import P7.l_2;

import com.elrilia.networkbroadcast.MessageTCP;

/**
 * Gets messages in both directions; the handler arrives through setHandler.
 */
public interface MessageListener {
    void setHandler(l_2 handler);

    void onMessageSent(MessageTCP messageTCP);

    void onMessageReceived(MessageTCP messageTCP);
}
