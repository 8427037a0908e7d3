package app.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.device.DeviceConfig;
import app.device.PreferenceCache;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignMediaPreferences;
import net.pelrevex.display4.data.CampaignPreferencesV4;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Which campaign plays now, its summary, and the stored media entries it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class CampaignSelectorTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = TheApp.getInstance();
        DeviceConfig.setLocationKey("LOC101KEY");
        PreferencesManager.resetInstance();
    }

    private static CampaignPreferencesV4 campaign(int id, boolean isDefault, String from, String to, String lastEdit) throws Exception {
        JSONObject json = new JSONObject()
                .put("CampaignID", id).put("Active", true).put("DefaultCampaign", isDefault)
                .put("IdleAction", "picture").put("LastEdit", lastEdit)
                .put("ScheduleFrom", "2020-01-01 00:00:00").put("ScheduleTo", "2099-12-31 23:59:59")
                .put("RecurringTimeFrom", from).put("RecurringTimeTo", to);
        return CampaignPreferencesV4.fromJson(json);
    }

    @Test
    public void campaignOutsideItsTimeWindowIsNotSelected() throws Exception {
        // A one-hour window that is not now and does not cross midnight.
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        String from = morning ? "20:00" : "03:00";
        String to = morning ? "21:00" : "04:00";
        ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = new ConcurrentHashMap<>();
        campaigns.put(1, campaign(1, true, "", "", "2024-01-01 10:00:00"));
        // Edited later, so it would win were it in its window.
        campaigns.put(2, campaign(2, false, from, to, "2025-01-01 10:00:00"));
        PreferencesManager.getInstance().saveCampaigns(campaigns, ctx);

        CampaignSelection selection = new CampaignSelector().selectCampaign();

        assertEquals(1, selection.getScheduledCampaign().getID());
        assertEquals(1, selection.getDefaultCampaign().getID());
    }

    @Test
    public void summaryShowsTheCampaignsRecurringWindow() throws Exception {
        CampaignPreferencesV4 c = campaign(3, true, "09:00", "17:30", "2024-01-01 10:00:00");

        String summary = new CampaignSelector().describeCampaign(c, null, c);

        assertTrue(summary, summary.contains("Recurring time :  09:00 - 17:30"));
    }

    @Test
    public void legacyMediaEntriesAreKeptWhenMigrated() throws Exception {
        ConcurrentHashMap<Integer, CampaignMediaPreferences> legacy = new ConcurrentHashMap<>();
        Field id = CampaignMediaPreferences.class.getDeclaredField("ID");
        id.setAccessible(true);
        for (int i : new int[]{7, 8}) {
            CampaignMediaPreferences old = new CampaignMediaPreferences();
            id.setInt(old, i);
            legacy.put(i, old);
        }
        PreferenceCache.putObject("CAMPAIGNMEDIA_PREFERENCES_DATA", legacy, ctx);

        Map<?, ?> media = PreferencesManager.getInstance().getMediaCampaigns(ctx);

        assertEquals(2, media.size());
        assertTrue(media.containsKey(7) && media.containsKey(8));
    }
}
