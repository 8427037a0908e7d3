/*
 * Displays one row per FaceCampaignItem in a RecyclerView. onCreateViewHolder inflates a
 * FaceSummaryBinding for each row. onBindViewHolder casts the holder and passes the item at that
 * position to bindFace. bindFace writes the campaign id, the catalog display name and the total of
 * the counts into text views, then fills a pie chart with one slice per counts entry. ListAdapter
 * holds the item list, and FaceDiffCallback decides which rows changed.
 */
package net.pelrevex.display4.activities;

import app.databinding.FaceSummaryBinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.util.EventCampaignCatalog;

public final class FaceAdapter extends ListAdapter {

    public static final class FaceViewHolder extends RecyclerView.ViewHolder {
        private final FaceSummaryBinding binding;

        public FaceViewHolder(FaceSummaryBinding binding) {
            super(binding.getRoot());
            Intrinsics.checkNotNullParameter(binding, "binding");
            this.binding = binding;
        }

        public final void bindFace(FaceCampaignItem face) {
            Intrinsics.checkNotNullParameter(face, "face");
            int campaignId = face.getCampaignId();
            // fromId can return null. The concatenation then shows the literal text "null" after
            // the dash.
            EventCampaignCatalog catalog = EventCampaignCatalog.Companion.fromId(face.getCatalogId());
            this.binding.campaignText.setText("CampaignID: " + campaignId + " - " + (catalog != null ? catalog.getDisplayName() : null));
            // The total is the sum of all counts values. An empty map gives 0.
            this.binding.totalText.setText(TheApp.getInstance().getString(R.string.records) + " : " + CollectionsKt.sumOfInt(face.getCounts().values()));
            PieChart pieChart = this.binding.chart;
            Intrinsics.checkNotNullExpressionValue(pieChart, "pieChart");
            pieChart.getDescription().setEnabled(false);
            // With percent values on, each slice shows its share of the total: counts of 3 and 1
            // display as 75 and 25.
            pieChart.setUsePercentValues(true);
            pieChart.setDrawHoleEnabled(false);
            // These are five fixed color ints. The data set cycles through them, so a sixth entry
            // reuses the first color.
            List colors = CollectionsKt.listOf(new Integer[]{-16776961, -65536, -16711936, -256, -7829368});
            ArrayList entries = new ArrayList();
            // The chart data is rebuilt after each entry is added.
            for (Map.Entry entry : (Set<Map.Entry>) face.getCounts().entrySet()) {
                String str = (String) entry.getKey();
                // Keys must be Strings and values must be Numbers, or these casts throw.
                int value = ((Number) entry.getValue()).intValue();
                entries.add(new PieEntry(value, str));
                // Each pass replaces the chart data with a set over the entries added so far. The
                // final state holds every entry, and its label comes from the last key iterated.
                PieDataSet pieDataSet = new PieDataSet(entries, "Emotion " + str);
                pieDataSet.setColors(colors);
                PieData pieData = new PieData(pieDataSet);
                pieData.setValueTextSize(12.0f);
                pieData.setValueTextColor(-16777216);
                pieChart.setData(pieData);
                pieChart.invalidate();
            }
        }
    }

    public FaceAdapter() {
        super(new FaceDiffCallback());
    }

    public void bind(
            FaceViewHolder holder,
            int position
    ) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        FaceCampaignItem faceCampaignItem = (FaceCampaignItem) getItem(position);
        // A null item throws here instead of binding an empty row.
        Intrinsics.checkNotNull(faceCampaignItem);
        holder.bindFace(faceCampaignItem);
    }

    @Override
    public FaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToParent is false because RecyclerView attaches the row view itself.
        FaceSummaryBinding binding = FaceSummaryBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(...)");
        return new FaceViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because every holder this adapter creates is a FaceViewHolder.
        bind((FaceViewHolder) viewHolder, i);
    }
}
