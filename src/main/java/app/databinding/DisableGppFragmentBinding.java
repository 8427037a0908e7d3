package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.fragments.DisableGppFragment;

/**
 * Base binding for the disable_gpp_fragment layout. It exposes the top and bottom sections and
 * holds the DisableGppFragment that receives button clicks.
 */
public abstract class DisableGppFragmentBinding extends ViewDataBinding {

    public final android.widget.LinearLayout bottomSection;

    public final android.widget.LinearLayout topSection;

    protected DisableGppFragment viewModel;

    protected DisableGppFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout bottomSection
        , android.widget.LinearLayout topSection
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomSection = bottomSection;
        this.topSection = topSection;
    }

    public abstract void setViewModel(DisableGppFragment ViewModel);

    /**
     * Delegates to the four-argument overload with a null binding component.
     */
    public static DisableGppFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        DataBindingUtil.d();
        return inflate(inflater, root, attachToRoot, null);
    }
    public static DisableGppFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (DisableGppFragmentBinding)ViewDataBinding.inflateInternal(inflater, net.pelrevex.display4.R.layout.disable_gpp_fragment, root, attachToRoot, bindingComponent);
    }
}
