/*
 * Chooses which stored campaign a display should run now, and renders a readable HTML summary of a
 * campaign's settings. selectCampaign reads the campaign and media maps from PreferencesManager
 * and requires a default campaign and a default media. It keeps the active campaigns whose date
 * range and daily time window contain the current time, then picks the one edited last.
 * describeCampaign resolves the idle, lift and touch targets into URLs through
 * Helpers.buildUrlForCampaign and appends labelled lines separated by <br>. The three static
 * SimpleDateFormat instances are shared by both paths and by Helpers.
 */
package app.campaign;

import app.device.DeviceConfig;
import app.network.DeviceFacade;
import app.network.DeviceUtils;

import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.StringsKt;

import timber.log.Timber;
import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.data.MediaPlayListElementsKt;

public final class CampaignSelector {
    /**
     * The single Helpers instance; the static URL builders below and both instance methods route
     * through it.
     */
    public static final Helpers helpers = new Helpers();

    /**
     * Full timestamp pattern used for schedule bounds and last-edit stamps, parsed in the device's
     * default locale and time zone.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Time-of-day pattern; parsing "HH:mm" yields a Date on the epoch day, so only its hour and
     * minute are read later.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Date-only pattern used to print the schedule period in describeCampaign.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Returns null unless both maps are non-empty and each holds a default entry; otherwise
     * returns a selection whose scheduled fields may be null.
     */
    public final CampaignSelection selectCampaign() {
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        TheApp.Companion companion = TheApp.Companion;
        ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = preferencesManager.getCampaigns(companion.getInstance());
        ConcurrentHashMap<Integer, CampaignMediaPreferencesV4> mediaCampaigns = PreferencesManager.getInstance().getMediaCampaigns(companion.getInstance());

        if (campaigns == null || campaigns.isEmpty() || mediaCampaigns == null || mediaCampaigns.isEmpty()) {
            return null;
        }

        CampaignMediaPreferencesV4 defaultMedia = null;
        CampaignPreferencesV4 defaultCampaign = null;

        // ConcurrentHashMap iteration order is unspecified, so if several campaigns are marked
        // default, which one is taken is not fixed.
        for (Map.Entry<Integer, CampaignPreferencesV4> entry : campaigns.entrySet()) {
            CampaignPreferencesV4 campaign = entry.getValue();
            if (campaign.isDefaultCampaign()) {
                defaultCampaign = campaign;
                break;
            }
        }

        if (defaultCampaign == null) {
            return null;
        }

        // The default media is found independently of the default campaign; nothing checks that
        // their IDs match.
        for (Map.Entry<Integer, CampaignMediaPreferencesV4> entry : mediaCampaigns.entrySet()) {
            CampaignMediaPreferencesV4 media = entry.getValue();
            if (media.isDefault()) {
                defaultMedia = media;
                break;
            }
        }

        if (defaultMedia == null) {
            return null;
        }

        List<CampaignPreferencesV4> candidateCampaigns = new ArrayList<>();
        for (CampaignPreferencesV4 campaign : campaigns.values()) {
            if (campaign.isActive()) {
                candidateCampaigns.add(campaign);
            }
        }

        List<CampaignPreferencesV4> filterCampaign = new ArrayList<>();
        for (CampaignPreferencesV4 campaignPreferencesV4 : candidateCampaigns) {
            // A null schedule bound parses to null, and an unparseable one is logged and also
            // becomes null; isWithinSchedule then rejects the campaign.
            Date scheduleFrom = helpers.parseDate(campaignPreferencesV4.getScheduleFrom(), dateTimeFormat);
            Date scheduleTo = helpers.parseDate(campaignPreferencesV4.getScheduleTo(), dateTimeFormat);
            // A missing or empty recurring window is widened to the whole day, 00:00 to 23:59, so
            // only the date range limits such a campaign.
            Date timeFrom = helpers.parseDate(campaignPreferencesV4.getRecurringTimeFrom() == null || campaignPreferencesV4.getRecurringTimeFrom().length() == 0 ? "00:00" : campaignPreferencesV4.getRecurringTimeFrom(), timeFormat);
            Date timeTo = helpers.parseDate(campaignPreferencesV4.getRecurringTimeTo() == null || campaignPreferencesV4.getRecurringTimeTo().length() == 0 ? "23:59" : campaignPreferencesV4.getRecurringTimeTo(), timeFormat);

            if (helpers.isWithinSchedule(
                    scheduleFrom,
                    scheduleTo,
                    timeFrom,
                    timeTo
            )) {
                filterCampaign.add(campaignPreferencesV4);
            }
        }
        // Among the campaigns in schedule, pick the most recently edited one
        CampaignPreferencesV4 selectedCampaign = null;
        Iterator<CampaignPreferencesV4> iterator = filterCampaign.iterator();
        if (iterator.hasNext()) {
            CampaignPreferencesV4 firstCampaign = iterator.next();
            if (!iterator.hasNext()) {
                selectedCampaign = firstCampaign;
            } else {
                // An unparseable or missing edit stamp counts as the current instant, so that
                // campaign beats any with a real past stamp.
                Date lastEdit = helpers.parseDate(firstCampaign.getLastEdit(), dateTimeFormat);
                Date latestDate = lastEdit == null ? new Date() : lastEdit;
                selectedCampaign = firstCampaign;

                do {
                    CampaignPreferencesV4 campaign = iterator.next();
                    Date campaignDate = helpers.parseDate(campaign.getLastEdit(), dateTimeFormat);
                    Date dateToCompare = campaignDate == null ? new Date() : campaignDate;

                    // A strict comparison keeps the earlier candidate on equal stamps; for
                    // example, two campaigns both edited at 2020-01-01 10:00:00 leave the first
                    // one iterated selected.
                    if (latestDate.compareTo(dateToCompare) < 0) {
                        selectedCampaign = campaign;
                        latestDate = dateToCompare;
                    }
                } while (iterator.hasNext());
            }
        }
        CampaignPreferencesV4 scheduledCampaign = selectedCampaign;
        // Media is looked up by the campaign's ID, so the result is null if no media entry shares
        // that key.
        CampaignMediaPreferencesV4 scheduledMedia = scheduledCampaign != null ? mediaCampaigns.get(scheduledCampaign.getID()) : null;

        return new CampaignSelection(
                scheduledMedia,
                scheduledCampaign,
                defaultMedia,
                defaultCampaign
        );
    }

