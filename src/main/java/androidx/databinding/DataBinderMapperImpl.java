package androidx.databinding;

import android.view.View;

import app.databinding.DetailCampaignsBindingImpl;
import app.databinding.EnrolmentBindingImpl;
import app.databinding.FaceSummaryBindingImpl;
import app.databinding.MainActivityBinding;
import app.databinding.MediaPlayerActivityBindingImpl;
import app.databinding.PreviewActivityBindingImpl;
import app.databinding.ResumeFaceCollectionBindingImpl;
import app.databinding.SetupWizBindingImpl;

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
        if (layoutId == R.layout.activity_face_summary) {
            if ("layout/activity_face_summary_0".equals(tag)) {
                return new ResumeFaceCollectionBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_face_summary is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.item_face_summary) {
            if ("layout/item_face_summary_0".equals(tag)) {
                return new FaceSummaryBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for item_face_summary is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.activity_media_player) {
            if ("layout/activity_media_player_0".equals(tag)) {
                return new MediaPlayerActivityBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_media_player is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.activity_setupwiz) {
            if ("layout/activity_setupwiz_0".equals(tag)) {
                return new SetupWizBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for activity_setupwiz is invalid. Received: " + tag);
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
        if ("layout/activity_face_summary_0".equals(tag)) {
            return R.layout.activity_face_summary;
        }
        if ("layout/item_face_summary_0".equals(tag)) {
            return R.layout.item_face_summary;
        }
        if ("layout/activity_media_player_0".equals(tag)) {
            return R.layout.activity_media_player;
        }
        if ("layout/activity_setupwiz_0".equals(tag)) {
            return R.layout.activity_setupwiz;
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
            case 7: return "display";
            default: return null;
        }
    }
}
