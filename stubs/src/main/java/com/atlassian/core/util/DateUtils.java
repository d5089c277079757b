// Stand-in for the Atlassian core utilities (com.atlassian.core.util).
package com.atlassian.core.util;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateUtils {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([wdhms]?)");

    private DateUtils() {
    }

    /**
     * Writes a duration in seconds as weeks, days, hours and minutes, e.g. "1w 2d 3h 30m", with the given
     * hours of a day and days of a week.
     */
    public static String getDurationString(long seconds, int hoursPerDay, int daysPerWeek) {
        long day = hoursPerDay * HOUR;
        long week = daysPerWeek * day;
        long rest = Math.abs(seconds);
        StringBuilder result = new StringBuilder();
        rest = appendPart(result, rest, week, "w");
        rest = appendPart(result, rest, day, "d");
        rest = appendPart(result, rest, HOUR, "h");
        appendPart(result, rest, MINUTE, "m");
        if (result.length() == 0) {
            result.append("0m");
        }
        return seconds < 0 ? "-" + result : result.toString();
    }

    private static long appendPart(StringBuilder result, long rest, long unit, String suffix) {
        if (unit > 0 && rest >= unit) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(rest / unit).append(suffix);
            return rest % unit;
        }
        return rest;
    }

    /**
     * Reads a duration such as "2d 4h", "-1w" or "30" (minutes) into seconds, with 24 hours a day and
     * 7 days a week.
     */
    public static long getDurationWithNegative(String duration) throws InvalidDurationException {
        String text = duration == null ? "" : duration.trim().toLowerCase(Locale.ROOT);
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1).trim();
        }
        long seconds = parseDuration(duration, text, 24, 7);
        return negative ? -seconds : seconds;
    }

    /**
     * Reads a duration such as "2d 4h" or "30" (minutes) into seconds, with the given hours of a day and
     * days of a week.
     */
    public static long getDuration(String duration, int hoursPerDay, int daysPerWeek) throws InvalidDurationException {
        String text = duration == null ? "" : duration.trim().toLowerCase(Locale.ROOT);
        return parseDuration(duration, text, hoursPerDay, daysPerWeek);
    }

    private static long parseDuration(String duration, String text, int hoursPerDay, int daysPerWeek)
            throws InvalidDurationException {
        if (text.isEmpty()) {
            throw new InvalidDurationException("Invalid duration: " + duration);
        }
        Matcher matcher = PART.matcher(text);
        long seconds = 0;
        int end = 0;
        while (matcher.find()) {
            if (!text.substring(end, matcher.start()).trim().isEmpty()) {
                throw new InvalidDurationException("Invalid duration: " + duration);
            }
            long value = Long.parseLong(matcher.group(1));
            switch (matcher.group(2)) {
                case "w":
                    seconds += value * daysPerWeek * hoursPerDay * HOUR;
                    break;
                case "d":
                    seconds += value * hoursPerDay * HOUR;
                    break;
                case "h":
                    seconds += value * HOUR;
                    break;
                case "s":
                    seconds += value;
                    break;
                default:
                    seconds += value * MINUTE;
            }
            end = matcher.end();
        }
        if (end == 0 || !text.substring(end).trim().isEmpty()) {
            throw new InvalidDurationException("Invalid duration: " + duration);
        }
        return seconds;
    }

    /** A span of time between two dates. */
    public static class DateRange {

        public final Date startDate;
        public final Date endDate;

        public DateRange(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }
}
