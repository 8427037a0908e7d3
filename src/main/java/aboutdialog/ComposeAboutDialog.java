/*
 * An appcompat dialog subclass whose content is a single ComposeView, created in the constructor
 * and passed to p. setDialogContent forwards a content function to that view.
 */
package aboutdialog;

import P7.p_2;

import android.content.Context;

import androidx.compose.ui.platform.ComposeView;

public final class ComposeAboutDialog extends androidx.appcompat.app.b_2 {

    public static final int COMPOSE_VIEW_ID = ComposeView.I;

    private final ComposeView composeView;

    public ComposeAboutDialog(Context context) {
        super(context);

        composeView = new ComposeView(context, null, 0, 6, null);

        p(composeView);
    }

    public final void setDialogContent(p_2 content) {

        composeView.setContent(content);
    }
}
