package functions;

import com.elrilia.networkbroadcast.MessageTCP;

/**
 * Callback that BroadcastManager hands each matching MessageTCP to: replies inside a request
 * window, and REQUEST_FILE messages for the registered file callback.
 */
public interface FaceListFunction {
    void onMessage(MessageTCP messageTCP);
}
