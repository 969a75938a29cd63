package ru.gk.commoncomponents.helpers;

import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Date formatting in Russian and "now" timestamps for the server.
 *
 * Time zones are given in three ways: none (the device's zone), a zone id (for example "UTC" or
 * TimeZone.getDefault().getID()), or a UTC offset as the server sends it in a mission's
 * basepointTimezone. The unit of that offset is not fixed by the API, so it is read from its size:
 * up to 14 it counts hours, up to 840 minutes, up to 50400 seconds, and above that milliseconds
 * (every real offset lies within ±14 h, and no real offset of another unit falls into a smaller
 * unit's range). Positive offsets are east of UTC, as in Java.
 *
 * A null date formats as an empty string.
 */
public class DateHelper {

    private static final Locale LOCALE_RU = new Locale("ru");

    private static final String PATTERN_DATE = "d MMMM yyyy";
    private static final String PATTERN_TIME = "HH:mm";
    private static final String PATTERN_DATE_TIME = "d MMMM yyyy, HH:mm";

    private static final int MAX_OFFSET_HOURS = 14;
    private static final int MAX_OFFSET_MINUTES = MAX_OFFSET_HOURS * 60;
    private static final int MAX_OFFSET_SECONDS = MAX_OFFSET_MINUTES * 60;

    /**
     * Formats in the device's time zone.
     */
    public static String formatDateWithPattern(@Nullable Date date, String pattern) {
        return format(date, pattern, TimeZone.getDefault());
    }

    public static String formatDateWithPattern(@Nullable Date date, String pattern, String timeZoneId) {
        return format(date, pattern, TimeZone.getTimeZone(timeZoneId));
    }

    /**
     * Formats at a fixed UTC offset (see the class comment for its unit); null means UTC.
     */
    public static String formatDateWithPatternInTimezone(@Nullable Date date, String pattern, @Nullable Integer utcOffset) {
        return format(date, pattern, getTimeZoneForOffset(utcOffset));
    }

    /**
     * For example "5 декабря 2024", in the device's time zone.
     */
    public static String humanReadableDate(@Nullable Date date) {
        return formatDateWithPattern(date, PATTERN_DATE);
    }

    public static String humanReadableDate(@Nullable Date date, String timeZoneId) {
        return formatDateWithPattern(date, PATTERN_DATE, timeZoneId);
    }

    /**
     * For example "14:30", in the device's time zone.
     */
    public static String humanReadableTime(@Nullable Date date) {
        return formatDateWithPattern(date, PATTERN_TIME);
    }

    public static String humanReadableTime(@Nullable Date date, String timeZoneId) {
        return formatDateWithPattern(date, PATTERN_TIME, timeZoneId);
    }

    public static String humanReadableTime(@Nullable Date date, int utcOffset) {
        return formatDateWithPatternInTimezone(date, PATTERN_TIME, utcOffset);
    }

    /**
     * For example "5 декабря 2024, 14:30", in the device's time zone.
     */
    public static String humanReadableDateTime(@Nullable Date date) {
        return formatDateWithPattern(date, PATTERN_DATE_TIME);
    }

    public static String humanReadableDateTime(@Nullable Date date, String timeZoneId) {
        return formatDateWithPattern(date, PATTERN_DATE_TIME, timeZoneId);
    }

    /**
     * Now as the wall-clock time of the mission's base point, written as if it were UTC: the
     * current epoch milliseconds plus the base point's UTC offset. Without a base point time zone
     * (null) the device's current offset is used instead, so the value is the device's local
     * wall-clock time.
     */
    public static Long getCurrentTimestampAccordingToMissionBasePointTimezone(@Nullable Integer basepointTimezone) {
        long now = System.currentTimeMillis();
        long offset = basepointTimezone != null
                ? toOffsetMillis(basepointTimezone)
                : TimeZone.getDefault().getOffset(now);
        return now + offset;
    }

    /**
     * The device's current UTC offset in milliseconds, daylight saving included (UTC+3 gives
     * 10800000).
     */
    public static Integer getCurrentTimezoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    private static String format(@Nullable Date date, String pattern, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, LOCALE_RU);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    private static TimeZone getTimeZoneForOffset(@Nullable Integer utcOffset) {
        long offsetMillis = utcOffset != null ? toOffsetMillis(utcOffset) : 0;
        return new SimpleTimeZone((int) offsetMillis, "UTC");
    }

    private static long toOffsetMillis(int offset) {
        int magnitude = Math.abs(offset);
        if (magnitude <= MAX_OFFSET_HOURS) {
            return offset * 3600000L;
        } else if (magnitude <= MAX_OFFSET_MINUTES) {
            return offset * 60000L;
        } else if (magnitude <= MAX_OFFSET_SECONDS) {
            return offset * 1000L;
        }
        return offset;
    }
}
