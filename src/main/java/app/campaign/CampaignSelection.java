/*
 * Immutable holder for one campaign choice: the campaign scheduled for now with its media, plus
 * the default campaign and default media used as the fallback. CampaignSelector.selectCampaign
 * builds it with a non-null default pair, while the scheduled pair is null when no campaign is in
 * schedule.
 */
package app.campaign;

import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferencesV4;

public final class CampaignSelection {
    private final CampaignMediaPreferencesV4 scheduledMedia;
    private final CampaignPreferencesV4 scheduledCampaign;
    private final CampaignMediaPreferencesV4 defaultMedia;
    private final CampaignPreferencesV4 defaultCampaign;
    public final CampaignPreferencesV4 getDefaultCampaign() {
        return this.defaultCampaign;
    }

    public final CampaignMediaPreferencesV4 getDefaultMedia() {
        return this.defaultMedia;
    }

    public final CampaignPreferencesV4 getScheduledCampaign() {
        return this.scheduledCampaign;
    }

    public final CampaignMediaPreferencesV4 getScheduledMedia() {
        return this.scheduledMedia;
    }

    /**
     * Stores the four references exactly as given, with no null checks.
     */
    public CampaignSelection(CampaignMediaPreferencesV4 scheduledMedia, CampaignPreferencesV4 scheduledCampaign, CampaignMediaPreferencesV4 defaultMedia, CampaignPreferencesV4 defaultCampaign) {
        this.scheduledMedia = scheduledMedia;
        this.scheduledCampaign = scheduledCampaign;
        this.defaultMedia = defaultMedia;
        this.defaultCampaign = defaultCampaign;
    }
}
