package net.pelrevex.display4.activities;

import androidx.recyclerview.widget.DiffUtil;

import kotlinjvm.Intrinsics;

// Items are matched by the sum of their campaign and catalog ids.
public final class FaceDiffCallback extends DiffUtil.ItemCallback {
    @Override
    public boolean a(Object oldItem, Object newItem) {
        return isSameContent((FaceCampaignItem) oldItem, (FaceCampaignItem) newItem);
    }

    @Override
    public boolean b(Object oldItem, Object newItem) {
        return isSameFace((FaceCampaignItem) oldItem, (FaceCampaignItem) newItem);
    }

    public boolean isSameContent(FaceCampaignItem oldItem, FaceCampaignItem newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        return oldItem.getCatalogId() + oldItem.getCampaignId() == newItem.getCatalogId() + newItem.getCampaignId();
    }

    public boolean isSameFace(FaceCampaignItem oldItem, FaceCampaignItem newItem) {
        Intrinsics.checkNotNullParameter(oldItem, "oldItem");
        Intrinsics.checkNotNullParameter(newItem, "newItem");
        return oldItem.getCatalogId() + oldItem.getCampaignId() == newItem.getCatalogId() + newItem.getCampaignId();
    }
}
