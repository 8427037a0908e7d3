package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * The older per-campaign media entry, still found under CAMPAIGNMEDIA_PREFERENCES_DATA on devices
 * that stored it before CampaignMediaPreferencesV4. Only its campaign id is read when migrating.
 */
public class CampaignMediaPreferences implements Serializable {
    private static final long serialVersionUID = 3L;

    private int ID = -1;

    public int getID() {
        return ID;
    }
}
