/*
 * The outer content function of the about dialog. It wraps an AboutDialogHost for the same
 * ComposeAboutDialog inside ThemeKt.AppTheme, so the whole dialog body renders within the app
 * theme. The method o adapts the generic call shape to content.
 */
package aboutdialog;

import C7.s_2;

import P7.p_2;

import androidx.compose.runtime.c_2;

import theme.ThemeKt;

final class DialogThemeContent implements p_2 {
    final ComposeAboutDialog dialog;

    DialogThemeContent(ComposeAboutDialog dialog) {
        this.dialog = dialog;
    }

    public final void content(
            c_2 composer,
            int i) {
        // If the low bits equal 2 and composer.t() is true, only composer.y() runs; otherwise the
        // theme and the host are composed.
        if ((i & 3) == 2 && composer.t()) {
            composer.y();
        } else {
            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.P(-763205593, i, -1, "net.pelrevex.display4.compose.dialogs.AboutDialogFragment.onCreateDialog.<anonymous>.<anonymous> (AboutDialog.kt:26)");
            }

            ThemeKt.AppTheme(false, F0.b_2.d(1893768933, true, new AboutDialogHost(dialog), composer, 54), composer, 48, 1);

            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.O();
            }
        }
    }

    @Override
    public Object o(Object composer, Object changed) {
        content((c_2) composer, ((Number) changed).intValue());
        return s_2.a;
    }
}