    /**
     * Requires a non-null selectedCampaign with non-null idle, lift, touch and intro actions,
     * because these are dereferenced or uppercased directly. The result is one HTML fragment with
     * sections for size, schedule, screen flags, warnings and each action.
     */
    public final String describeCampaign(
            CampaignPreferencesV4 selectedCampaign,
            CampaignMediaPreferencesV4 defaultMedia,
            CampaignPreferencesV4 defaultCampaign) {

        StringBuilder description = new StringBuilder();
        long totalSize = 0L;

        // An idle action of "default" delegates the idle behaviour, the schedule and the recurring
        // time to the default campaign, when one is given.
        boolean idleIsDefault = Objects.equals(selectedCampaign.getIdleAction(), "default");
        DeviceFacade.Companion deviceImpl = DeviceFacade.Companion;
        TheApp.Companion companion = TheApp.Companion;

        File campaignDir = deviceImpl.getCampaignDir(companion.getInstance(), selectedCampaign.getID());
        File defaultCampaignDir = null;
        if (idleIsDefault && defaultCampaign != null) {
            defaultCampaignDir = deviceImpl.getCampaignDir(companion.getInstance(), defaultCampaign.getID());
        }

        // If idleIsDefault is true but defaultCampaign is null, targetCampaign keeps the action
        // "default", so the "url" and "web" branches below cannot run with a null
        // defaultCampaignDir.
        CampaignPreferencesV4 targetCampaign = idleIsDefault && defaultCampaign != null ? defaultCampaign : selectedCampaign;
        // The size always comes from the selected campaign's folder, even when the idle target is
        // the default campaign.
        if (campaignDir.exists()) {
            totalSize = deviceImpl.getDirSize(campaignDir);
        }

        String idleUrl = "";
        String idleAction = targetCampaign.getIdleAction();
        if (idleAction.equals("url")) {
            // The URL comes from the target campaign, but the _campaignid parameter is taken from
            // selectedCampaign.
            idleUrl = helpers.buildUrlForCampaign(targetCampaign.getIdleURL(), selectedCampaign);
        } else if (idleAction.equals("web")) {
            File targetDir = idleIsDefault ? defaultCampaignDir : campaignDir;
            // The local idle page lives in the default campaign's folder when idle is delegated,
            // and in the selected campaign's folder otherwise.
            String localPath = MediaPlayerActivity.getMediaUri(targetDir, "idle");
            idleUrl = helpers.buildUrlForCampaign(localPath, targetCampaign);
        }

        if (defaultMedia != null && defaultMedia.isDownloaded()) {
            if (!defaultMedia.isDownLoadedByInternet()) {
                description.append("Shared by other device <br>");
            }

            // Values of 1024 and above are integer-divided and labelled MB, smaller ones are
            // printed unchanged as KB; for example 2600 gives "2 MB " and 500 gives "500 KB ".
            String sizeText = totalSize >= 1024
                    ? (totalSize / 1024) + " MB "
                    : totalSize + " KB ";

            description.append("Size on disk : ")
                    .append(sizeText)
                    .append(" <br>");
        }

        // Local pages start with the "Page internal" label; any other URL is shown as itself.
        String idleLabel = StringsKt.startsWith(idleUrl, "file:", false) ? "Page internal" : idleUrl;

        try {
            Uri uri = Uri.parse(idleUrl);
            // For a file: URL whose file exists, the label becomes "parentFolder/fileName - size
            // KB". Uri.getPath drops the query parameters that buildUrlForCampaign appended, so
            // the check sees the bare file path.
            if (uri != null && StringsKt.startsWith(idleUrl, "file:", false)) {
                File file = uri.getPath() != null ? new File(uri.getPath()) : null;

                if (file != null && file.exists()) {
                    String parentName = file.getParentFile() != null
                            ? file.getParentFile().getName()
                            : null;

                    long fileSize = deviceImpl.getDirSize(file);
                    idleLabel = parentName + "/" + file.getName() + " - " + fileSize + " KB";
                }
            }
        } catch (Exception exception) {
            Timber.e(exception);
        }

        String liftAction = selectedCampaign.getLiftAction();
        String liftUrl = "";

        // Lift targets always come from selectedCampaign's own folder and URL, with the campaign
        // id taken from targetCampaign.
        if (Objects.equals(liftAction, "url")) {
            liftUrl = helpers.buildUrlForCampaign(selectedCampaign.getLiftURL(), targetCampaign);
        } else if (Objects.equals(liftAction, "web")) {
            String localPath = MediaPlayerActivity.getMediaUri(campaignDir, "lifted");
            liftUrl = helpers.buildUrlForCampaign(localPath, targetCampaign);
        }

        String liftLabel = StringsKt.startsWith(liftUrl, "file:", false) ? "Page internal" : liftUrl;

        try {
            Uri uri = Uri.parse(liftUrl);
            if (uri != null && StringsKt.startsWith(liftUrl, "file:", false)) {
                File file = uri.getPath() != null ? new File(uri.getPath()) : null;

                if (file != null && file.exists()) {
                    String parentName = file.getParentFile() != null
                            ? file.getParentFile().getName()
                            : null;

                    long fileSize = DeviceFacade.Companion.getDirSize(file);
                    liftLabel = parentName + "/" + file.getName() + " - " + fileSize + " KB";
                }
            }
        } catch (Exception exception) {
            Timber.e(exception);
        }

        String touchAction = selectedCampaign.getTouchAction();
        String touchUrl = "";
        String touchLabel = "Page internal";

        // Touch is resolved like lift: an external URL or the local "touched" page of the selected
        // campaign's folder.
        if (Objects.equals(touchAction, "url")) {
            touchUrl = helpers.buildUrlForCampaign(selectedCampaign.getTouchURL(), targetCampaign);
        } else if (Objects.equals(touchAction, "web")) {
            String localPath = MediaPlayerActivity.getMediaUri(campaignDir, "touched");
            touchUrl = helpers.buildUrlForCampaign(localPath, targetCampaign);
        }

        // Touch keeps "Page internal" for local pages and shows the raw URL otherwise; an existing
        // file replaces it with folder, name and size below.
        boolean isInternal = StringsKt.startsWith(touchUrl, "file:", false);
        touchLabel = isInternal ? touchLabel : touchUrl;

        try {
            Uri uri = Uri.parse(touchUrl);
            if (uri != null && StringsKt.startsWith(touchUrl, "file:", false)) {
                File file = uri.getPath() != null ? new File(uri.getPath()) : null;

                if (file != null && file.exists()) {
                    File parent = file.getParentFile();
                    String folderName = parent != null ? parent.getName() : null;
                    long fileSize = DeviceFacade.Companion.getDirSize(file);

                    touchLabel = folderName + "/" + file.getName() + " - " + fileSize + " KB";
                }
            }
        } catch (Exception exception) {
            Timber.e(exception);
        }

        if (selectedCampaign.isIdlePlayListOvBanner()) {
            helpers.buildUrlForCampaign(MediaPlayerActivity.getMediaUri(campaignDir, "overlay"), targetCampaign);
        }

        try {
            // An empty bound is skipped. A bound that fails to parse reaches format as null and
            // throws; the catch logs it, and finally still closes the line with <br>.
            if (targetCampaign.getScheduleFrom() != null && targetCampaign.getScheduleFrom().length() != 0) {
                Date scheduleFrom = helpers.parseDate(targetCampaign.getScheduleFrom(), CampaignSelector.dateTimeFormat);
                description.append("Period time :  " + CampaignSelector.dateFormat.format(scheduleFrom));
            }

            if (targetCampaign.getScheduleTo() != null && targetCampaign.getScheduleTo().length() != 0) {
                Date scheduleTo = helpers.parseDate(targetCampaign.getScheduleTo(), CampaignSelector.dateTimeFormat);
                description.append(" -  " + CampaignSelector.dateFormat.format(scheduleTo));
            }
        } catch (Exception exception) {
            Timber.e(exception);
        } finally {
            description.append("<br>");
        }

        try {
            String from = targetCampaign.getRecurringTimeFrom();
            // With no start time the whole day is shown; otherwise the end falls back to 23:59
            // when empty, matching the default used in selectCampaign.
            if (from == null || from.length() == 0) {
                description.append("Recurring time :  All day <br>");
            } else {
                String fromTime = targetCampaign.getRecurringTimeFrom();
                if (fromTime != null && fromTime.length() != 0) {
                    String to = targetCampaign.getRecurringTimeFrom();
                    String start = to != null && to.length() != 0
                            ? targetCampaign.getRecurringTimeFrom()
                            : "00:00";

                    description.append("Recurring time :  " + start + " - ");
                    String rawEnd = targetCampaign.getRecurringTimeTo();
                    String end = rawEnd != null && rawEnd.length() != 0
                            ? targetCampaign.getRecurringTimeTo()
                            : "23:59";
                    description.append(end + " <br>");
                } else {
                    description.append("Recurring time :  All day <br>");
                }
            }
        } catch (Exception exception) {
            Timber.w(exception);
        }

        // Only orientation value 1 is shown as portrait; every other value prints as landscape.
        description.append("Screen Orientation :  " +
                (selectedCampaign.getScreenOrientation() == 1 ? "Portrait" : "Landscape") + " <br>");

        description.append("Screen Rotation (deg) : " + selectedCampaign.getCampaignRotation() + " &deg; <br>");

        description.append("Enable media audio : " +
                (selectedCampaign.isEnableMediaAudio() ? "YES" : "NO") + "  <br>");

        description.append("Touch enable :  " +
                (selectedCampaign.isTouchEnabled() ? "YES" : "NO") + "  <br>");

        description.append("Allow media interrupt : " +
                (selectedCampaign.isAllowMediaInterrupt() ? "YES" : "NO") + "  <br>");

        boolean immersive = selectedCampaign.isTouchedSameAsLifted();
        // Immersive mode is reported true when lift is not "disabled" and either touch mirrors
        // lift or touch is not "disabled"; for example, lift "url" with touch "disabled" and no
        // mirroring gives false.
        description.append("Immersive mode : " +
                (!Objects.equals(selectedCampaign.getLiftAction(), "disabled") &&
                        (immersive || !Objects.equals(selectedCampaign.getTouchAction(), "disabled"))) + "  <br>");

        // A failed default media adds a highlighted warning block carrying its stored reason.
        if (defaultMedia != null && defaultMedia.isFailed()) {
            description.append("<br> <font color='#e3813b'>------------ WARNINGS -------- </font><br>");
            description.append(" " + defaultMedia.getReasonDirty() + " <br>");
        }

        description.append("<br>------------ Actions IDLE -------- <br>");
        // Locale.ROOT keeps the uppercase label independent of the device language, for example
        // for a dotted i.
        String upperAction = targetCampaign.getIdleAction().toUpperCase(Locale.ROOT);
        description.append("Action : " + upperAction + "  <br>");

        description.append("Touch same as lifted : " + selectedCampaign.isTouchedSameAsLifted() + " <br>");

        // Non-link idle actions show either the video resume flag or the raw URL if one was built;
        // "web" and "url" show a link, or list the playlist instead when idle is a playlist.
        if (!Objects.equals(targetCampaign.getIdleAction(), "web") &&
                !Objects.equals(targetCampaign.getIdleAction(), "url")) {

            if (Objects.equals(targetCampaign.getIdleAction(), "video")) {
                description.append("Resume video : " + selectedCampaign.isResumeIdleVideo() + " <br>");
            } else if (idleUrl.length() > 0) {
                description.append("Detail : " + idleUrl + " <br>");
            }

        } else if (!selectedCampaign.isIdlePlaylist()) {
            description.append("URL : <a href='" + idleUrl + "'> " + idleLabel + " </a> <br>");
        } else {
            description.append("IDLE Playlist : YES");
            try {
                String playlistJson = selectedCampaign.getIdlePlayList();
                // Each playlist entry adds one line of type and duration; a parse failure is
                // logged under the "campaign" tag and leaves the lines already written.
                List<MediaItem> playlist = MediaPlayListElementsKt.parsePlaylist(playlistJson);

                for (MediaItem item : playlist) {
                    String type = item.getType();
                    String duration = item.getDuration();
                    description.append("<br> -  " + type + " - " + duration + " seg");
                }
            } catch (Exception e) {
                Timber.tag("campaign").e(e);
            }
        }

        description.append("Dnd Idle : " + selectedCampaign.isDndIdle() + " <br>");

        description.append("<br>------------ Actions LIFT -------- <br>");

        String liftActionText = selectedCampaign.getLiftAction().toUpperCase(Locale.ROOT);
        description.append("Action : " + liftActionText + "  <br>");

        // As with idle, only "web" and "url" render a link; "app" shows the package, and any other
        // action shows the built URL if there is one.
        if (!Objects.equals(selectedCampaign.getLiftAction(), "web") &&
                !Objects.equals(selectedCampaign.getLiftAction(), "url")) {

            if (Objects.equals(selectedCampaign.getLiftAction(), "app")) {
                description.append("App : " + selectedCampaign.getLiftAPP() + " <br>");
            } else if (liftUrl.length() > 0) {
                description.append("Detail : " + liftUrl + "  <br>");
            }

        } else {
            description.append("URL : <a href='" + liftUrl + "'>" + liftLabel + "</a>  <br>");
        }

        description.append("<br>------------ Actions TOUCH -------- <br>");

        String touchActionText = selectedCampaign.getTouchAction().toUpperCase(Locale.ROOT);
        description.append("Action : " + touchActionText + "  <br>");

        // Touch uses the same rules as lift, reading the touch package and the touch URL.
        if (!Objects.equals(selectedCampaign.getTouchAction(), "web") &&
                !Objects.equals(selectedCampaign.getTouchAction(), "url")) {

            if (Objects.equals(selectedCampaign.getTouchAction(), "app")) {
                description.append("App : " + selectedCampaign.getTouchAPP() + " <br>");
            } else if (touchUrl.length() > 0) {
                description.append("Detail : " + touchUrl + "  <br>");
            }

        } else {
            description.append("URL : <a href='" + touchUrl + "'>" + touchLabel + "</a>  <br>");
        }

        description.append("<br>------------ Actions INTRO -------- <br>");

        // The intro URL is printed raw, without the device query parameters the other actions
        // receive.
        String introActionText = selectedCampaign.getIntroAction().toUpperCase(Locale.ROOT);
        description.append("Action : " + introActionText + " <br>");
        description.append("Detail : " + selectedCampaign.getIntroURL() + " <br>");

        return description.toString();
    }

