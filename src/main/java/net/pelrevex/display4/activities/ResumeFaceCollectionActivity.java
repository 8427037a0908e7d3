/*
 * Shows stored face records grouped by campaign and catalog, with per-emotion counts in a list,
 * plus totals of synced and unsynced records. onCreate binds the layout, builds the view model
 * from the app's face repository through a factory, sets up the RecyclerView, and then subscribes.
 * Each emission of the LiveData list recomputes all groups and totals in updateCounts. Subscribing
 * last matters, because updateCounts reads the adapter and binding fields.
 */
package net.pelrevex.display4.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.pelrevex.display4.core.TheApp;

import app.base.BaseActivity;
import app.databinding.ResumeFaceCollectionBinding;
import app.facedata.FaceCollection;

public final class ResumeFaceCollectionActivity extends BaseActivity
{
    /**
     * Set in onCreate before observeFaces; updateCounts writes both totals through it.
     */
    private ResumeFaceCollectionBinding binding;
    private androidx.recyclerview.widget.RecyclerView recyclerView;
    /**
     * Receives a fresh list of group items on each update.
     */
    private net.pelrevex.display4.activities.FaceAdapter adapter;
    private net.pelrevex.display4.activities.FaceCollectionViewModel faceViewModel;

    // Groups the faces by campaign and catalog, counting them per name, and shows the synced and pending totals
    private static final Unit updateCounts(ResumeFaceCollectionActivity activity, List faces) {
        // Linear search: each face is compared with every group built so far, so the cost grows
        // with faces times groups. Example: faces (3,7,happy,synced), (3,7,happy,unsynced) and
        // (3,8,sad,synced) give groups (3,7,{happy:2}) and (3,8,{sad:1}), with 2 synced and 1
        // pending.
        ArrayList campaigns = new ArrayList<>();
        Iterator aIterator = faces.iterator();
        while (aIterator.hasNext()) {
            Object element = aIterator.next();
            FaceCollection face = (FaceCollection)element;
            Iterator bIterator = campaigns.iterator();
            FaceCampaignItem aElement = null;
            while (bIterator.hasNext()) {
                Object campaignElement = bIterator.next();
                FaceCampaignItem elementCampaign = (FaceCampaignItem)campaignElement;
                int itemCampaignId = elementCampaign.getCampaignId();
                Integer faceCampaignId = face.getCampaign();
                // A face with a null campaign or catalog id never matches an existing group.
                if (faceCampaignId != null && itemCampaignId == faceCampaignId.intValue()) {
                    int itemCatalogId = elementCampaign.getCatalogId();
                    Integer faceCatalogId = face.getEventCampaign();
                    if (faceCatalogId != null && itemCatalogId == faceCatalogId.intValue()) {
                        aElement = (FaceCampaignItem) campaignElement;
                        break;
                    }
                }
            }
            if (aElement != null) {
                // Copies first because a new group's map comes from mapOf and cannot be changed;
                // the copy with the count raised replaces the old map.
                Map map = kotlin.collections.MapsKt.toMutableMap(aElement.getCounts());
                String name = face.getEmotion();
                Integer count = (Integer)map.get(face.getEmotion());
                // A missing emotion key starts at 0, so its first occurrence stores 1.
                map.put(name, (count != null ? count.intValue() : 0) + 1);
                aElement.setCounts(map);
            } else {
                Integer boxedId = face.getCampaign();
                // Here both ids are unboxed, so every face that reaches this branch needs non-null
                // campaign and catalog ids.
                int campaignId = ((Number)boxedId).intValue();
                boxedId = face.getEventCampaign();
                int catalogId = ((Number)boxedId).intValue();
                kotlin.Pair aPair = kotlin.TuplesKt.to(face.getEmotion(), 1);
                Map newMap = kotlin.collections.MapsKt.mapOf(aPair);
                FaceCampaignItem newCampaign = new FaceCampaignItem(campaignId, catalogId, newMap);
                campaigns.add(newCampaign);
            }
        }
        // Groups are submitted in the order of each group's first face.
        activity.adapter.submitList(campaigns);
        int downloaded = 0;
        int pending = 0;
        Iterable face = (Iterable)faces;
        Collection collection = face instanceof Collection ? (Collection)face : null;
        // An empty list skips the loop and leaves the count at 0; an iterable that is not a
        // Collection is always walked.
        if (collection == null || !collection.isEmpty()) {
            Iterator syncedIterator = face.iterator();
            while (syncedIterator.hasNext()) {
                Object element = syncedIterator.next();
                FaceCollection faceCollection = (FaceCollection)element;
                if (faceCollection.isSync()) {
                    ++downloaded;
                }
            }
        }
        // The same walk repeated with the opposite test, so synced and pending always add up to
        // the list size.
        collection = face instanceof Collection ? (Collection)face : null;
        if (collection == null || !collection.isEmpty()) {
            Iterator pendingIterator = face.iterator();
            while (pendingIterator.hasNext()) {
                Object element = pendingIterator.next();
                FaceCollection faceCollection = (FaceCollection)element;
                if (!faceCollection.isSync()) {
                    ++pending;
                }
            }
        }
        ResumeFaceCollectionBinding binding = activity.binding;
        // The count is passed as a string format argument into the string resources.
        binding.textNoViewSync.setText((CharSequence)activity.getString(net.pelrevex.display4.R.string.face_already_sync, String.valueOf(downloaded)));
        binding = activity.binding;
        binding.textViewSync.setText((CharSequence)activity.getString(net.pelrevex.display4.R.string.face_pending_sync, String.valueOf(pending)));
        return Unit.INSTANCE;
    }

    private final void observeFaces()
    {
        FaceCollectionViewModel viewModel = this.faceViewModel;

        LiveData faceData = viewModel.getFaceCollections();
        // Casts each emitted value to List; updateCounts returns Unit only to satisfy Function1.
        Function1<Object, Unit> onFaces = given -> updateCounts(this, (List) given);
        // Observing with the activity as owner delivers values only while it is started and
        // removes the observer when it is destroyed.
        faceData.observe(this, new FunctionObserver(onFaces));
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has finished this activity, so back always lands on a new MainActivity.
        startActivity(new Intent(this, MainActivity.class));

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.databinding.ViewDataBinding contentView = DataBindingUtil.setContentView(this, net.pelrevex.display4.R.layout.activity_face_summary);
        this.binding = (ResumeFaceCollectionBinding) contentView;
        ResumeFaceCollectionBinding binding = this.binding;

        binding.setActivity(this);
        binding = this.binding;

        binding.setLifecycleOwner(this);
        binding = this.binding;

        // Uses the binding's root, so it has to follow DataBindingUtil.setContentView.
        setupRootView(binding.getRoot());
        applySystemBarStyle(true);
        // The factory injects the app's face repository; ViewModelProvider hands back the same
        // view model across configuration changes.
        FaceCollectionViewModelFactory factory = new FaceCollectionViewModelFactory(TheApp.getInstance().getFaceCollectionRepository());
        this.faceViewModel = (FaceCollectionViewModel) (new ViewModelProvider(this, factory)).get(FaceCollectionViewModel.class);
        this.recyclerView = (RecyclerView) this.findViewById(net.pelrevex.display4.R.id.recyclerViewFaces);
        RecyclerView recyclerView = this.recyclerView;

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new FaceAdapter();
        recyclerView = this.recyclerView;

        recyclerView.setAdapter(this.adapter);
        // Called last so that the first emission finds the adapter and binding in place.
        this.observeFaces();
    }
}
