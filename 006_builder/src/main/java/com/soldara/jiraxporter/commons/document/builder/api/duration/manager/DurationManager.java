package com.soldara.jiraxporter.commons.document.builder.api.duration.manager;

import com.soldara.jiraxporter.commons.document.builder.api.dto.TimeTrackingConfigDto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts durations between seconds and the "1w 2d 3h 4m" form, using the host's working hours per
 * day and working days per week (8 and 5 when time tracking is off).
 */
public class DurationManager {

    /**
     * A number with an optional decimal point or comma, optional spaces, then a unit letter; other
     * text is skipped.
     */
    private static final Pattern PART = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*([wdhms])");

    private final long secondsPerDay;
    private final long secondsPerWeek;

    public DurationManager(TimeTrackingConfigDto config) {
        int hours = config != null && config.getWorkingHoursPerDay() > 0 ? config.getWorkingHoursPerDay() : 8;
        int days = config != null && config.getWorkingDaysPerWeek() > 0 ? config.getWorkingDaysPerWeek() : 5;
        // With 8 hours and 5 days, a day is 28800 s and a week 144000 s.
        this.secondsPerDay = hours * 3600L;
        this.secondsPerWeek = days * secondsPerDay;
    }

    /**
     * The number of seconds of a duration such as "1w 2d 3h 30m".
     */
    public Long convertToLong(String duration) {
        // Example: "1w 2d 3h 30m" = 144000 + 57600 + 10800 + 1800 = 214200 s. Empty text gives 0;
        // null throws.
        double seconds = 0;
        Matcher matcher = PART.matcher(duration.toLowerCase());
        while (matcher.find()) {
            // A comma is accepted as the decimal mark: "1,5h" gives 5400 s.
            double amount = Double.parseDouble(matcher.group(1).replace(',', '.'));
            switch (matcher.group(2)) {
                case "w":
                    seconds += amount * secondsPerWeek;
                    break;
                case "d":
                    seconds += amount * secondsPerDay;
                    break;
                case "h":
                    seconds += amount * 3600;
                    break;
                case "m":
                    seconds += amount * 60;
                    break;
                default:
                    seconds += amount;
            }
        }
        return Math.round(seconds);
    }

    /**
     * The "1w 2d 3h 4m" form of a number of seconds; "0m" for zero.
     */
    public String convertToString(long seconds) {
        StringBuilder sb = new StringBuilder();
        // Seconds under a full minute are dropped: 59 gives "0m", 90 gives "1m".
        long rest = Math.abs(seconds);
        rest = append(sb, rest, secondsPerWeek, "w");
        rest = append(sb, rest, secondsPerDay, "d");
        rest = append(sb, rest, 3600, "h");
        append(sb, rest, 60, "m");
        if (sb.length() == 0) {
            return "0m";
        }
        return (seconds < 0 ? "-" : "") + sb;
    }

    private static long append(StringBuilder sb, long rest, long unit, String suffix) {
        long amount = rest / unit;
        // Zero amounts are left out, so 144060 s gives "1w 1m".
        if (amount > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(amount).append(suffix);
        }
        return rest % unit;
    }
}
