package net.pelrevex.display4.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import net.pelrevex.display4.activities.MediaPlayerActivity;

public class CustomFrameLayout extends FrameLayout {

    public CustomFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Walks the whole view tree depth-first, asking every view for a new layout and a redraw.
     */
    private void refreshViews(View v) {
        // Se è un WebView che è visibile, lo nascondiamo e lo riapriamo per forzare l'aggiornamento
        if (v instanceof WebView && v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
            v.setVisibility(View.VISIBLE);
        }

        // Richiediamo il refresh del layout
        v.requestLayout();

        // Richiediamo il refresh della view.
        v.invalidate();

        // Se la view è un viewgroup, richiamiamo ricorsivamente la funzione refresh View su ogni sua children view
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // getChildCount is read on every pass, so the loop follows the current number of
            // children.
            for (int i = 0; i < vg.getChildCount(); i++) {
                refreshViews(vg.getChildAt(i));
            }
        }
    }

    // Metodo usato per richiedere il refresh della pagina richiamandosi su ogni view contenuta nella pagina principale stessa
    private void refreshAll() {
        refreshViews(this);
    }

    // Questo metodo viene richiamato quando cambiano le dimensioni della view, ad esempio quando cambi orientamento della finestra
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The width is stored in MediaPlayerActivity.errorCount. A width of 0 is skipped, so the
        // last stored width is kept; any other change sets configChangedFlag.
        if(w != 0 && w != MediaPlayerActivity.errorCount) {
            MediaPlayerActivity.errorCount = w;
            MediaPlayerActivity.configChangedFlag = true;
        }

        // Same rule as for width: a height of 0 keeps the stored value.
        if(h != 0 && h != MediaPlayerActivity.screenHeight) {
            MediaPlayerActivity.screenHeight = h;
            MediaPlayerActivity.configChangedFlag = true;
        }

        // Il refresh delle view viene posticipato con post(), così avviene dopo il cambio di dimensioni.
        if(w != oldw || h!=oldh) { post(this::refreshAll); }
        // super runs now, while the posted refresh runs later on the view's message queue.
        super.onSizeChanged(w,h,oldw,oldh);
    }
}
