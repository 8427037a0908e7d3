/*
 * Creates the dialog that this DialogFragment shows: a ComposeAboutDialog whose content is a
 * DialogThemeContent wrapped by F0.b_2.b. That content receives the same dialog instance, so the
 * nested body can dismiss the dialog being returned.
 */
package aboutdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public final class AboutDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = requireContext();
        ComposeAboutDialog dialog = new ComposeAboutDialog(ctx);
        dialog.setDialogContent(F0.b_2.b(
                -763205593,
                true,
                new DialogThemeContent(dialog)
        ));
        return dialog;
    }
}
