package app.networkbroadcast.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.elrilia.networkbroadcast.MessageTCP;
import com.google.gson.JsonElement;

/**
 * Gets messages in both directions; the handler arrives through setHandler.
 */
public interface MessageListener {
    default void setHandler(Function1 handler) {
    }

    void onMessageSent(MessageTCP messageTCP);

    void onMessageReceived(MessageTCP messageTCP);

    /**
     * Hands this device's information to onNext, or null while it has none; NDSReceiver answers
     * INFO requests with it.
     */
    void requestInfo(Function1<? super JsonElement, Unit> onNext);

    /**
     * The class object ClientManager puts into each OUT message before sending it; by default the
     * device information.
     */
    default void requestClassObject(Function1<? super JsonElement, Unit> onNext) {
        requestInfo(onNext);
    }

    /** A peer asked this device to sync (CommandTCP.SYNC). */
    void onSync(MessageTCP messageTCP);

    /** A peer asked this device to reboot (CommandTCP.REBOOT). */
    void onReboot(MessageTCP messageTCP);
}
