package org.dratedor.util;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * The time zone the mailer uses for dates it creates. By default this is the zone of the
 * system; Options &gt; time zone (TimeZoneSettings) can override it with a fixed offset, a zone
 * id and, optionally, daylight saving rules.
 */
public final class PBMTimeZone {
    private static Logger log = Logger.getLogger(PBMTimeZone.class.getName());
    /**
     * Created eagerly, so the whole mailer shares one zone setting.
     */
    private static final PBMTimeZone instance = new PBMTimeZone();

    /** The overriding zone, or null when the system zone is used. */
    private TimeZone zone;

    private PBMTimeZone() {
    }

    public static PBMTimeZone getInstance() {
        return instance;
    }

    /**
     * Reads the time zone override from the system settings. The DST week is stored as an index
     * into first, second, third, fourth, last, second-last, third-last, fourth-last; the day as
     * an index from Sunday; the month from January; the time as an HHMM number.
     */
    public void setupTimeZone(SystemSettings sys) {
        if (!sys.getTimeZoneOverride()) {
            // Clearing the zone lets a later call switch the override off again.
            zone = null;
            return;
        }
        int rawOffset = sys.getTimeZoneRawOffset();
        String id = sys.getTimeZoneID();
        if (sys.getTimeZoneDaylightSavings()) {
            // SimpleTimeZone counts a positive week from the start of the month and a negative one
            // from its end. Calendar.SUNDAY is 1, so day index 0 is Sunday. The times are in
            // milliseconds.
            zone = new SimpleTimeZone(rawOffset, id,
                sys.getDaylightSavingsStartMonth(), weekInMonth(sys.getDaylightSavingsStartWeek()),
                Calendar.SUNDAY + sys.getDaylightSavingsStartDay(), millis(sys.getDaylightSavingsStartTime()),
                sys.getDaylightSavingsEndMonth(), weekInMonth(sys.getDaylightSavingsEndWeek()),
                Calendar.SUNDAY + sys.getDaylightSavingsEndDay(), millis(sys.getDaylightSavingsEndTime()));
        } else {
            zone = new SimpleTimeZone(rawOffset, id);
        }
        // rawOffset is in milliseconds, so 3600000 is logged as 60 minutes.
        log.info("Time zone override: " + zone.getID() + " offset " + rawOffset / 60000 + " minutes");
    }

    /**
     * True when no override is set and the system zone is in use.
     */
    public boolean isDefaultTimeZone() {
        return zone == null;
    }

    /**
     * A new calendar set to now, in the mailer's time zone.
     */
    public Calendar getCalendar() {
        return (zone == null) ? Calendar.getInstance() : Calendar.getInstance(zone);
    }

    /**
     * A fixed zone for an offset from UTC in minutes, such as the one of a parsed date.
     */
    public static TimeZone getTimeZoneForOffset(int minutes) {
        int abs = Math.abs(minutes);
        // For example, -330 gives the id "GMT-05:30" and an offset of -19800000 ms.
        String id = String.format("GMT%c%02d:%02d", minutes < 0 ? '-' : '+', abs / 60, abs % 60);
        return new SimpleTimeZone(minutes * 60000, id);
    }

    /** Index 0-3 is the 1st to 4th week, 4-7 the last to the 4th-last week of the month. */
    private static int weekInMonth(int index) {
        // Index 4 gives -1 (the last week) and index 7 gives -4, as SimpleTimeZone counts from the
        // end.
        return (index < 4) ? index + 1 : 3 - index;
    }

    private static int millis(int hhmm) {
        // For example, 230 gives (2 * 60 + 30) minutes = 9000000 ms.
        return ((hhmm / 100) * 60 + hhmm % 100) * 60000;
    }
}
