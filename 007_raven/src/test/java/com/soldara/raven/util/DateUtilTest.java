package com.soldara.raven.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

/**
 * The date rules the filters, imports and reports read dates with.
 */
public class DateUtilTest {

    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    /**
     * 2024-01-02 00:00 UTC. "02/01/2024" in the default format is day/month/year.
     */
    private static final long JAN_2_2024_UTC = 1704153600000L;

    @Test
    public void parsesDatesStrictlyAsUtc() {
        // Blanks around the date are trimmed before parsing.
        assertEquals(JAN_2_2024_UTC, DateUtil.parseToUTCTimestamp(" 02/01/2024 ", DateUtil.DEFAULT_DATE_FORMAT));
        // Parsing is strict: 31 February is refused, not rolled over into March.
        assertEquals(DateUtil.INVALID_TIMESTAMP, DateUtil.parseToUTCTimestamp("31/02/2024", DateUtil.DEFAULT_DATE_FORMAT));
        // Trailing text after a valid date is refused too.
        assertEquals(DateUtil.INVALID_TIMESTAMP, DateUtil.parseToUTCTimestamp("02/01/2024x", DateUtil.DEFAULT_DATE_FORMAT));
        assertEquals(DateUtil.INVALID_TIMESTAMP, DateUtil.parseToUTCTimestamp(null, DateUtil.DEFAULT_DATE_FORMAT));
        // The invalid marker, written as text, does not pass as a date either.
        assertFalse(DateUtil.isValidDate(String.valueOf(DateUtil.INVALID_TIMESTAMP)));
    }

    @Test
    public void readsAUsersDateInTheUsersZoneOrElseInUtc() {
        // New York is UTC-5 in January, so 10:00 there is 15:00 UTC, i.e. plus 15 hours.
        assertEquals(JAN_2_2024_UTC + 15 * 3600_000L,
                DateUtil.parseFromUserTimezoneToUTCTimestamp("02/01/2024 10:00", DateUtil.DEFAULT_DATE_TIME_FORMAT, NEW_YORK));
        // Without a zone the time is read as UTC: plus 10 hours.
        assertEquals(JAN_2_2024_UTC + 10 * 3600_000L,
                DateUtil.parseFromUserTimezoneToUTCTimestamp("02/01/2024 10:00", DateUtil.DEFAULT_DATE_TIME_FORMAT, null));
    }

    @Test
    public void convertsDatesBetweenUtcAndTheUsersZone() {
        assertEquals("2024-01-02 05:00", DateUtil.convertUTCDateToNewFormatInTimeZone("02/01/2024 10:00",
                DateUtil.DEFAULT_DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm", NEW_YORK));
        assertEquals("2024-01-02 15:00", DateUtil.convertTimezoneDateToNewFormatInUTC("02/01/2024 10:00",
                DateUtil.DEFAULT_DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm", NEW_YORK));
        // Text that cannot be read comes back unchanged instead of failing.
        assertEquals("not a date", DateUtil.convertUTCDateToNewFormatInTimeZone("not a date",
                DateUtil.DEFAULT_DATE_TIME_FORMAT, "yyyy-MM-dd HH:mm", NEW_YORK));
        assertEquals("2024-01-02T10:00Z", DateUtil.convertTimestampIntoDateTimeISO(JAN_2_2024_UTC + 10 * 3600_000L));
    }

    @Test
    public void aDayEndsAtItsLastMillisecondInItsOwnZone() {
        DateTime noon = new DateTime(2024, 1, 2, 12, 0, DateTimeZone.forTimeZone(NEW_YORK));
        // Midnight in New York is 05:00 UTC. The day ends one millisecond before the next midnight
        // there: 04:59:59.999 UTC on the 3rd, i.e. 29 hours minus 1 ms.
        assertEquals(JAN_2_2024_UTC + 5 * 3600_000L, DateUtil.startOfADayTS(noon));
        assertEquals(JAN_2_2024_UTC + 29 * 3600_000L - 1, DateUtil.endOfADayTS(noon));
    }
}
