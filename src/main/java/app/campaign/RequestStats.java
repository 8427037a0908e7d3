package app.campaign;

/**
 * Request statistics of the PreferencesManager instance (PreferencesManager.getStats). The
 * per-API counters live in ApiStats entries of getExtraCampaigns(); this holder carries none of
 * its own in this version.
 */
public class RequestStats {
}
