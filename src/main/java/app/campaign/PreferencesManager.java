/*
 * Keeps a device's campaign, media-download, log, pricetag, SSID, work-time and environment data
 * in PreferenceCache under fixed keys, and builds API URLs over a pool of hosts read at
 * construction. Callers reach it through getInstance, and resetInstance drops the instance so the
 * next call reloads the host pool. Campaign reads convert older stored formats to their V4 types,
 * and a missing media map is derived from the campaigns, where the newest active in-schedule
 * campaign and default campaigns get priority 0. saveCampaigns and updateMediaCampaign keep media
 * download state in step with campaign changes, while the realtime and sent log queues are stored
 * as arrays and rebuilt on each load.
 */
package app.campaign;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;

import app.device.DeviceConfig;
import app.device.PreferenceCache;
import app.network.DeviceFacade;
import app.network.NetworkHelper;
import net.pelrevex.display4.ConstantsSecure;
import net.pelrevex.display4.EnviromentApp;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignMediaPreferences;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferences;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.data.PreferencesRealtimeLog;
import timber.log.Timber;

public class PreferencesManager {
    /**
     * Source of the starting host index for postWithFallback and buildRandomUrl.
     */
    private Random random = new Random();
    /**
     * One builder reused for every URL, which is why buildUrl is synchronized: concurrent calls
     * would otherwise interleave their appends.
     */
    private StringBuilder urlBuilder = new StringBuilder();
    /**
     * Host names filled once in the constructor and not changed afterwards, so the valid indexes
     * for buildUrl and getHost follow its size for the life of this instance.
     */
    private ArrayList hosts = new ArrayList();

    /**
     * In-memory only and never written to PreferenceCache here; setCachedCampaigns swaps the whole
     * map, and a new instance starts with an empty one.
     */
    private ConcurrentHashMap cachedCampaigns = new ConcurrentHashMap();
    /**
     * Lives only in memory and is exposed through its getter; a new instance after resetInstance
     * starts with an empty map, as does spareCampaigns.
     */
    private ConcurrentHashMap extraCampaigns = new ConcurrentHashMap();
    private ConcurrentHashMap spareCampaigns = new ConcurrentHashMap();
    /**
     * Handed out by getStats; nothing in this class updates it.
     */
    private RequestStats stats = new RequestStats();

    // Singleton
    private static PreferencesManager _instance;

    /**
     * Takes the US host list when the deployment location is "us", otherwise the general list,
     * both for the stored environment, and copies each entry as a string so getHost can cast it
     * back; the location must be non-null because equals is called on it.
     */
    private PreferencesManager() {
        if (DeviceConfig.getScDeploymentLocation().equals("us")) {
            Collection apiSet = ConstantsSecure.getAPIHOSTLISTUS((EnviromentApp) getEnvironment(TheApp.getInstance2().getApplicationContext()));
            Object[] apiHosts = apiSet.toArray();
            hosts = new ArrayList(apiHosts.length);
            for (int i = 0; i < apiHosts.length; i++) {
                hosts.add(apiHosts[i].toString());
            }
        } else {
            Collection apiSet = ConstantsSecure.getAPIHOSTLIST((EnviromentApp) getEnvironment(TheApp.getInstance2().getApplicationContext()));
            Object[] apiHosts = apiSet.toArray();
            hosts = new ArrayList(apiHosts.length);
            for (int i = 0; i < apiHosts.length; i++) {
                hosts.add(apiHosts[i].toString());
            }
        }
    }

    /**
     * Passes the parsed start and end dates and the daily start and end times to isWithinSchedule;
     * a blank start time counts as 00:00 and a blank end time as 23:59, so a campaign without
     * times covers the whole day. Used by forceCreateMediaCampaign.
     */
    private static boolean isActiveNow(CampaignPreferencesV4 c) {
        final DateHelpers.DateParser p = DateHelpers.DateParser.parser;
        Date sd  = p.parseDate(c.getStartDate(), p.getDateFormat());
        Date ed  = p.parseDate(c.getEndDate(), p.getDateFormat());
        Date st  = p.parseDate(c.getStartTime() != null && !c.getStartTime().isEmpty() ?  c.getStartTime() : "00:00", p.getTimeFormat());
        Date et  = p.parseDate(c.getEndTime() != null && !c.getEndTime().isEmpty() ?  c.getEndTime() : "23:59", p.getTimeFormat());
        return p.isWithinSchedule(sd, ed, st, et);
    }

    /**
     * Gives the key that max compares in forceCreateMediaCampaign; parse failures are logged and
     * turn into the epoch, so a campaign with a readable later date always outranks one whose date
     * could not be read.
     */
    private static Date parseCampaignDate(CampaignPreferencesV4 c) {
        try {
            final DateHelpers.DateParser p = DateHelpers.DateParser.parser;
            return p.parseDate(c.getDate(), p.getDateFormat());
        } catch (Exception e) { Timber.e(e);
            // return a very old date so it won't win the max()
            return new Date(0);
        }
    }
    /**
     * Same check as isActiveNow, used by buildMediaPreferences.
     */
    private static boolean isInSchedule(CampaignPreferencesV4 c) {
        final DateHelpers.DateParser p = DateHelpers.DateParser.parser;
        Date sd  = p.parseDate(c.getStartDate(), p.getDateFormat());
        Date ed  = p.parseDate(c.getEndDate(), p.getDateFormat());
        Date st  = p.parseDate(c.getStartTime() != null && !c.getStartTime().isEmpty() ? c.getStartTime() : "00:00", p.getTimeFormat());
        Date et  = p.parseDate(c.getEndTime() != null && !c.getEndTime().isEmpty() ? c.getEndTime() : "23:59", p.getTimeFormat());
        return p.isWithinSchedule(sd, ed, st, et);
    }
    /**
     * Parses getDate() with the date format, not the start time, so buildMediaPreferences ranks
     * campaigns by the same date field as forceCreateMediaCampaign; failures become the epoch.
     */
    private static Date parseStartTime(CampaignPreferencesV4 c) {
        try {
            final DateHelpers.DateParser p = DateHelpers.DateParser.parser;
            return p.parseDate(c.getDate(), p.getDateFormat());
        } catch (Exception e) { Timber.e(e);
            return new Date(0);
        }
    }

