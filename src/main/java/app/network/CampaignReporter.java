/*
 * Buffers campaign interaction events and uploads them in batches. Each public enqueue method
 * records a campaign id, a fixed action code and a campaign version in one shared static queue;
 * the reset and close events carry campaign id 0 and version -1. sendReports drains the whole
 * queue into one JSON payload, adds device identity and the debug flag, picks the report endpoint
 * and hands the bytes to NetworkHelper.postAsync. Events may be enqueued and sent from different
 * threads because the queue is a ConcurrentLinkedQueue.
 */
package app.network;

import app.campaign.PreferencesManager;

import app.device.DeviceConfig;

import timber.log.Timber;

import android.os.Build;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.pelrevex.display4.ConstantsSecure;
import net.pelrevex.display4.core.TheApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CampaignReporter {
    /**
     * Shared by every caller and raw-typed, so entries are cast back to ReportEntry when polled.
     * Entries wait here until the next sendReports call.
     */
    private static ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();

    public static void enqueueStart(int campaignId, int campaignVersion) {
        enqueue(campaignId, 0, campaignVersion);
    }

    public static void enqueueTap(int campaignId, int campaignVersion) {
        enqueue(campaignId, 2, campaignVersion);
    }

    public static void enqueueReset() {
        // Version -1 makes sendReports leave currentcampaign_version out of this entry.
        enqueue(0, 6, -1);
    }

    public static void enqueueClose() {
        enqueue(0, 7, -1);
    }

    public static void enqueueScroll(int campaignId, int campaignVersion) {
        enqueue(campaignId, 13, campaignVersion);
    }

    public static void enqueueSwipe(int campaignId, int campaignVersion) {
        enqueue(campaignId, 3, campaignVersion);
    }

    public static void enqueueDismiss(int campaignId, int campaignVersion) {
        enqueue(campaignId, 5, campaignVersion);
    }

    public static void enqueueView(int campaignId, int campaignVersion) {
        enqueue(campaignId, 1, campaignVersion);
    }

    public static void enqueuePlay(int campaignId, int campaignVersion) {
        enqueue(campaignId, 15, campaignVersion);
    }

    public static void enqueuePause(int campaignId, int campaignVersion) {
        enqueue(campaignId, 16, campaignVersion);
    }

    public static void sendReports() {
        // An empty queue sends nothing, so no request ever carries an empty REPORTS array.
        if (queue.isEmpty()) {
            return;
        }

        JSONArray reports;
        try {
            reports = new JSONArray();
            ReportEntry reportEntry;
            JSONObject json;
            // Polls until the queue is empty, so entries added by other threads while this loop
            // runs may join the same batch. Polled entries are not put back if a JSONException
            // later aborts the send.
            while ((reportEntry = (ReportEntry) queue.poll()) != null) {
                json = new JSONObject();
                json.put("scid", DeviceConfig.getScid());
                json.put("campaignid", reportEntry.campaignId);
                json.put("action", reportEntry.action);
                json.put("model", Build.MODEL);
                json.put("brand", Build.MANUFACTURER);
                try {
                    if (reportEntry.version >= 0) {
                        // A failure here is logged and the entry is still added, just without the
                        // version field.
                        json.put("currentcampaign_version", reportEntry.version);
                    }
                } catch (Exception ex) {
                    Timber.e(ex);
                }
                reports.put(json);
            }
            json = new JSONObject();
            json.put("REPORTS", reports);
            json.put("DEBUG", DeviceConfig.getDebugMode());

            // With no sync server configured, the base URL comes from the stored environment.
            // Otherwise the scheme is joined to the configured host and the path follows with no
            // separator added, so the host value must end with its own slash.
            String api_site = DeviceConfig.getSyncApiSrv();
            if (api_site.isEmpty()) {
                api_site = ConstantsSecure.getBaseUrl(PreferencesManager.getInstance().getEnvironment(TheApp.getInstance2().getApplicationContext())) + "api/?_op=conscampaignreport";
            } else {
                api_site = ConstantsSecure.getAPISCHEME() + "://" + api_site + "api/?_op=conscampaignreport";
            }
            NetworkHelper.postAsync(api_site, json.toString().getBytes());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //internal, not for public use
    private static void enqueue(int campaignId, int action, int version) {
        queue.add(new ReportEntry(campaignId, action, version));
    }

    private static class ReportEntry {
        public final int campaignId;
        public final int action;
        public final int version;

        public ReportEntry(int campaignId, int action, int version) {
            this.campaignId = campaignId;
            this.action = action;
            this.version = version;
        }
    }
}
