package app.callback;

import android.view.View;

/**
 * Click listener of the data-binding classes: passes every click on to its handler together with
 * the source id it was created with, so one handler can serve several views.
 */
public final class BindingClickListener implements View.OnClickListener {
    private final ClickHandler handler;
    private final int sourceId;

    public BindingClickListener(ClickHandler handler, int sourceId) {
        this.handler = handler;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View v) {
        handler.onClick(sourceId, v);
    }

    public interface ClickHandler {
        void onClick(int sourceId, View v);
    }
}