    /**
     * Clears the singleton so the next getInstance builds a new one with a re-read host pool and
     * empty in-memory maps; the value returned is the cleared field, that is null.
     */
    public static final PreferencesManager resetInstance() {

        if(_instance != null)
        {
            _instance = null;
        }
        return _instance;
    }

    /**
     * After DeviceConfig.resetPreferences wiped the stores: stores the given campaigns (none when
     * null) and drops this instance, so the next getInstance reloads the host pool for the
     * restored settings with empty in-memory maps.
     */
    public void reset(ConcurrentHashMap campaigns, Context ctx) {
        PreferenceCache.putObject("CAMPAIGN_PREFERENCES_DATA", campaigns != null ? campaigns : new ConcurrentHashMap(), ctx);
        resetInstance();
    }

    /**
     * The media counterpart of reset: stores the given media entries (none when null).
     */
    public void resetSecondary(ConcurrentHashMap mediaCampaigns, Context ctx) {
        PreferenceCache.putObject("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", mediaCampaigns != null ? mediaCampaigns : new ConcurrentHashMap(), ctx);
    }

    /**
     * Lazily builds the single instance; the constructor reads the stored environment and the
     * deployment location, so the hosts chosen match whatever is stored at the first call or the
     * first call after resetInstance.
     */
    public static final PreferencesManager getInstance() {

        // else create the object
        if (_instance == null) {
            _instance = new PreferencesManager();
        }

        // return the singleton object
        return _instance;
    }

    /**
     * A null from the cache is returned unchanged; only a read or cast exception yields a fresh
     * empty map.
     */
    public ConcurrentHashMap loadWorkTimes(Context context) {
        try {
            ConcurrentHashMap cM = (ConcurrentHashMap) PreferenceCache.getObject("WORKTIME_PREFERENCES_DATA", context);
            return cM;
        } catch (Exception e) {
        }
        return new ConcurrentHashMap();
    }

    /**
     * Reads the stored queue again on each call and returns its oldest log without removing it, or
     * null when none is stored.
     */
    public PreferencesRealtimeLog peekRealtimeLog() {
        ConcurrentLinkedQueue q = loadRealtimeLogs(TheApp.getInstance2());
        if(q != null && !q.isEmpty()) {
            return (PreferencesRealtimeLog)q.peek();
        }
        return null;
    }

    /**
     * Removes the oldest log and writes the shorter queue back; it shares the instance lock with
     * addRealtimeLog so one method's load-modify-store cannot overwrite the other's change.
     */
    public synchronized PreferencesRealtimeLog pollRealtimeLog() {
        ConcurrentLinkedQueue q = loadRealtimeLogs(TheApp.getInstance2());
        if(q != null && !q.isEmpty()) {
            PreferencesRealtimeLog l = (PreferencesRealtimeLog)q.poll();
            saveRealtimeLogs(q, TheApp.getInstance2());
            return l;
        }
        return null;
    }

    // Posts to a random host first, then tries the remaining hosts in turn
    public String postWithFallback(String reqType, byte[] e) {
        int poolSize = hosts.size();
        // With no pool a single post goes to buildUrl's default host, and its reply is returned as
        // is with no retry.
        if (poolSize == 0) {
            return NetworkHelper.httpPost(buildUrl(0, reqType), e);
        }

        // Example: with 3 hosts and nextInt giving 7, start is 1 and the hosts are tried in the
        // order 1, 2, 0; nextInt with this bound never returns a negative value.
        int start = random.nextInt(Integer.MAX_VALUE);
        if (start < 0) start = -start;
        start = start % poolSize;

        for (int i = 0; i < poolSize; i++) {
            int idx  = (start + i) % poolSize;
            String url = buildUrl(idx, reqType);
            String ans = NetworkHelper.httpPost(url, e);
            // A null or empty reply counts as failure and moves the loop to the next host; the
            // first non-empty reply ends the search.
            if (ans != null && !ans.isEmpty()) {
                if (i > 0) {
                    Timber.tag("Preferences").d("postWithFallback: host[%d] failed, recovered on host[%d] %s", start, idx, hosts.get(idx));
                }
                return ans;
            }
            Timber.tag("Preferences").d("postWithFallback: host[%d] %s empty/null → trying next", idx, hosts.get(idx));
        }
        // Reached only when every host gave a null or empty reply, and the caller gets null.
        Timber.tag("Preferences").w("postWithFallback: all %d hosts failed for path: %s", poolSize, reqType);
        return null;
    }
    public void removeSentLog(int code, String data) {
        // Works through the singleton: the first log with the same code and equal data (null
        // matching null) is removed, the queue is stored and the loop stops; without a match
        // nothing is written.
        ConcurrentLinkedQueue q = PreferencesManager.getInstance().loadSentLogs(TheApp.getInstance2());
        for(Object o : q) {
            PreferencesRealtimeLog l = (PreferencesRealtimeLog)o;
            if(l.code == code) {
                if(Objects.equals(l.data, data)) {
                    q.remove(l);
                    PreferencesManager.getInstance().saveSentLogs(q, TheApp.getInstance2());
                    break;
                }
            }
        }
    }

