package app.campaign;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.DeviceConfig;
import app.network.CampaignReporter;
import app.network.DeviceFacade;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.data.MediaPlayListElementsKt;
import net.pelrevex.display4.receivers.NotificationsReceivers;
import timber.log.Timber;

/**
 * The campaign download and upload call (DeviceConfig's Downupload time and count), due every
 * getApiFreqWt minutes: asks the backend for the location's campaigns
 * (pelrevex/api/?_op=campaign_info), stores them with saveCampaigns (which resets the download
 * state of changed ones), downloads each pending campaign's media package (its MediaServerURL, a
 * zip of the video/, picture/, web/ and assets/ folders the player reads) into the campaign
 * folder, then its idle playlist files, with progress shown by NotificationsReceivers, and sends
 * the pending campaign reports.
 */
public final class CampaignDownloader {

    private CampaignDownloader() {
    }

    /** Runs the call when it is due (never run, or getApiFreqWt minutes ago); true when it ran. */
    public static boolean runIfDue(Context ctx) {
        long now = System.currentTimeMillis();
        long last = DeviceConfig.getTimeDownuploadCall();
        if (last != 0 && now >= last && now - last < DeviceConfig.getApiFreqWt() * 60_000L) {
            return false;
        }
        DeviceConfig.setTimeDownuploadCall(now);
        run(ctx);
        return true;
    }

    public static void run(Context ctx) {
        if (TextUtils.isEmpty(DeviceConfig.getLocationKey())) {
            return;
        }
        PreferencesManager manager = PreferencesManager.getInstance();
        try {
            JSONObject req = new JSONObject();
            req.put("KEY", DeviceConfig.getLocationKey());
            req.put("SCID", DeviceConfig.getScid());
            req.put("MODEL", Build.MODEL);
            req.put("MANUFACTURER", Build.MANUFACTURER);
            req.put("DEBUG", DeviceConfig.getDebugMode());
            String answer = manager.postWithFallback("pelrevex/api/?_op=campaign_info", req.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject reply = answer == null || answer.isEmpty() ? null : new JSONObject(answer);
            if (reply != null && reply.optBoolean("SUCCESS")) {
                JSONArray list = reply.optJSONArray("CAMPAIGNS");
                ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = new ConcurrentHashMap<>();
                for (int i = 0; list != null && i < list.length(); i++) {
                    CampaignPreferencesV4 c = CampaignPreferencesV4.fromJson(list.getJSONObject(i));
                    if (c.getID() >= 0) {
                        campaigns.put(c.getID(), c);
                    }
                }
                manager.saveCampaigns(campaigns, ctx);
                for (Integer id : campaigns.keySet()) {
                    manager.forceCreateMediaCampaign(id, ctx);
                }
                DeviceConfig.setCountDownuploadCall(DeviceConfig.getCountDownuploadCall() + 1);
            }
        } catch (Exception e) {
            Timber.tag("campaign").e(e);
        }

        ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = manager.getCampaigns(ctx);
        Map<Integer, CampaignMediaPreferencesV4> media = manager.getMediaCampaigns(ctx);
        for (CampaignMediaPreferencesV4 m : media.values()) {
            CampaignPreferencesV4 c = campaigns.get(m.getID());
            if (c != null && !m.isDownloaded() && m.isNeededDownload()) {
                download(ctx, c);
            }
        }
        CampaignReporter.sendReports();
    }

    /** Downloads and unzips one campaign's media; the media entry is marked downloaded or failed. */
    private static void download(Context ctx, CampaignPreferencesV4 c) {
        final int id = c.getID();
        File dir = DeviceFacade.getCampaignDir(ctx, id);
        boolean ok;
        String reason = "";
        try {
            dir.mkdirs();
            if (!c.getMediaServerURL().isEmpty()) {
                File zip = new File(dir.getParentFile(), id + ".zip");
                fetch(ctx, c.getMediaServerURL(), zip, id);
                ok = MediaPlayListElementsKt.unzipArchive(zip.getAbsolutePath(), dir.getAbsolutePath());
                zip.delete();
                if (!ok) {
                    reason = "unzip failed; ";
                }
            } else {
                ok = true;
            }
            if (ok && c.isIdlePlaylist()) {
                List<MediaItem> items = MediaPlayListElementsKt.parsePlaylist(c.getIdlePlayList());
                for (MediaItem item : items) {
                    if (MediaPlayListElementsKt.downloadFileSync(ctx, item, id) == null) {
                        ok = false;
                        reason += "playlist file " + item.getFilename() + " missing; ";
                    }
                }
                MediaPlayListElementsKt.writePlaylistIndexHtml(items, id, c.getIdlePlayListHtml());
            }
        } catch (Exception e) {
            Timber.tag("campaign").e(e, "Download of campaign %d failed", id);
            ok = false;
            reason += e.getMessage() + "; ";
        }
        final boolean done = ok;
        final String why = reason;
        PreferencesManager.getInstance().updateMediaCampaign(m -> m.getID() == id, m -> {
            m.setDownloaded(done);
            m.setReady(done);
            m.setFailed(!done, why);
        }, false, !done, ctx);
        Intent finish = new Intent(ctx, NotificationsReceivers.class);
        finish.setAction(NotificationsReceivers.class.getName() + ".FINISH");
        finish.putExtra("campaign_id", id);
        ctx.sendBroadcast(finish);
    }

    /** GETs url into file, reporting the progress of campaign id to NotificationsReceivers. */
    private static void fetch(Context ctx, String url, File file, int id) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(30_000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            long total = conn.getContentLengthLong();
            long read = 0;
            int lastProgress = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    read += n;
                    int progress = total > 0 ? (int) (read * 100 / total) : 0;
                    if (progress >= lastProgress + 10 || progress == 100) {
                        lastProgress = progress;
                        Intent update = new Intent(ctx, NotificationsReceivers.class);
                        update.setAction(NotificationsReceivers.class.getName() + ".UPDATE");
                        update.putExtra("progress", progress);
                        update.putExtra("campaign_id", id);
                        update.putExtra("campaign_message_extra", file.getName());
                        ctx.sendBroadcast(update);
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
