/*
 * Formats and parses dates through one shared instance holding three formatters: two from the Jira
 * formatter factory bound to the logged-in user (relative and date-time-picker styles) and an ISO
 * 8601 Joda formatter without milliseconds used as the default text form. Formatting methods
 * return null for a null date, while the parse methods throw on bad input except safeParseDate,
 * which returns empty. The instance is built eagerly while the class initializes, so the Jira
 * component container must be reachable when the class is first loaded.
 */
package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RavenDateFormatter implements RavenDateFormatterInterface {

    private static final Logger logger = LoggerFactory.getLogger(RavenDateFormatter.class);

    /**
     * Built during class initialization, before the constructor guard can see a non-null value.
     */
    private static final RavenDateFormatter INSTANCE = new RavenDateFormatter();

    private static final Format TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");

    private final DateTimeFormatter relativeFormatter;
    private final DateTimeFormatter datePickerFormatter;
    private final org.joda.time.format.DateTimeFormatter defaultFormatter;

    private RavenDateFormatter() {
        // INSTANCE is still null while the static initializer builds the first object, so only a
        // later construction attempt reaches this throw.
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated!");
        }

        // Initialize the date formatters just once
        final DateTimeFormatterFactory dateTimeFormatterFactory = ComponentAccessor.getComponent(DateTimeFormatterFactory.class);
        this.relativeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.RELATIVE);
        this.datePickerFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER);
        // Prints date, time to the second and zone offset, with no fraction of a second.
        this.defaultFormatter = ISODateTimeFormat.dateTimeNoMillis();
    }

    public static RavenDateFormatter getInstance() {
        return INSTANCE;
    }

    public String formatRelative(final Date date) {
        if (date == null) {
            return null;
        }

        // Rebinds the formatter to whoever is logged in at the time of this call, not at
        // construction.
        return this.relativeFormatter.forLoggedInUser().format(date);
    }

    public String formatDateTimePicker(final Date date) {
        if (date == null) {
            return null;
        }

        return this.datePickerFormatter.format(date);
    }

    public String format(final Date date) {
        if (date == null) {
            return null;
        }

        // Formats from epoch milliseconds; the millisecond part is dropped from the text.
        return this.defaultFormatter.print(date.getTime());
    }

    public String format(final DateTime date) {
        // Unlike the Date overload, a null DateTime is not handled and fails on toDate.
        return format(date.toDate());
    }

    /**
     * A null date returns null before the pattern is checked; a null pattern throws
     * NullPointerException, and an invalid pattern makes applyPattern throw
     * IllegalArgumentException.
     */
    public String formatWithPattern(final Date date, final String pattern) throws IllegalArgumentException {
        if (date == null) {
            return null;
        }
        if (pattern == null) {
            throw new NullPointerException("The pattern cannot be null");
        }

        // A new SimpleDateFormat per call, because that class keeps mutable state and is not
        // thread-safe to share.
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern(pattern);
        return formatter.format(date);
    }

    private static Date removeTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public DateTime parseDate(String value) {
        // Strict: text not in the default ISO form makes Joda throw IllegalArgumentException.
        return this.defaultFormatter.parseDateTime(value);
    }

    public Optional<DateTime> safeParseDate(String value) {
        try {
            // Wraps parseDate so that any failure becomes an empty Optional, logged only at debug
            // level.
            return Optional.ofNullable(this.parseDate(value));
        } catch (Exception e) {
            logger.debug("Unable to parse date '{}' because it is not in the default Xray date format.", value);
            return Optional.empty();
        }
    }

    public DateTime parseDatePicker(final String timestamp) {
        // The text must match the logged-in user's date-time-picker format; the parsed Date is
        // wrapped as a Joda DateTime.
        return new DateTime(this.datePickerFormatter.parse(timestamp));
    }

    /**
     * Parses a yyyy-MM-dd day and moves it to its last millisecond, 23:59:59.999 in the default
     * time zone; text the pattern cannot parse throws ParseException.
     */
    public static Date setDateToMidnight(final String date) throws ParseException {
        Date stringDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(stringDate);
        cal.set(Calendar.HOUR_OF_DAY, 23); //anything 0 - 23
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        return cal.getTime();
    }
}