    /**
     * Replaces the whole stored media map with val.
     */
    public void saveMediaCampaigns(ConcurrentHashMap val, Context ctx) {
        Timber.tag("campaign").d("Save Campaign Preferences Data (Media) --> %s", val);
        PreferenceCache.putObject("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", val, ctx);
    }

    /**
     * Stores val first and only then compares it with the previous map by their toString text; the
     * result is true only when a previous map existed and the text differs, so the very first save
     * returns false.
     */
    public boolean saveCampaigns(ConcurrentHashMap val, Context ctx) {
        ConcurrentHashMap oldMap = (ConcurrentHashMap) PreferenceCache.getObject("CAMPAIGN_PREFERENCES_DATA", ctx);
        PreferenceCache.putObject("CAMPAIGN_PREFERENCES_DATA", val, ctx);

        // true when the stored campaigns differ from the new ones
        boolean changed = false;

        if (oldMap != null) {
            // Map text depends on each entry's toString and on iteration order, so content counts
            // as unchanged only when the text is identical.
            boolean unchanged = oldMap.toString().equals(val.toString());
            changed = !unchanged;

            if (unchanged) {
                Timber.tag("campaign").d("Save Campaign Preferences Data (No changes) --> %s", val);
            } else {
                Timber.tag("campaign").d("Save Campaign Preferences Data (old) --> %s", oldMap);
                Timber.tag("campaign").d("Save Campaign Preferences Data (New changes) --> %s", val);
                try {
                    ConcurrentHashMap mediaMap = getMediaCampaigns(ctx);
                    boolean mediaChanged = false;

                    // Only campaigns present in both maps whose text changed are handled;
                    // campaigns new in val are skipped here.
                    Iterator it = val.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        Integer campaignId = (Integer) entry.getKey();
                        CampaignPreferencesV4 newCp = (CampaignPreferencesV4) entry.getValue();
                        CampaignPreferencesV4 oldCp = (CampaignPreferencesV4) oldMap.get(campaignId);

                        if (oldCp == null || oldCp.toString().equals(newCp.toString())) {
                            continue;
                        }

                        // A campaign with no media entry has no download state to reset.
                        CampaignMediaPreferencesV4 mediaPref = (CampaignMediaPreferencesV4) mediaMap.get(campaignId);
                        if (mediaPref == null) {
                            continue;
                        }

                        Timber.tag("campaign").d("Campaign %d changed on server — resetting download state", campaignId);

                        // Puts the media back to a not-downloaded, needs-download state with the
                        // attempt count at 0, so a campaign that changed on the server is fetched
                        // again.
                        mediaPref.setDownloaded(false);
                        mediaPref.setReady(false);
                        mediaPref.setFailed(false, "");
                        mediaPref.setNeededDownload(true);
                        mediaPref.setAttempt(0);
                        mediaMap.put(campaignId, mediaPref);
                        mediaChanged = true;
                    }

                    // The media map is written once after the loop, and only when at least one
                    // entry was reset.
                    if (mediaChanged) {
                        saveMediaCampaigns(mediaMap, ctx);
                    }
                } catch (Exception ex) {
                    // A failure here leaves the campaigns already stored above, and the method
                    // still returns true for the change.
                    Timber.tag("campaign").e(ex);
                }
            }
        } else {
            Timber.tag("campaign").d("Save Campaign Preferences Data (Default) --> %s", val);
        }

