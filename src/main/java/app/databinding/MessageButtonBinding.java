package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base binding for a layout with one action button and one message view. The subclass's binding
 * pass reads text.
 */
public abstract class MessageButtonBinding extends ViewDataBinding {

    public final com.google.android.material.button.MaterialButton actionButton;

    public final com.google.android.material.textview.MaterialTextView messageView;

    protected String text;

    protected MessageButtonBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.button.MaterialButton actionButton
        , com.google.android.material.textview.MaterialTextView messageView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionButton = actionButton;
        this.messageView = messageView;
    }
}
