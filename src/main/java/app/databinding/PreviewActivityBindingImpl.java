/*
 * Implements PreviewActivityBinding for a layout whose root is a ConstraintLayout and whose
 * WebView has the id webview. Only the activity can be set, through setActivity or setVariable
 * with id 5, and setting it changes no view.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.pelrevex.display4.R;
import net.pelrevex.display4.activities.PreviewActivity;

public class PreviewActivityBindingImpl extends PreviewActivityBinding {

    private static final SparseIntArray viewIndexes = new SparseIntArray();
    static {
        // Slot 1 of the two-slot array holds the WebView; slot 0 is the root.
        viewIndexes.put(R.id.webview, 1);
    }
    // views
    private final ConstraintLayout rootLayout;
    private long dirtyFlags = -1L;

    public PreviewActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 2, null, viewIndexes));
    }
    private PreviewActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.webkit.WebView) bindings[1]
            );
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        markDirty();
    }

    @Override
    public void setActivity(PreviewActivity activity) {
        this.activity = activity;
    }

    /**
     * Sets the single flag 0x2 and requests a rebind, so hasPendingBindings reports true until the
     * next executeBindings.
     */
    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public void invalidateAll() {
        markDirty();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 5 is the activity, as in the other bindings.
        if (variableId == 5) {
            setActivity((PreviewActivity) variable);
            return true;
        }
        return false;
    }

    /**
     * The only binding work is clearing the flags, since no view reads the activity. After one
     * pass, hasPendingBindings returns false until markDirty or invalidateAll runs again.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


}
