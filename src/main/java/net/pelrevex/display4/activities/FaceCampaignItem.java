/*
 * Holds one campaign's summary: a fixed campaign id and catalog id, plus a map of counts keyed by
 * String. FaceAdapter sums and charts the counts. The ids are final, but setCounts can replace
 * counts. FaceDiffCallback compares counts with equals.
 */
package net.pelrevex.display4.activities;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class FaceCampaignItem {
    private final int campaignId;
    private final int catalogId;
    private Map counts;

    public FaceCampaignItem(int campaignId, int catalogId, Map count) {
        Intrinsics.checkNotNullParameter(count, "count");
        this.campaignId = campaignId;
        this.catalogId = catalogId;
        this.counts = count;
    }

    public final int getCampaignId() {
        return this.campaignId;
    }

    public final Map getCounts() {
        return this.counts;
    }

    public final int getCatalogId() {
        return this.catalogId;
    }

    public final void setCounts(Map map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.counts = map;
    }
}
