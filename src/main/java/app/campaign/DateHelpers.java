package app.campaign;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers of the campaign store. They are CampaignSelector's: the same shared formatters and
 * the same schedule rule, so PreferencesManager and CampaignSelector agree on which campaign is in
 * schedule.
 */
public final class DateHelpers {
    private DateHelpers() {
    }

    public static final class DateParser {
        public static final DateParser parser = new DateParser();

        private DateParser() {
        }

        /** Schedule bounds and last-edit stamps: "yyyy-MM-dd HH:mm:ss". */
        public SimpleDateFormat getDateFormat() {
            return CampaignSelector.helpers.getDateTimeFormat();
        }

        /** Recurring times: "HH:mm". */
        public SimpleDateFormat getTimeFormat() {
            return CampaignSelector.helpers.getTimeFormat();
        }

        /** Null for null or unparsable text. */
        public Date parseDate(String value, SimpleDateFormat format) {
            return CampaignSelector.helpers.parseDate(value, format);
        }

        public boolean isWithinSchedule(Date scheduleFrom, Date scheduleTo, Date timeFrom, Date timeTo) {
            return CampaignSelector.helpers.isWithinSchedule(scheduleFrom, scheduleTo, timeFrom, timeTo);
        }
    }
}
