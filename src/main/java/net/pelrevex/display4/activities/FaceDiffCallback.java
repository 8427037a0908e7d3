/*
 * Tells ListAdapter how to diff two lists of FaceCampaignItem. It separates row identity from row
 * content.
 */
package net.pelrevex.display4.activities;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

// Items are matched by their campaign and catalog ids; their contents also by the counts.
public final class FaceDiffCallback extends DiffUtil.ItemCallback {
    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        // Both casts assume the adapter's list holds only FaceCampaignItem objects.
        return isSameContent((FaceCampaignItem) oldItem, (FaceCampaignItem) newItem);
    }

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        return isSameFace((FaceCampaignItem) oldItem, (FaceCampaignItem) newItem);
    }

    public boolean isSameContent(FaceCampaignItem oldItem, FaceCampaignItem newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        // Map equality ignores entry order, so {a=1, b=2} matches {b=2, a=1}. A changed count
        // makes the contents differ.
        return oldItem.getCatalogId() == newItem.getCatalogId() && oldItem.getCampaignId() == newItem.getCampaignId() && oldItem.getCounts().equals(newItem.getCounts());
    }

    public boolean isSameFace(FaceCampaignItem oldItem, FaceCampaignItem newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        // Counts are left out here. A count change keeps the same row and is reported as a content
        // change, not a remove and insert.
        return oldItem.getCatalogId() == newItem.getCatalogId() && oldItem.getCampaignId() == newItem.getCampaignId();
    }
}
