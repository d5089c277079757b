// Stand-in for the Jira host: reading dates written in JQL.
package com.atlassian.jira.startup;

import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.timezone.TimeZoneManager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the host's JQL dates: {@code yyyy/MM/dd HH:mm}, {@code yyyy-MM-dd HH:mm}, {@code yyyy/MM/dd} or
 * {@code yyyy-MM-dd} (a day starts at midnight) in the time zone of the logged-in user, and durations relative to
 * now such as {@code -1w 2d}, {@code 4h} or {@code -30m} (weeks of 7 days, days of 24 hours, hours, minutes; a
 * leading sign applies to the whole duration). Anything else is no date.
 */
public class InMemoryJqlDateSupport implements JqlDateSupport {

    private static final List<DateTimeFormatter> DATE_TIME_FORMATS = List.of(formatter("uuuu/M/d H:mm"),
            formatter("uuuu-M-d H:mm"));
    private static final List<DateTimeFormatter> DATE_FORMATS = List.of(formatter("uuuu/M/d"), formatter("uuuu-M-d"));
    private static final Pattern DURATION = Pattern.compile("([-+])?\\s*((?:\\d+\\s*[wdhm]\\s*)+)");
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*([wdhm])");

    private final TimeZoneManager timeZoneManager;

    public InMemoryJqlDateSupport(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    @Override
    public boolean validate(String dateString) {
        return convertToDate(dateString) != null;
    }

    @Override
    public Date convertToDate(String dateString) {
        if (dateString == null || dateString.trim().isEmpty()) {
            return null;
        }
        String value = dateString.trim();
        Duration duration = parseDuration(value);
        if (duration != null) {
            return new Date(System.currentTimeMillis() + duration.toMillis());
        }
        ZoneId zone = timeZoneManager.getLoggedInUserTimeZone().toZoneId();
        for (DateTimeFormatter format : DATE_TIME_FORMATS) {
            try {
                return Date.from(LocalDateTime.parse(value, format).atZone(zone).toInstant());
            } catch (DateTimeParseException e) {
                // not in this format
            }
        }
        for (DateTimeFormatter format : DATE_FORMATS) {
            try {
                return Date.from(LocalDate.parse(value, format).atStartOfDay(zone).toInstant());
            } catch (DateTimeParseException e) {
                // not in this format
            }
        }
        return null;
    }

    private static Duration parseDuration(String value) {
        Matcher matcher = DURATION.matcher(value);
        if (!matcher.matches()) {
            return null;
        }
        Duration duration = Duration.ZERO;
        Matcher part = DURATION_PART.matcher(matcher.group(2));
        try {
            while (part.find()) {
                long amount = Long.parseLong(part.group(1));
                switch (part.group(2)) {
                    case "w":
                        duration = duration.plusDays(Math.multiplyExact(amount, 7L));
                        break;
                    case "d":
                        duration = duration.plusDays(amount);
                        break;
                    case "h":
                        duration = duration.plusHours(amount);
                        break;
                    default:
                        duration = duration.plusMinutes(amount);
                        break;
                }
            }
            duration.toMillis();
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
        return "-".equals(matcher.group(1)) ? duration.negated() : duration;
    }

    private static DateTimeFormatter formatter(String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);
    }
}
