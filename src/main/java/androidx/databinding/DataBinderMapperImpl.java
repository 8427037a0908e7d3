package androidx.databinding;

import android.view.View;

import app.databinding.DetailCampaignsBindingImpl;
import app.databinding.EnrolmentBindingImpl;
import app.databinding.MainActivityBinding;
import app.databinding.PreviewActivityBindingImpl;

import net.pelrevex.display4.R;

/**
 * The mapper DataBindingUtil loads by this name. The app's binding classes are kept by hand (no
 * generated ones), so this maps each bound layout to its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (layoutId == R.layout.activity_main) {
            if ("layout/activity_main_0".equals(tag)) {
                return new MainActivityBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.activity_preview) {
            if ("layout/activity_preview_0".equals(tag)) {
                return new PreviewActivityBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_preview is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.activity_detail_campaigns) {
            if ("layout/activity_detail_campaigns_0".equals(tag)) {
                return new DetailCampaignsBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_detail_campaigns is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.activity_enrolment) {
            if ("layout/activity_enrolment_0".equals(tag)) {
                return new EnrolmentBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_enrolment is invalid. Received: " + tag);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No merge layouts are bound.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/activity_main_0".equals(tag)) {
            return R.layout.activity_main;
        }
        if ("layout/activity_preview_0".equals(tag)) {
            return R.layout.activity_preview;
        }
        if ("layout/activity_detail_campaigns_0".equals(tag)) {
            return R.layout.activity_detail_campaigns;
        }
        if ("layout/activity_enrolment_0".equals(tag)) {
            return R.layout.activity_enrolment;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        switch (localId) {
            case 0: return "_all";
            case 5: return "activity";
            case 6: return "viewModel";
            default: return null;
        }
    }
}
