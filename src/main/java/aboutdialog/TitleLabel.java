/*
 * A stateless content function that draws the about_title string with a text style taken from the
 * theme. ComposableSingletons exposes it as the dialog's title. o unboxes the flag and delegates
 * to titleText.
 */
package aboutdialog;

import C7.s_2;

import P7.p_2;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.c_2;

import net.pelrevex.display4.R;

import u0.k_2;

final class TitleLabel implements p_2 {
    public static final TitleLabel INSTANCE = new TitleLabel();

    public final void titleText(c_2 composer, int changed) {
        // As in the other two-argument content functions, a flag whose low two bits are 2 (such as
        // 2 or 6), together with composer.t() returning true, only calls composer.y().
        if ((changed & 3) == 2 && composer.t()) {
            composer.y();
        } else {
            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.P(199371243, changed, -1, "net.pelrevex.display4.compose.dialogs.ComposableSingletons$AboutDialogKt.lambda-2.<anonymous> (AboutDialog.kt:47)");
            }
            // Unlike the other text calls in this dialog, this one passes a non-null style from
            // k_2.a.c(composer, k_2.b).m() and ends with the flag word 65534 instead of 131070.
            TextKt.b(
                    n1.f_2.a(R.string.about_title, composer, 6),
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
                    k_2.a.c(composer, k_2.b).m(), composer, 0, 0, 65534);

            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.O();
            }

        }
    }

    @Override
    public Object o(Object composer, Object changed) {
        titleText((c_2) composer, ((Number) changed).intValue());
        return s_2.a;
    }
}