        return changed;
    }

    /**
     * Keeps the caller's map itself as the new cache.
     */
    public void setCachedCampaigns(ConcurrentHashMap val) {
        cachedCampaigns = val;
    }

    public void saveRealtimeLogs(ConcurrentLinkedQueue val, Context ctx) {
        // Stored as an array in queue order, oldest first; loadRealtimeLogs rebuilds the queue
        // from it.
        PreferencesRealtimeLog[] arrVal = (PreferencesRealtimeLog[])val.toArray(new PreferencesRealtimeLog[val.size()]);
        PreferenceCache.putObject("ARR_LOG_PREFERENCES_DATA", arrVal, ctx);
    }

    public void savePricetags(ConcurrentHashMap val, Context ctx) {
        PreferenceCache.putObject("PRICETAG_PREFERENCES_DATA", val, ctx);
    }

    public void saveSsids(ConcurrentLinkedQueue val, Context ctx) {
        PreferenceCache.putObject("SSID_PREFERENCES_DATA", val, ctx);
    }

    /**
     * Same array form as saveRealtimeLogs, under the sent-log key read by loadSentLogs.
     */
    public void saveSentLogs(ConcurrentLinkedQueue val, Context ctx) {
        PreferencesRealtimeLog[] arrVal = (PreferencesRealtimeLog[])val.toArray(new PreferencesRealtimeLog[val.size()]);
        PreferenceCache.putObject("SENT_LOG_PREFERENCES_DATA", arrVal, ctx);
    }

    public void saveWorkTimes(ConcurrentHashMap val, Context ctx) {
        PreferenceCache.putObject("WORKTIME_PREFERENCES_DATA", val, ctx);
    }

    /**
     * Read back by getEnvironment, and through it by the constructor and by buildUrl's default
     * host; a change reaches the host pool only after resetInstance.
     */
    public void saveEnvironment(EnviromentApp val, Context ctx) {
        PreferenceCache.putObject("ENVIROMENT_PREFERENCES_DATA", val, ctx);
    }

    /**
     * Finds the first media entry that filter accepts, builds a copy, optionally resets its dirty
     * state and adds one to its attempt count, lets updater change the copy, logs the differences
     * and stores the whole map. Each call changes at most one entry, and with no match nothing is
     * written. Example: attempt 2 with incrementAttemptState true becomes 3 before updater runs.
     */
    public void updateMediaCampaign(
            Predicate<CampaignMediaPreferencesV4> filter,
            Consumer<CampaignMediaPreferencesV4> updater,
            boolean resetDownloadState,
            boolean incrementAttemptState,
            Context context
    ) {
        ConcurrentHashMap campaignsMedia = getMediaCampaigns(context);
        // getMediaCampaigns derives a map from the campaigns when none is stored, so this is empty
        // only when there are no campaigns either.
        if (campaignsMedia == null || campaignsMedia.isEmpty()) {
            Timber.tag("campaign update").w("No campaigns found in preferences");
            return;
        }

        // Both branches build the same copy, and both keep the stored neededDownload flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // No streams below API 24
            for (Object obj : campaignsMedia.entrySet()) {
                Map.Entry<Integer, CampaignMediaPreferencesV4> entry =
                        (Map.Entry<Integer, CampaignMediaPreferencesV4>) obj;
                // When several entries pass the filter, the one met first in the map's iteration
                // order is the one updated.
                if (!filter.test(entry.getValue())) continue;

                // Found it — apply update and return
                CampaignMediaPreferencesV4 existing = entry.getValue();
                // A new object rather than an in-place edit, so existing still holds the old
                // values that logChanges compares against.
                CampaignMediaPreferencesV4 updated  = new CampaignMediaPreferencesV4();

                updated.setID(existing.getID());
                updated.setIdle(existing.isIdle());
                updated.setTouched(existing.isTouched());
                updated.setLifted(existing.isLifted());
                updated.setPriority(existing.getPriority());
                updated.setDefault(existing.isDefault());
                updated.setDownloaded(existing.isDownloaded());
                updated.setReady(existing.isReady());
                updated.setFailed(existing.isFailed(), existing.getReasonDirty());
                updated.setNeededDownload(existing.isNeededDownload());
                updated.setForceDownload(existing.isForceDownload());
                updated.setAttempt(existing.getAttempt() + (incrementAttemptState ? 1 : 0));
                updated.setAttemptNetwork(existing.getAttemptNetwork());
                updated.setDownLoadedByInternet(existing.isDownLoadedByInternet());

                // resetDirty runs before updater, so anything the updater sets wins over the
                // reset.
                if (resetDownloadState) {
                    updated.resetDirty();
                }

                updater.accept(updated);

                try {
                    // Logging errors are caught so they never block the save.
                    logChanges(existing, updated);
                } catch (Exception e) {
                    Timber.tag("campaign update").e(e);
                }

                // The map is written even when updater changed nothing.
                campaignsMedia.put(entry.getKey(), updated);
                Timber.tag("campaign update").d("Saving campaigns media preferences... %s", campaignsMedia);
                PreferenceCache.putObject("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", campaignsMedia, context);
                Timber.tag("campaign update").d("Campaign updated successfully: %s", updated);
                return; // found and saved — done
            }
        } else {
            // API 24+: stream path
            Optional<Map.Entry<Integer, CampaignMediaPreferencesV4>> campaignEntry =
                    campaignsMedia.entrySet().stream()
                            .filter(obj -> filter.test((CampaignMediaPreferencesV4) ((Map.Entry) obj).getValue()))
                            .findFirst();

            // Same steps as the loop above, applied to the entry the stream found first.
            if (campaignEntry.isPresent()) {
                CampaignMediaPreferencesV4 existing = campaignEntry.get().getValue();
                CampaignMediaPreferencesV4 updated  = new CampaignMediaPreferencesV4();

                updated.setID(existing.getID());
                updated.setIdle(existing.isIdle());
                updated.setTouched(existing.isTouched());
                updated.setLifted(existing.isLifted());
                updated.setPriority(existing.getPriority());
                updated.setDefault(existing.isDefault());
                updated.setDownloaded(existing.isDownloaded());
                updated.setReady(existing.isReady());
                updated.setFailed(existing.isFailed(), existing.getReasonDirty());
                updated.setNeededDownload(existing.isNeededDownload());
                updated.setForceDownload(existing.isForceDownload());
                updated.setAttempt(existing.getAttempt() + (incrementAttemptState ? 1 : 0));
                updated.setAttemptNetwork(existing.getAttemptNetwork());
                updated.setDownLoadedByInternet(existing.isDownLoadedByInternet());

                if (resetDownloadState) {
                    updated.resetDirty();
                }

                updater.accept(updated);

                try {
                    logChanges(existing, updated);
                } catch (Exception e) {
                    Timber.tag("campaign update").e(e);
                }

                campaignsMedia.put(campaignEntry.get().getKey(), updated);
                Timber.tag("campaign update").d("Saving campaigns media preferences... %s", campaignsMedia);
                PreferenceCache.putObject("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", campaignsMedia, context);
                Timber.tag("campaign update").d("Campaign updated successfully: %s", updated);
            }
        }
    }
    // Helper: log only what actually changed
    private  void logChanges(CampaignMediaPreferencesV4 before, CampaignMediaPreferencesV4 after) {
        // Compares every field declared in the class, private ones included, between the two
        // objects, and logs one line per differing field as old → new, or a single no-change line;
        // Objects.equals compares boxed primitives by value.
        StringBuilder sb = new StringBuilder();
        sb.append("Changes to apply for ID ").append(after.getID()).append(":\n");
        boolean hasChanges = false;

        // Compare every declared field via reflection
        for (Field field : CampaignMediaPreferencesV4.class.getDeclaredFields()) {
            // Needed to read private fields; a field that still cannot be read is logged and
            // skipped.
            field.setAccessible(true);
            try {
                Object oldValue = field.get(before);
                Object newValue = field.get(after);
                if (!Objects.equals(oldValue, newValue)) {
                    sb.append("- ").append(field.getName()).append(": ")
                            .append(oldValue).append(" → ").append(newValue).append("\n");
                    hasChanges = true;
                }
            } catch (IllegalAccessException e) {
                Timber.tag("campaign update").e(e, "Reflection error reading field: %s", field.getName());
            }
        }

        if (hasChanges) {
            Timber.tag("campaign update").i(sb.toString());
        } else {
            Timber.tag("campaign update").i("No changes detected for campaign ID %d", after.getID());
        }
    }
    // Builds default media preferences for every campaign
    private ConcurrentHashMap buildMediaPreferences(ConcurrentHashMap val) {
        // Builds a fresh media entry for every campaign in val, none downloaded and all needing
        // download. It first picks the active, in-schedule campaign with the latest getDate();
        // that one and every default campaign get priority 0, the rest 1. Example: active
        // in-schedule 5 dated later than active in-schedule 7, plus default 9, gives 5→0, 7→1,
        // 9→0. An exception outside the per-campaign steps returns the entries built so far.
        ConcurrentHashMap result = new ConcurrentHashMap();
        try {
            // ---- pick highest-priority campaign (latest date among active+in-schedule) ----
            CampaignPreferencesV4 cboff = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24+: streams
                try {
                    // A campaign whose date does not parse ranks at the epoch through
                    // parseStartTime; an exception elsewhere in the stream leaves no campaign
                    // chosen.
                    cboff = ((Collection<CampaignPreferencesV4>) val.values()).stream()
                            .filter(CampaignPreferencesV4::isActive)
                            .filter(PreferencesManager::isInSchedule)
                            .max(Comparator.comparing(PreferencesManager::parseStartTime))
                            .orElse(null);
                } catch (Exception e) {
                    Timber.e(e);
                }
            } else {
                // Old-style loop — no streams
                for (Object obj : val.values()) {
                    CampaignPreferencesV4 c = (CampaignPreferencesV4) obj;
                    try {
                        if (!c.isActive()) continue;
                        if (!isInSchedule(c)) continue;
                        // Only a strictly later date replaces the current pick, so on equal dates
                        // the campaign met first stays; a date that fails to parse drops the
                        // candidate.
                        if (cboff != null) {
                            // keep track of latest date
                            try {
                                final DateHelpers.DateParser p = DateHelpers.DateParser.parser;
                                long existing = p.parseDate(cboff.getDate(), p.getDateFormat()).getTime();
                                long candidate = p.parseDate(c.getDate(), p.getDateFormat()).getTime();
                                if (candidate <= existing) continue;
                            } catch (Exception inner) {
                                Timber.tag("download campaign").e(inner);
                                continue;
                            }
                        }
                        cboff = c;
                    } catch (Exception ex) {
                        Timber.e(ex);
                    }
                }
            }

            // ---- build media preferences for every campaign ----
            for (Object obj : val.entrySet()) {
                Map.Entry set = (Map.Entry) obj;
                CampaignMediaPreferencesV4 x = new CampaignMediaPreferencesV4();
                CampaignPreferencesV4 c = (CampaignPreferencesV4) set.getValue();

                x.setID(c.getID());
                x.setReady(false);
                x.setFailed(false, "");
                x.setDownloaded(false);
                x.setIdle(false);
                x.setLifted(false);
                x.setTouched(false);
                x.setDefault(c.isDefaultCampaign());
                x.setNeededDownload(true);
                x.setForceDownload(false);

                try {
                    final DateHelpers.DateParser p = DateHelpers.DateParser.parser;
                    Date sd = p.parseDate(c.getStartDate(), p.getDateFormat());
                    Date ed = p.parseDate(c.getEndDate(), p.getDateFormat());
                    Date st = p.parseDate(!TextUtils.isEmpty(c.getStartTime()) ? c.getStartTime() : "00:00", p.getTimeFormat());
                    Date et = p.parseDate(!TextUtils.isEmpty(c.getEndTime()) ? c.getEndTime() : "23:59", p.getTimeFormat());

                    // Default campaigns never count as in range, yet they reach priority 0 through
                    // the first condition of the priority test.
                    boolean inRange = !c.isDefaultCampaign() && p.isWithinSchedule(sd, ed, st, et);

                    // priority 0 = default, or within schedule and the chosen one; otherwise 1
                    x.setPriority((c.isDefaultCampaign() || (inRange && cboff.getID() == c.getID())) ? 0 : 1);
                } catch (Exception ex) {
                    // Any exception here, such as a parse error or no campaign having been chosen
                    // while this one is in range, leaves this campaign at priority 1 instead of
                    // losing its entry.
                    Timber.tag("campaign").e(ex);
                    x.setPriority(1);
                }

                // Keyed by campaign ID, the same ID getMediaForCampaign matches on.
                result.put(c.getID(), x);
            }

        } catch (Exception e) { Timber.e(e);
        }
        return result;
    }


    /**
     * Adds a media entry for one campaign when the media map has none under campaignId and the
     * campaign is found, starting undownloaded and needing download, with priority chosen as in
     * buildMediaPreferences. The whole media map is then saved, which also stores a map that
     * getMediaCampaigns had only derived. An existing entry is left unchanged and only logged.
     */
    public void forceCreateMediaCampaign(int campaignId, Context ctx){
        ConcurrentHashMap val = PreferencesManager.getInstance().getCampaigns(ctx);
        ConcurrentHashMap mediaMap = PreferencesManager.getInstance().getMediaCampaigns(ctx);
        CampaignPreferencesV4 c = DeviceFacade.findCampaign(campaignId, val);
        Timber.tag("campaign").w("forceCreationMediaCampaign --> %s %s", campaignId,c);
        // Find best campaign — same logic as buildMediaPreferences
        CampaignPreferencesV4 cboff = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24+: streams
            try {
                // Uses isActiveNow and parseCampaignDate, which check and parse the same things as
                // isInSchedule and parseStartTime.
                cboff = ((Collection<CampaignPreferencesV4>) val.values()).stream()
                        .filter(CampaignPreferencesV4::isActive)
                        .filter(PreferencesManager::isActiveNow)
                        .max(Comparator.comparing(PreferencesManager::parseCampaignDate))
                        .orElse(null);
            } catch (Exception e) {
                Timber.tag("campaign").e(e);
            }
        } else {
            // Old-style loop — no streams
            for (Object obj : val.values()) {
                CampaignPreferencesV4 campaign = (CampaignPreferencesV4) obj;
                try {
                    if (!campaign.isActive()) continue;
                    final DateHelpers.DateParser p = DateHelpers.DateParser.parser;
                    if (!p.isWithinSchedule(
                            p.parseDate(campaign.getStartDate(), p.getDateFormat()),
                            p.parseDate(campaign.getEndDate(), p.getDateFormat()),
                            p.parseDate(campaign.getStartTime() != null && !campaign.getStartTime().isEmpty() ? campaign.getStartTime() : "00:00", p.getTimeFormat()),
                            p.parseDate(campaign.getEndTime() != null && !campaign.getEndTime().isEmpty() ? campaign.getEndTime() : "23:59", p.getTimeFormat())
                    )) continue;
                    // As in buildMediaPreferences, only a strictly later date replaces the pick
                    // and an unreadable date drops the candidate.
                    if (cboff != null) {
                        try {
                            long existing = p.parseDate(cboff.getDate(), p.getDateFormat()).getTime();
                            long candidate = p.parseDate(campaign.getDate(), p.getDateFormat()).getTime();
                            if (candidate <= existing) continue;
                        } catch (Exception e) {
                            Timber.tag("campaign").e(e);
                            continue;
                        }
                    }
                    cboff = campaign;
                } catch (Exception e) {
                    Timber.tag("campaign").e(e);
                }
            }
        }


        // Requires both that no entry exists under campaignId and that the campaign was found
        // among the stored campaigns.
        if(!mediaMap.containsKey(campaignId) && c != null){
            CampaignMediaPreferencesV4 x = new CampaignMediaPreferencesV4();
            x.setID( c.getID());
            x.setReady(false);
            x.setFailed(false, "");
            x.setDownloaded(false);
            x.setIdle(false);
            x.setLifted(false);
            x.setTouched(false);
            x.setNeededDownload(true);
            x.setForceDownload(false);
            x.setDefault(c.isDefaultCampaign());
            try {
                final DateHelpers.DateParser p = DateHelpers.DateParser.parser;
                Date sd  = p.parseDate(c.getStartDate(), p.getDateFormat());
                Date ed  = p.parseDate(c.getEndDate(), p.getDateFormat());
                Date st  = p.parseDate(!TextUtils.isEmpty(c.getStartTime()) ? c.getStartTime()  : "00:00", p.getTimeFormat());
                Date et  = p.parseDate(!TextUtils.isEmpty(c.getEndTime() ) ? c.getEndTime()  : "23:59", p.getTimeFormat());

                // The priority test below checks for a null pick, so with no chosen campaign a
                // non-default campaign gets priority 1 without an exception.
                boolean inRange = !c.isDefaultCampaign()
                        && p.isWithinSchedule(sd, ed, st, et);

                x.setPriority((c.isDefaultCampaign()
                        || (inRange && cboff != null && cboff.getID() == c.getID()))
                        ? 0 : 1);
            } catch (Exception e) {
                Timber.tag("campaign").e(e);
                x.setPriority(1);
            }
            mediaMap.put(c.getID(),x);
            // Saves the whole map through the singleton, not just the new entry.
            PreferencesManager.getInstance().saveMediaCampaigns(mediaMap,ctx);
        }else{

            CampaignMediaPreferencesV4 mediaCp = (CampaignMediaPreferencesV4) mediaMap.get( campaignId);
            Timber.tag("campaign").w("forceCreationMediaCampaign already exists--> %s", mediaCp);
        }


    }

    /**
     * Returns the stored V4 media map; if it is missing, empty, not V4 or unreadable, converts the
     * older media map into V4 entries and stores them, and if the result is still empty derives
     * entries from the campaigns with buildMediaPreferences. The derived map is returned without
     * being stored, so it is rebuilt on each call until something saves it.
     */
    public ConcurrentHashMap getMediaCampaigns(Context ctx) {
        ConcurrentHashMap val = null;
        try {
            val = (ConcurrentHashMap) PreferenceCache.getObject("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", ctx);
            // check proper entity loading
            if(val != null)
            {
                Iterator it = val.values().iterator();
                // Only the first value is checked; on an empty map next() throws and the catch
                // treats it as not loaded.
                if(!(it.next() instanceof CampaignMediaPreferencesV4)){
                    val = null;
                }
            }
        }  catch (Exception ex)
        {
            Timber.tag("campaign").e(ex);
            val = null;
        }

        if (val == null) {
            try {
                val = new ConcurrentHashMap();
                Timber.tag("download campaign").d("Will create Media Default Get Campaign Preferences Data (Media) --> %s", PreferenceCache.getObject("CAMPAIGNMEDIA_PREFERENCES_DATA", ctx));
                ConcurrentHashMap oldVal = (ConcurrentHashMap) PreferenceCache.getObject("CAMPAIGNMEDIA_PREFERENCES_DATA", ctx);
                if(oldVal != null){
                    Iterator it = oldVal.entrySet().iterator();
                    while(it != null && it.hasNext()){
                        // Only the ID is carried over from the older entry; every other field
                        // keeps the V4 object's initial values.
                        CampaignMediaPreferences cp = (CampaignMediaPreferences) ((Map.Entry) it.next()).getValue();
                        CampaignMediaPreferencesV4 cpNew = new CampaignMediaPreferencesV4();
                        cpNew.setID(cp.getID());
                        val.put(cp.getID(), cpNew);
                    }
                    // Stored whenever an older map was found, even an empty one.
                    saveMediaCampaigns(val, ctx);
                }
            } catch (Exception ex)
            {
                Timber.tag("campaign").e(ex);
                val = new ConcurrentHashMap();
            }
        }

        if (val.isEmpty()) {

            ConcurrentHashMap campMap = getCampaigns(ctx);
            val = buildMediaPreferences(campMap);
        }
        Timber.tag("campaign").i("Get Campaign Preferences Data (Media) --> %s", val);
        return val;
    }

    /**
     * Scans the values and matches on getID rather than looking up the key; returns null when no
     * entry has that ID, and c must not be null.
     */
    public CampaignMediaPreferencesV4 getMediaForCampaign(Context ctx, CampaignPreferencesV4 c) {
        ConcurrentHashMap m = getMediaCampaigns(ctx);

        for (Object obj : m.values()) {
            CampaignMediaPreferencesV4 x = (CampaignMediaPreferencesV4) obj;
            if (x.getID() == c.getID()) {
                return x;
            }
        }

        return null;
    }

    /**
     * Returns the stored V4 campaigns; when the stored map is empty or holds older
     * CampaignPreferences, it reads the same key again, converts each entry with fromPreferences
     * and stores the result through saveCampaigns. With no location key set, an empty map is
     * returned whatever is stored.
     */
    public synchronized ConcurrentHashMap getCampaigns(Context ctx) {
        ConcurrentHashMap val = null;
        try {
            val = (ConcurrentHashMap) PreferenceCache.getObject("CAMPAIGN_PREFERENCES_DATA", ctx);
            // check the stored entries have the V4 format
            if(val != null)
            {
                Iterator it = val.values().iterator();
                // An empty stored map also fails this test, so it goes through the conversion path
                // below and is stored again as an empty map.
                if(it != null && it.hasNext() && it.next() instanceof CampaignPreferencesV4){

                }else{
                    val = null;
                }
            }
        }  catch (Exception ex)  {
            val = null;
        }

        if (val == null) {
            val = new ConcurrentHashMap();
            try {
                ConcurrentHashMap oldVal = (ConcurrentHashMap) PreferenceCache.getObject("CAMPAIGN_PREFERENCES_DATA", ctx);
                if(oldVal != null){
                    Iterator it = oldVal.entrySet().iterator();
                    while(it != null && it.hasNext()){

                        Map.Entry entry = (Map.Entry) it.next();
                        CampaignPreferences cp = (CampaignPreferences) entry.getValue();
                        CampaignPreferencesV4 cx = CampaignPreferencesV4.fromPreferences(cp);
                        val.put((Integer) entry.getKey(), cx);
                    }
                    // The converted map replaces the older one under the same key, so later reads
                    // pass the V4 check above.
                    saveCampaigns(val, ctx);
                }
            } catch (Exception ex)
            {
                Timber.tag("campaign").e(ex);
            }
        }

        // Applied after loading and any conversion, so stored campaigns are kept but not returned
        // while the location key is empty.
        if(TextUtils.isEmpty(DeviceConfig.getLocationKey()))
            val = new ConcurrentHashMap();
        return val;

    }

    /**
     * The stored value goes through EnumUtils with PRODUCTION as the default, and any read or cast
     * exception also gives PRODUCTION.
     */
    public EnviromentApp getEnvironment(Context ctx) {
        try {
            EnviromentApp val = (EnviromentApp)PreferenceCache.getObject("ENVIROMENT_PREFERENCES_DATA", ctx);
            return (EnviromentApp)EnumUtils.getValueOrDefault(val, EnviromentApp.PRODUCTION);
        }
        catch (Exception e) {
            return EnviromentApp.PRODUCTION;
        }
    }

    public synchronized String buildUrl(int urlIndex, String pathVal) {

        // clear the url
        urlBuilder.setLength(0);

        // try build api url
        try {
            if(hosts.size() > 0){
                urlBuilder.append(ConstantsSecure.getAPISCHEME()).append("://");
                urlBuilder.append(hosts.get(urlIndex));
                urlBuilder.append("/");
                urlBuilder.append(pathVal);
                return urlBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // use default host
        urlBuilder.append(ConstantsSecure.getAPISCHEME()).append("://");
        urlBuilder.append(ConstantsSecure.getAPIHOST(getEnvironment(TheApp.getInstance2().getApplicationContext())));
        urlBuilder.append("/");
        urlBuilder.append(pathVal);

        return urlBuilder.toString();
    }

    /**
     * Example: with 4 hosts and a random value of 10 the index is 2; with no hosts it stays 0 and
     * buildUrl falls back to the default host.
     */
    public String buildRandomUrl(String pathVal) {
        int index = 0;

        // check if host size is big enough
        try {
            int hostSize = hosts.size();
            if(hostSize > 0){
                int randomNum = random.nextInt(Integer.MAX_VALUE);
                if(randomNum < 0)
                    randomNum = randomNum * -1;
                index = randomNum % hostSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buildUrl(index, pathVal);
    }

    /**
     * Valid indexes for getHost and buildUrl run from 0 to this value minus 1.
     */
    public int getHostCount(){
        return hosts.size();
    }

    public String getHost(int index){
        return (String) hosts.get(index);
    }

    /**
     * True when val equals any entry of KnownValues.values ignoring case; val must be non-null
     * because equalsIgnoreCase is called on it.
     */
    public Boolean containsIgnoreCase(String val)
    {
        for(String s: KnownValues.values)
        {
            if(val.equalsIgnoreCase(s))
                return true;
        }
        return false;
    }

    public ConcurrentHashMap getExtraCampaigns() {
        return extraCampaigns;
    }

    public ConcurrentHashMap getSpareCampaigns() {
        return spareCampaigns;
    }

    public ConcurrentHashMap getCachedCampaigns() {
        return cachedCampaigns;
    }

    public RequestStats getStats() {
        return stats;
    }

    /**
     * Rebuilds a queue in stored order from the stored array; a null or unreadable stored value
     * ends in the catch, which returns an empty queue, so callers never receive null.
     */
    public ConcurrentLinkedQueue loadRealtimeLogs(Context ctx) {
        try {
            PreferencesRealtimeLog[] arrVal = (PreferencesRealtimeLog[])PreferenceCache.getObject("ARR_LOG_PREFERENCES_DATA", ctx);
            ConcurrentLinkedQueue val = new ConcurrentLinkedQueue();
            for(PreferencesRealtimeLog prl : arrVal)
            {
                val.add(prl);
            }
            return val;
        }
        catch (Exception e) {
            return new ConcurrentLinkedQueue();
        }
    }

    /**
     * A null from the cache is returned unchanged; only an exception gives an empty map.
     */
    public ConcurrentHashMap loadPricetags(Context ctx) {
        try {
            ConcurrentHashMap cM = (ConcurrentHashMap)PreferenceCache.getObject("PRICETAG_PREFERENCES_DATA", ctx);
            return cM;
        }
        catch (Exception e) {
        }
        return new ConcurrentHashMap();
    }

    /**
     * Same handling as loadPricetags, for the stored SSID queue.
     */
    public ConcurrentLinkedQueue loadSsids(Context ctx) {
        try {
            ConcurrentLinkedQueue val = (ConcurrentLinkedQueue)PreferenceCache.getObject("SSID_PREFERENCES_DATA", ctx);
            return val;
        }
        catch (Exception e) {
        }
        return new ConcurrentLinkedQueue();
    }

    /**
     * Same rebuild as loadRealtimeLogs, reading the sent-log key.
     */
    public ConcurrentLinkedQueue loadSentLogs(Context ctx) {
        try {
            PreferencesRealtimeLog[] arrVal = (PreferencesRealtimeLog[])PreferenceCache.getObject("SENT_LOG_PREFERENCES_DATA", ctx);
            ConcurrentLinkedQueue val = new ConcurrentLinkedQueue();
            for(PreferencesRealtimeLog prl : arrVal)
            {
                val.add(prl);
            }
            return val;
        }
        catch (Exception e) {
        }
        return new ConcurrentLinkedQueue();
    }

    /**
     * Appends a realtime log and stores the queue, dropping the oldest entries above the limit.
     */
    public synchronized void addRealtimeLog(int code,long time, String data) {
        // Trimming happens before the append, so up to 101 logs end up stored: for example 150
        // stored logs lose their 50 oldest and the new log makes 101. The instance lock is shared
        // with pollRealtimeLog so their load-modify-store steps never overlap.
        ConcurrentLinkedQueue<PreferencesRealtimeLog> existLogs = loadRealtimeLogs(TheApp.getInstance2());
        ConcurrentLinkedQueue<PreferencesRealtimeLog> newLogs = null;

        if(existLogs != null)
        {
            newLogs = existLogs;
        }
        else
        {
            newLogs = new ConcurrentLinkedQueue<PreferencesRealtimeLog>();
        }
        // limit queue count
        while(newLogs.size() > 100)
            newLogs.poll();
        // create new log
        PreferencesRealtimeLog log = new PreferencesRealtimeLog();
        log.code = code;
        log.data = data;
        log.time = time;

        // add log
        newLogs.add(log);

        // store future logs
        saveRealtimeLogs(newLogs, TheApp.getInstance2());
    }




}
