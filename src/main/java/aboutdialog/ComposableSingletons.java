/*
 * Holds two content objects created once when the class loads: the OK button label and the dialog
 * title. Each wraps a stateless singleton through F0.b_2.b and is exposed by a getter on INSTANCE.
 */
package aboutdialog;

import P7.p_2;
import P7.q_2;

public final class ComposableSingletons {
    public static final ComposableSingletons INSTANCE = new ComposableSingletons();
    public static q_2 okButtonLabel = F0.b_2.b(380421010, false, OkButtonLabel.INSTANCE);
    public static p_2 titleText = F0.b_2.b(199371243, false, TitleLabel.INSTANCE);

    public final q_2 getOkButtonLabel() {
        return okButtonLabel;
    }

    public final p_2 getTitleText() {
        return titleText;
    }
}
