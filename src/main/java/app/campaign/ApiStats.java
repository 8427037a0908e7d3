package app.campaign;

import java.io.Serializable;

/**
 * Call counters of one backend API, kept in memory in PreferencesManager.getExtraCampaigns() under
 * the API's id (22 is the location sync). Public mutable fields with no checks.
 */
public class ApiStats implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;

    /**
     * Replies with STATUS OK, replies with another status or that failed to parse, and empty or
     * missing replies.
     */
    public long successCount;
    public long errorCount;
    public long emptyCount;

    /**
     * Start time (epoch milliseconds) and round-trip time (milliseconds) of the last OK call.
     */
    public long lastSuccessTime;
    public long lastLatency;
}
