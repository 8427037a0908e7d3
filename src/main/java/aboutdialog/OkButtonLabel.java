/*
 * A stateless three-argument content function that renders the platform's standard OK string as
 * text. ComposableSingletons passes it as the label of the alert dialog's button. g unboxes its
 * arguments and delegates to buttonLabel.
 */
package aboutdialog;

import C7.s_2;

import P7.q_2;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.c_2;

import f0.y_2;

final class OkButtonLabel implements q_2 {
    public static final OkButtonLabel INSTANCE = new OkButtonLabel();

    @Override
    public Object g(Object o, Object p_composer, Object p_changed) {
        buttonLabel((y_2) o, (c_2)p_composer, ((Number)p_changed).intValue());
        return s_2.a;
    }

    public final void buttonLabel(
            y_2 $this$TextButton,
            c_2 composer,
            int $changed
    ) {
        // Unlike the two-argument functions, this one tests mask 17 against 16. For example,
        // $changed 16 gives 16 & 17 = 16 and skips when composer.t() is true, while 17 gives 17
        // and renders.
        if (($changed & 17) == 16 && composer.t()) {
            composer.y();
        } else {
            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.P(380421010, $changed, -1, "net.pelrevex.display4.compose.dialogs.ComposableSingletons$AboutDialogKt.lambda-1.<anonymous> (AboutDialog.kt:62)");
            }

            // android.R.string.ok is a framework resource, so the label comes from the platform's
            // strings rather than from the app's own.
            String label = n1.f_2.a(android.R.string.ok, composer, 6);

            TextKt.b(
                    label,
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer, 0, 0, 131070);
            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.O();
            }
        }

    }
}
