/*
 * Converts between epoch milliseconds and "yyyy-MM-dd HH:mm:ss" strings in UTC through one shared
 * formatter. It also precomputes the text of two boundary moments.
 */
package com.cynenia.phone.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    public static final long EARLIEST_MOMENT = 1356998400000L; // 2013-01-01 00:00:00 UTC
    public static final long LATEST_MOMENT = 1893456000000L;   // 2030-01-01 00:00:00 UTC
    public static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final String EARLIEST_MOMENT_STR;
    public static final String LATEST_MOMENT_STR;

    static {
        // The time zone must be set before the two boundary strings are formatted; otherwise they
        // would use the device's default zone.
        ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        EARLIEST_MOMENT_STR = unixTimeToIsoString(EARLIEST_MOMENT);
        LATEST_MOMENT_STR = unixTimeToIsoString(LATEST_MOMENT);
    }

    public static String unixTimeToIsoString(final long unixTimeUTC) {
        return ISO_FORMAT.format(new Date(unixTimeUTC));
    }

    public static long isoStringToUnixTime(final String ISOtimeUTC) throws ParseException {
        final long res;
        // Null input yields 0 instead of an exception.
        if (ISOtimeUTC == null) {
            res = 0;
        } else {
            final Date date = ISO_FORMAT.parse(ISOtimeUTC);
            res = date.getTime();
        }

        return res;
    }

    /**
     * Parse failures also yield 0, so a result of 0 cannot tell the epoch apart from missing or
     * malformed input.
     */
    public static long isoStringToUnixTimeNoThrow(final String ISOtimeUTC) {
        long res;
        try {
            res = isoStringToUnixTime(ISOtimeUTC);
        } catch (ParseException pe) {
            res = 0;
        }

        return res;
    }

}
