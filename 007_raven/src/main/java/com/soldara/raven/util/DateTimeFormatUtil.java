/*
 * Converts date-time patterns by splitting each into a date half and a time half. splitFormats
 * strips quoted literals, scans for pattern letters of each kind and cuts the string where the two
 * kinds meet. The public methods return one half, or the uppercased date half joined to the time
 * half. Null input is treated as an empty pattern.
 */
package com.soldara.raven.util;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DateTimeFormatUtil {

    /**
     * These letters mark the date half. A character in neither set, such as a separator, simply
     * stays with whichever half surrounds it.
     */
    private static final Set<Character> DATE_CHARACTERS = Collections.unmodifiableSet(Sets.newHashSet('G', 'y', 'Y', 'M', 'w', 'W', 'D', 'd', 'F', 'E', 'u'));
    private static final Set<Character> TIME_CHARACTERS = Collections.unmodifiableSet(Sets.newHashSet('a', 'H', 'h', 'K', 'k', 'm', 's', 'Z', 'z', 'X'));

    private DateTimeFormatUtil() {
    }

    /**
     * Uppercases the whole pattern, time letters included, and keeps quoted literals, unlike the
     * date-time variant: "dd/MM/yyyy" becomes "DD/MM/YYYY".
     */
    public static String convertToDateFnsFormat(final String dateTimeFormat) {
        return dateTimeFormat.toUpperCase();
    }

    /**
     * Only the date half is uppercased, so time letters such as "mm" keep their meaning:
     * "dd/MM/yyyy HH:mm" gives "DD/MM/YYYY HH:mm".
     */
    public static String convertToDateTimeFnsFormat(final String dateTimeFormat) {
        final DateTimeFormat formats = splitFormats(dateTimeFormat);
        return formats.dateFormat.toUpperCase() + formats.timeFormat;
    }

    public static String extractDateFormatFromDateTime(final String dateTimeFormat) {
        return splitFormats(dateTimeFormat).dateFormat;
    }

    public static String extractTimeFormatFromDateTime(final String dateTimeFormat) {
        return splitFormats(dateTimeFormat).timeFormat;
    }

    private static DateTimeFormat splitFormats(final String dateTimeFormat) {
        final String format = removeLiteralStrings(dateTimeFormat);
        final char[] chars = format.toCharArray();
        int dateSplitIdx = -1;
        int timeSplitIdx = -1;
        // The last-seen index of the first kind keeps moving until a letter of the other kind
        // appears. For "dd/MM/yyyy HH:mm" the loop stops at H with date 9 and time 11 and cuts at
        // 11, giving "dd/MM/yyyy " and "HH:mm". For "HH:mm dd/MM/yyyy" the cut falls at the first
        // d, giving the time half "HH:mm ".
        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];
            if (isDateChar(c)) {
                dateSplitIdx = i;
            } else if (isTimeChar(c)) {
                timeSplitIdx = i;
            }
            if (dateSplitIdx >= 0 && timeSplitIdx >= 0) {
                break;
            }
        }
        if (dateSplitIdx >= 0 && timeSplitIdx >= 0) {
            if (dateSplitIdx < timeSplitIdx) {
                return new DateTimeFormat(format.substring(0, timeSplitIdx), format.substring(timeSplitIdx));
            } else if (dateSplitIdx > timeSplitIdx) {
                return new DateTimeFormat(format.substring(dateSplitIdx), format.substring(0, dateSplitIdx));
            }
        } else if (dateSplitIdx >= 0) {
            return new DateTimeFormat(format, "");
        } else if (timeSplitIdx >= 0) {
            return new DateTimeFormat("", format);
        }
        // Reached when no letter from either set is found; both halves then get the whole stripped
        // pattern, so null gives "" for each.
        return new DateTimeFormat(format, format);
    }

    private static boolean isTimeChar(final char charToFind) {
        return TIME_CHARACTERS.contains(charToFind);
    }

    private static boolean isDateChar(final char charToFind) {
        return DATE_CHARACTERS.contains(charToFind);
    }

    private static String removeLiteralStrings(final String dateTimeFormat) {
        // Non-greedy regexes drop each quoted literal, so "yyyy-MM-dd'T'HH:mm" becomes
        // "yyyy-MM-ddHH:mm" before splitting. The trim only removes outer whitespace, not the
        // space between the halves.
        return StringUtils.defaultString(dateTimeFormat)
                .replaceAll("'.*?'", "")
                .replaceAll("\".*?\"", "")
                .trim();
    }

    private static class DateTimeFormat {
        private final String dateFormat;
        private final String timeFormat;

        private DateTimeFormat(final String dateFormat, final String timeFormat) {
            this.dateFormat = StringUtils.defaultString(dateFormat);
            this.timeFormat = StringUtils.defaultString(timeFormat);
        }
    }
}
