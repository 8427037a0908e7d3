package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

/**
 * Base binding for the item_face_summary layout: a pie chart and two text views, with no bound
 * variables.
 */
public abstract class FaceSummaryBinding extends ViewDataBinding {

    public final com.github.mikephil.charting.charts.PieChart chart;

    public final com.google.android.material.textview.MaterialTextView campaignText;

    public final com.google.android.material.textview.MaterialTextView totalText;

    protected FaceSummaryBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.github.mikephil.charting.charts.PieChart chart
        , com.google.android.material.textview.MaterialTextView campaignText
        , com.google.android.material.textview.MaterialTextView totalText
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chart = chart;
        this.campaignText = campaignText;
        this.totalText = totalText;
    }

    /**
     * Delegates to the four-argument overload with a null binding component.
     */
    public static FaceSummaryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        DataBindingUtil.getDefaultComponent();
        return inflate(inflater, root, attachToRoot, null);
    }
    public static FaceSummaryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (FaceSummaryBinding)ViewDataBinding.inflateInternal(inflater, net.pelrevex.display4.R.layout.item_face_summary, root, attachToRoot, bindingComponent);
    }
}