    /**
     * Static entry point that delegates to the shared helpers instance.
     */
    public static final String buildUrlForId(String url, int campaignId) {
        return helpers.buildUrlForId(url, campaignId);
    }

    public static final String buildUrlForCampaign(String url, CampaignPreferencesV4 cp) {
        return helpers.buildUrlForCampaign(url, cp);
    }

    /**
     * Stateless helpers for the schedule check, date parsing and building device-tagged URLs,
     * reading the outer class's shared formatters.
     */
    public static final class Helpers {
        /**
         * Private so that callers use the single static instance in CampaignSelector.helpers.
         */
        private Helpers() {
        }

        public final SimpleDateFormat getDateTimeFormat() {
            return dateTimeFormat;
        }
        public final SimpleDateFormat getTimeFormat() {
            return timeFormat;
        }
        /**
         * Returns true only when both schedule bounds exist and are ordered, the current time lies
         * strictly between them, and, if both times of day exist, the current hour and minute fall
         * inside that window with both ends inclusive.
         */
        public final boolean isWithinSchedule(Date scheduleFrom, Date scheduleTo, Date timeFrom, Date timeTo) {
            Object currentDate;
            // When a server time zone offset was received, it is read as minutes and added to now;
            // for example, an offset of 120 adds 7,200,000 ms.
            if (DeviceConfig.getTimezoneReceived()) {
                long provDate = (DeviceConfig.getTimezoneOffset() * 60000);
                currentDate = new Date(System.currentTimeMillis() + provDate);
            } else {
                currentDate = new Date();
            }

            if (scheduleFrom != null && scheduleTo != null && !scheduleFrom.after(scheduleTo)) {
                Date safeTimeFrom = timeFrom;
                Date safeTimeTo = timeTo;

                // A window that would cross midnight, such as 22:00 to 06:00, has its start after
                // its end and is always rejected.
                if (safeTimeFrom != null && safeTimeTo != null && safeTimeFrom.after(safeTimeTo)) {
                    return false;
                } else if (!((Date) currentDate).after(scheduleFrom) || !((Date) currentDate).before(scheduleTo)) {
                    return false;
                } else if (safeTimeFrom != null && safeTimeTo != null) {
                    Calendar currentCalendar = Calendar.getInstance();
                    currentCalendar.setTime((Date) currentDate);
                    // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so comparisons use a
                    // 24-hour clock at minute precision.
                    int currentHour = currentCalendar.get(11);
                    int currentMinute = currentCalendar.get(12);

                    currentCalendar.setTime(safeTimeFrom);
                    int startHour = currentCalendar.get(11);
                    int startMinute = currentCalendar.get(12);

                    currentCalendar.setTime(safeTimeTo);
                    int endHour = currentCalendar.get(11);
                    int endMinute = currentCalendar.get(12);

                    // Example with window 09:00 to 17:30: 17:30 passes, 17:31 fails on the end
                    // minute, 08:59 fails on the start hour.
                    return (currentHour >= startHour && (currentHour != startHour || currentMinute >= startMinute))
                            && (currentHour <= endHour && (currentHour != endHour || currentMinute <= endMinute));
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }

        /**
         * Returns null for a null value or when parsing fails, logging the failure; callers treat
         * null as "no date".
         */
        public final Date parseDate(String value, SimpleDateFormat formatter) {
            if (value == null) {
                return null;
            }

            try {
                return formatter.parse(value);
            } catch (ParseException exception) {
                Timber.e(exception, "Error parsing date: " + value);
                return null;
            }
        }

        public final String buildUrlForId(String url, int campaignId) {
            if (url == null) {
                return "";
            }

            if (StringsKt.startsWith(url, "spt://", false)) {
                return url;
            }

            try {
                String locationKey = DeviceConfig.getLocationKey();
                String brand = Build.MANUFACTURER;
                String model = Build.MODEL;
                String positionSku = DeviceConfig.getPositionSku();
                String scid = DeviceConfig.getScid();
                String imei = "";
                TheApp.Companion companion = TheApp.Companion;
                // Screen size is formatted as width "x" height, for example "1920x1080".
                String resolution = DeviceUtils.DeviceHelper.getScreenSize(companion.getInstance()).x + "x"
                        + DeviceUtils.DeviceHelper.getScreenSize(companion.getInstance()).y;
                String target = "0";

                Uri.Builder builder = Uri.parse(url).buildUpon();
                builder.appendQueryParameter("_locationkey", locationKey);
                builder.appendQueryParameter("_brand", brand);
                builder.appendQueryParameter("_model", model);
                builder.appendQueryParameter("_sku", positionSku);
                builder.appendQueryParameter("_scid", scid);
                builder.appendQueryParameter("_IMEI", imei);
                builder.appendQueryParameter("_scrsize", resolution);
                builder.appendQueryParameter("_target", target);
                builder.appendQueryParameter("_campaignid", String.valueOf(campaignId));

                String result = builder.build().toString();
                return result;
            } catch (Exception exception) {
                exception.printStackTrace();
                return url;
            }
        }

        /**
         * Same as buildUrlForId but reads the id from the campaign; a non-null URL with a null
         * campaign fails inside the try and returns the URL unchanged.
         */
        public final String buildUrlForCampaign(String url, CampaignPreferencesV4 campaign) {
            if (url == null) {
                return "";
            }

            if (StringsKt.startsWith(url, "spt://", false)) {
                return url;
            }

            try {
                String locationKey = DeviceConfig.getLocationKey();
                String brand = Build.MANUFACTURER;
                String model = Build.MODEL;
                String positionSku = DeviceConfig.getPositionSku();
                String scid = DeviceConfig.getScid();
                String imei = "";
                TheApp.Companion companion = TheApp.Companion;
                String resolution = DeviceUtils.DeviceHelper.getScreenSize(companion.getInstance()).x + "x"
                        + DeviceUtils.DeviceHelper.getScreenSize(companion.getInstance()).y;
                String target = "0";

                Uri.Builder builder = Uri.parse(url).buildUpon();
                builder.appendQueryParameter("_locationkey", locationKey);
                builder.appendQueryParameter("_brand", brand);
                builder.appendQueryParameter("_model", model);
                builder.appendQueryParameter("_sku", positionSku);
                builder.appendQueryParameter("_scid", scid);
                builder.appendQueryParameter("_IMEI", imei);
                builder.appendQueryParameter("_scrsize", resolution);
                builder.appendQueryParameter("_target", target);
                builder.appendQueryParameter("_campaignid", String.valueOf(campaign.getID()));

                String result = builder.build().toString();
                return result;
            } catch (Exception exception) {
                exception.printStackTrace();
                return url;
            }
        }
    }
}
