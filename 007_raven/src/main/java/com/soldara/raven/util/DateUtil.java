package com.soldara.raven.util;

import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {
    public static final String DEFAULT_DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm";
    public static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";
    public static final String DATE_ISO_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";
    /**
     * 3600 seconds times 1000 ms gives 3,600,000.
     */
    public static final float MILLISECONDS_PER_HOUR = 3600 * 1000; /*3600s * 1000ms */
    /**
     * Long.MAX_VALUE is used as the marker for a failed parse, not as a real instant.
     */
    public static final long INVALID_TIMESTAMP = Long.MAX_VALUE;

    private static final Logger logger = LoggerFactory.getLogger(DateUtil.class);
    
    private DateUtil() {
        throw new Error();
    }

    /**
     * Compare the two given dates with null safe checks.<br>
     * Dates are ordered ascendingly, same as {@link Date#compareTo(Date)}
     * @param date1 The first date
     * @param date2 The second date
     * @return 0 if are equal or both null; 1 if date1 is more recent than date2 or vice-versa if comparing to null.
     */
    public static int compare(Date date1, Date date2) {
        if (date1 == null && date2 == null)
            return 0;
        else if (date1 == null && date2 != null)
            return -1;
        else if (date1 != null && date2 == null)
            return 1;
        else
            return date1.compareTo(date2);
    }

    /**
     * This method returns time stamp of the start of day, by using as reference parameter. 
     * @param toDate
     * @return Date time stamp of start of day
     */
    public static long startOfADayTS(DateTime toDate){
        // The start of day follows the DateTime's own zone, not UTC.
        return toDate.withTimeAtStartOfDay().toDate().getTime();
    }
    
    /**
     * This method returns time stamp of the end of day, by using as reference parameter. 
     * @param toDate
     * @return Date time stamp of the end of day
     */
    public static long endOfADayTS(DateTime toDate){
        // Start of the next day minus 1 ms, so the last millisecond still belongs to this day.
        return startOfADayTS(toDate.plusDays(1)) -1;
    }
    
    /**
     * This method returns time stamp of the end of day, by using as reference parameter. 
     * @param toDate
     * @return Date time stamp of the end of day
     */
    public static long toDay(DateTime toDate){
        return endOfADayTS(toDate);
    }

    /**
     * Parse the given date and returns the result as UTC.
     *
     * @param dateStr   String representing the date.
     * @param dateMask  The expected format of the date represented in the given <code>dateStr</code>
     * @return  The timestamp of the given date String in UTC, or <code>Long.MAX_VALUE</code> is the given date String is invalid
     */
    public static long parseToUTCTimestamp(String dateStr, String dateMask) {
        // Null input yields the invalid marker instead of an exception.
        if (dateStr == null || dateMask == null) {
          return INVALID_TIMESTAMP;
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateMask);
            // Strict parsing rejects values such as month 13 rather than rolling them over.
            formatter.setLenient(false);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return parseAndValidateDate(formatter, dateStr);
        } catch (ParseException e) {
            return INVALID_TIMESTAMP;
        }
    }

    /**
     * Parse the given date from the user specific Timezone and returns the result as UTC.
     *
     * @param dateStr   String representing the date.
     * @param dateMask  The expected format of the date represented in the given <code>dateStr</code>
     * @param userTimeZone The user specific Timezone
     * @return The timestamp of the given date String in UTC, or <code>Long.MAX_VALUE</code> is the given date String is invalid
     */
    public static long parseFromUserTimezoneToUTCTimestamp(String dateStr, String dateMask, TimeZone userTimeZone) {
        if (dateStr == null || dateMask == null) {
            return INVALID_TIMESTAMP;
        }

        TimeZone timeZone;
        if (userTimeZone == null) {
            logger.error("Timezone is invalid. No conversion will occur, returned timestamp will be of {}", dateStr);
            timeZone = TimeZone.getTimeZone("UTC");
        } else {
            timeZone = userTimeZone;
        }

        // Unlike parseToUTCTimestamp, this formatter stays lenient, so out-of-range fields roll
        // over.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateMask);
            formatter.setTimeZone(timeZone);
            return parseAndValidateDate(formatter, dateStr);
        } catch (ParseException e) {
            return INVALID_TIMESTAMP;
        }
    }

    /**
     * Checks if the given String date is valid.
     *
     * @param date The date as a String.
     */
    private static long parseAndValidateDate(SimpleDateFormat formatter, String date) throws ParseException {
        // ParsePosition lets leftover text be detected; the plain parse would accept trailing text
        // such as "01/02/2020abc".
        ParsePosition pos = new ParsePosition(0);

        // A null date becomes null here, so strippedDate.length() would throw
        // NullPointerException; the public callers reject null beforehand.
        String strippedDate = StringUtils.trim(date);
        Date d = formatter.parse(strippedDate, pos);

        // Unparsed trailing characters make the whole value invalid.
        if (d == null || pos.getIndex() < strippedDate.length()) {
            throw new ParseException(date, pos.getErrorIndex());
        }

        return d.getTime();
    }

    /**
     * Checks if the given timestamp is valid.
     *
     * @param timestamp The timestamp as a String.
     */
    public static boolean isValidDate(String timestamp) {
        // Compares against the text form of INVALID_TIMESTAMP, so only that exact string counts as
        // invalid.
        return !String.valueOf(Long.MAX_VALUE).equals(timestamp);
    }

    /**
     * Converts the given date string from its current format to the new format.
     * 
     * @param dateStr the date string.
     * @param currentFormat the format of the given date.
     * @param newFormat The new format of the string returned.
     * @return the date in the new format, or an empty Optional if the date is null or could not be parsed.
     */
    public static Optional<String> convertDateFormat(String dateStr, String currentFormat, String newFormat) {
        if(dateStr != null){
            try {
                return Optional.of(parseDateToNewDateFormat(dateStr, currentFormat, newFormat));
            } catch (ParseException e) {
                logger.error("Error converting date {} to new date format {}.", dateStr, newFormat, e);
            }
        }
        return Optional.empty();
    }

    public static String parseDateToNewDateFormat(String dateStr, String currentFormat, String newFormat)
            throws ParseException {
        // A blank format or an unchanged format returns the input untouched and skips parsing.
        if (!StringUtils.isBlank(currentFormat) && !StringUtils.isBlank(newFormat) && !newFormat.equals(currentFormat)) {
            DateFormat formatter = new SimpleDateFormat(currentFormat);
            DateFormat formatterNewDate = new SimpleDateFormat(newFormat);
            // Both formatters use the JVM default zone, so the wall-clock fields carry over
            // unchanged.
            return formatterNewDate.format(formatter.parse(dateStr));
        }
        return dateStr;
    }

    /**
     * Convert the timestamp String to date, in the given date format and Time zone.
     *
     * @param timestamp The timestamp
     * @param dateFormat The date format
     * @param timeZone The time zone
     * @return The date as a String, if any error occurs it is returned an empty String.
     */
    public static String convertTimestampTimezone(String timestamp, String dateFormat, TimeZone timeZone) {
        if (StringUtils.isBlank(timestamp)){
            return "";
        } else if (StringUtils.isBlank(dateFormat)) {
            logger.error("Error converting timestamp to date. Date format can not be emtpy/null");
            return "";
        } else if (timeZone == null) {
            logger.error("Error converting timestamp to date. Time zone can not be null");
            return "";
        } else if (!isValidTimeZone(timeZone)) {
            logger.error("Error converting timestamp to date. Time zone {} is invalid", timeZone.getID());
            return "";
        }

        try {
            final DateFormat formatter = new SimpleDateFormat(dateFormat);
            formatter.setTimeZone(timeZone);
            // The timestamp is epoch milliseconds.
            return formatter.format(Long.parseLong(timestamp));
        } catch (NumberFormatException e) {
            logger.error("Error converting timestamp to date. It was not possible to convert the " +
                    "timestamp {} to Long {}", timestamp, e.getMessage());
            return "";
        }
    }

    /**
     * Convert the given date to the new format in the given time zone.
     *
     * @param dateStr The given date
     * @param currentFormat The current given date format
     * @param newFormat The new date format
     * @param timeZone The time zone
     * @return The converted date, if an error occurs the given date is returned
     */
    public static String convertUTCDateToNewFormatInTimeZone(String dateStr, String currentFormat,
                                                                String newFormat, TimeZone timeZone) {
        if (timeZone == null || StringUtils.isBlank(dateStr)){
            return dateStr;
        } else if (StringUtils.isBlank(currentFormat)) {
            return dateStr;
        } else if (StringUtils.isBlank(newFormat)) {
            return dateStr;
        } else if (newFormat.equals(currentFormat)) {
            return dateStr;
        } else if (!isValidTimeZone(timeZone)) {
            logger.error("Error converting UTC date to new format. Time zone {} is invalid", timeZone.getID());
            return dateStr;
        }

        try {
            final DateFormat formatter = new SimpleDateFormat(currentFormat);
            final DateFormat newFormatter = new SimpleDateFormat(newFormat);

            // The input is read as UTC and rendered in the target zone. The other conversion
            // method does the reverse.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            newFormatter.setTimeZone(timeZone);

            return  newFormatter.format(formatter.parse(dateStr));
        } catch (NumberFormatException | ParseException e) {
            logger.error("Error converting UTC date to new date format. It was " +
                    "not possible to parse the date value.", e);
            return dateStr;
        }
    }

    /**
     * Convert the given date from a specific Timezone to the new format in UTC.
     *
     * @param dateStr The given date
     * @param currentFormat The current given date format
     * @param newFormat The new date format
     * @param timeZone The time zone
     * @return The converted date, if an error occurs the given date is returned
     */
    public static String convertTimezoneDateToNewFormatInUTC(String dateStr, String currentFormat,
                                                                String newFormat, TimeZone timeZone) {
        if (timeZone == null || StringUtils.isBlank(dateStr)){
            return dateStr;
        } else if (StringUtils.isBlank(currentFormat)) {
            return dateStr;
        } else if (StringUtils.isBlank(newFormat)) {
            return dateStr;
        } else if (newFormat.equals(currentFormat)) {
            return dateStr;
        } else if (!isValidTimeZone(timeZone)) {
            logger.error("Error converting Timezone date to new UTC format. Time zone {} is invalid", timeZone.getID());
            return dateStr;
        }

        try {
            final DateFormat formatter = new SimpleDateFormat(currentFormat);
            final DateFormat newFormatter = new SimpleDateFormat(newFormat);

            formatter.setTimeZone(timeZone);
            newFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            return  newFormatter.format(formatter.parse(dateStr));
        } catch (NumberFormatException | ParseException e) {
            logger.error("Error converting Timezone date to new UTC date format. It was " +
                    "not possible to parse the date value.", e);
            return dateStr;
        }
    }

    private static boolean isValidTimeZone(TimeZone timeZone) {
        // Builds a new set of every available zone ID on each call.
        Set<String> timezones = Sets.newHashSet(TimeZone.getAvailableIDs());
        return timezones.contains(timeZone.getID());
    }

    /**
     * Converts the timestamp into a String date with the following format "yyyy-MM-dd".
     * @param timestamp the timestamp that it want to convert to date with the format "yyyy-MM-dd".
     * @return the date in a String with formate "yyyy-MM-dd".
     */
    public static String convertTimestampIntoDateISO(Long timestamp) {
        if(timestamp == null){
            logger.error("Error date timestamp cannot be null.");
            return "";
        }
        try {
            // No zone is set here, so the day follows the JVM default zone, unlike the date-time
            // variant, which uses UTC.
            Date date = new Date(timestamp);
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_ISO_FORMAT);
            return formatter.format(date);

        } catch (Exception e) {
            logger.error("Error converting timestamp to date in ISO format.", e);
        }
        return "";
    }

    /**
     * Converts the timestamp into a String date time format.
     * @param timestamp the timestamp to convert.
     * @return the date time in a format "yyyy-MM-dd'T'HH:mm'Z'" in UTC timezone
     */
    public static String convertTimestampIntoDateTimeISO(Long timestamp) {

        if(timestamp == null){
            logger.error("Error date time timestamp cannot be null.");
            return "";
        }
        try {
            Date date = new Date(timestamp);
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_ISO_FORMAT);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(date);

        } catch (Exception e) {
            logger.error("Error converting timestamp to date time in ISO format.", e);
        }
        return "";
    }
}
