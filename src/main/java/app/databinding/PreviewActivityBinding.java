/*
 * Holds one WebView reference and a protected PreviewActivity variable. A subclass must implement
 * setActivity, and the constructor passes the component, root and field count to ViewDataBinding.
 */
package app.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

import net.pelrevex.display4.activities.PreviewActivity;

public abstract class PreviewActivityBinding extends ViewDataBinding {

    public final WebView webView;
    protected PreviewActivity activity;

    protected PreviewActivityBinding(Object _bindingComponent, View _root, int _localFieldCount
        , WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.webView = webView;
    }

    public abstract void setActivity(PreviewActivity activity);

}
