package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.pelrevex.display4.R;

/**
 * Routes clicks on three buttons to the fragment stored by setViewModel.
 */
public class DisableGppFragmentBindingImpl extends DisableGppFragmentBinding implements app.callback.BindingClickListener.ClickHandler {

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // top and bottom_section take slots 4 and 5. Slots 0 to 3 are the root and the three
        // buttons, and 6 in the constructor is the array size.
        sViewsWithIds.put(R.id.top, 4);
        sViewsWithIds.put(R.id.bottom_section, 5);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    private final com.google.android.material.button.MaterialButton button1;
    private final com.google.android.material.button.MaterialButton button2;
    private final com.google.android.material.button.MaterialButton button3;
    private final android.view.View.OnClickListener button3Listener;
    private final android.view.View.OnClickListener button1Listener;
    private final android.view.View.OnClickListener button2Listener;

    public DisableGppFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private DisableGppFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[4]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.button1 = (com.google.android.material.button.MaterialButton) bindings[1];
        this.button1.setTag(null);
        this.button2 = (com.google.android.material.button.MaterialButton) bindings[2];
        this.button2.setTag(null);
        this.button3 = (com.google.android.material.button.MaterialButton) bindings[3];
        this.button3.setTag(null);
        D(root);
        // These ids are the source ids that onClick switches on, so each must stay unique and
        // match a case there.
        button3Listener = new app.callback.BindingClickListener(this, 3);
        button1Listener = new app.callback.BindingClickListener(this, 1);
        button2Listener = new app.callback.BindingClickListener(this, 2);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the only bit k() acts on, and it attaches all three listeners.
                mDirtyFlags = 0x2L;
        }
        z();
    }

    @Override
    public boolean q() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setViewModel(app.fragments.DisableGppFragment ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        d(5);
        super.z();
    }

    @Override
    protected void k() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x2L) != 0) {
            this.button1.setOnClickListener(button1Listener);
            this.button2.setOnClickListener(button2Listener);
            this.button3.setOnClickListener(button3Listener);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void onClick(int sourceId , android.view.View view) {
        // The field is copied to a local before the null check, so one value is both tested and
        // called. Clicks before setViewModel, or after it is set to null, do nothing. Id 1
        // proceeds with Play Protect turned off (true), id 2 skips it (false).
        switch(sourceId) {
            case 3: {
                app.fragments.DisableGppFragment viewModel1 = viewModel;
                if (viewModel1 != null) {
                    viewModel1.openPlayProtect();
                }
                break;
            }
            case 1: {
                app.fragments.DisableGppFragment viewModel1 = viewModel;
                if (viewModel1 != null) {
                    viewModel1.proceed(true);
                }
                break;
            }
            case 2: {
                app.fragments.DisableGppFragment viewModel1 = viewModel;
                if (viewModel1 != null) {
                    viewModel1.proceed(false);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
