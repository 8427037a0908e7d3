/*
 * Supplies the inner content function of the about dialog. Given a composer and an int flag, it
 * builds a dismiss callback bound to the held ComposeAboutDialog and passes that callback to
 * AboutDialogKt.AboutDialog. The callback is stored through composer.g() and composer.J(), so the
 * same lambda object is reused until the dialog instance changes.
 */
package aboutdialog;

import C7.s_2;

import P7.a_2;
import P7.p_2;

import androidx.compose.runtime.c_2;

final class AboutDialogHost implements p_2 {
    final ComposeAboutDialog dialog;

    AboutDialogHost(ComposeAboutDialog dialog) {
        this.dialog = dialog;
    }

    private static final s_2 dismissDialog(ComposeAboutDialog dialog) {
        dialog.dismiss();
        return s_2.a;
    }

    public final void dialogContent(
            c_2 composer,
            int i) {
        // When the low two bits of i equal 2 (for example i = 2 or 6) and composer.t() is true,
        // only composer.y() runs and no callback is built.
        if ((i & 3) == 2 && composer.t()) {
            composer.y();
        } else {
            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.P(1893768933, i, -1, "net.pelrevex.display4.compose.dialogs.AboutDialogFragment.onCreateDialog.<anonymous>.<anonymous>.<anonymous> (AboutDialog.kt:27)");
            }
            composer.T(529757611);
            boolean dialogChanged = composer.l(dialog);
            final ComposeAboutDialog dialogLocal = dialog;
            Object value = composer.g();
            // Remembered dismiss callback, recreated only when the dialog instance changes
            if (dialogChanged || value == c_2.a.a()) {
                value = (a_2) (() -> dismissDialog(dialogLocal));
                composer.J(value);
            }

            a_2 dismiss = (a_2) value;
            composer.I();

            AboutDialogKt.AboutDialog(dismiss, composer, 0);

            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.O();
            }
        }
    }

    @Override
    public Object o(Object composer, Object changed) {
        // Adapts the generic p_2 call to dialogContent by unboxing the Number flag, and returns
        // s_2.a as the unit result.
        dialogContent((c_2) composer, ((Number) changed).intValue());
        return s_2.a;
    }
}
