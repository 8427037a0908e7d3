package app.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.pelrevex.display4.R;

/**
 * Puts text into messageText and attaches a click listener to actionButton.
 */
public class MessageButtonBindingImpl extends MessageButtonBinding implements app.callback.BindingClickListener.ClickHandler {

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 3 is the only id mapped here. Slots 0 to 2 hold the root, the button and the text
        // view, and 4 in the constructor is the array size.
        sViewsWithIds.put(R.id.message, 3);
    }
    // views
    private final android.widget.RelativeLayout rootLayout;
    private final com.google.android.material.textview.MaterialTextView messageText;
    private final android.view.View.OnClickListener buttonClickListener;

    public MessageButtonBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }
    private MessageButtonBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[1]
            , (com.google.android.material.textview.MaterialTextView) bindings[3]
            );
        this.actionButton.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.messageText = (com.google.android.material.textview.MaterialTextView) bindings[2];
        this.messageText.setTag(null);
        setRootTag(root);
        // Created before invalidateAll, so the first pass in executeBindings() has a listener to attach.
        buttonClickListener = new app.callback.BindingClickListener(this, 1);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Flag 2 (0x4) is the only bit that reattaches the click listener. The text bit
                // 0x2 alone refreshes only messageText.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String textStr = text;
        boolean textEmpty = false;

        // Mask 0x6 covers the text bit and the full-refresh bit. Null or empty text hides
        // messageText.
        if ((dirtyFlags & 0x6L) != 0) {
                textEmpty = TextUtils.isEmpty(textStr);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            this.actionButton.setOnClickListener(buttonClickListener);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.messageText, textStr);
            app.network.ViewUtils.setHidden(this.messageText, textEmpty);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void onClick(int sourceId , android.view.View view) {
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 1 (0x2L): text
        flag 2 (0x4L): null
    flag mapping end*/
}
