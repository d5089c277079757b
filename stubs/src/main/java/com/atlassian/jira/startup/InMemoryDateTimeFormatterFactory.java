// Stand-in for the Jira host: formatting and parsing dates with java.time.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

/**
 * The formatter starts in the {@link DateTimeStyle#COMPLETE} style, in the host's default time zone and locale;
 * {@link DateTimeFormatter#forLoggedInUser()} makes one in the time zone and locale of the user logged in when it
 * formats or parses. The pattern of each style is an application property, with the host's default when unset:
 * <ul>
 * <li>DATE: {@value #DATE_FORMAT} ({@value #DEFAULT_DATE_FORMAT})</li>
 * <li>DATE_PICKER: {@value InMemoryOutlookDateManager#DATE_PICKER_FORMAT} ({@value #DEFAULT_DATE_PICKER_FORMAT})</li>
 * <li>DATE_TIME_PICKER: {@value #DATE_TIME_PICKER_FORMAT} ({@value #DEFAULT_DATE_TIME_PICKER_FORMAT})</li>
 * <li>COMPLETE: {@value #COMPLETE_FORMAT} ({@value #DEFAULT_COMPLETE_FORMAT})</li>
 * </ul>
 * RELATIVE writes "Today" or "Yesterday" and the time ({@value #TIME_FORMAT}, {@value #DEFAULT_TIME_FORMAT}) for
 * those days, the day of the week and the time ({@value #DAY_FORMAT}, {@value #DEFAULT_DAY_FORMAT}) for the other
 * days of the last week, and the COMPLETE pattern otherwise; it parses and hints with the COMPLETE pattern.
 * Parsing ignores case; text that does not match the pattern is an {@link IllegalArgumentException}.
 */
public class InMemoryDateTimeFormatterFactory implements DateTimeFormatterFactory {

    public static final String TIME_FORMAT = "jira.lf.date.time";
    public static final String DAY_FORMAT = "jira.lf.date.day";
    public static final String COMPLETE_FORMAT = "jira.lf.date.complete";
    public static final String DATE_FORMAT = "jira.lf.date.dmy";
    public static final String DATE_TIME_PICKER_FORMAT = "jira.date.time.picker.java.format";
    private static final String DEFAULT_TIME_FORMAT = "h:mm a";
    private static final String DEFAULT_DAY_FORMAT = "EEEE h:mm a";
    private static final String DEFAULT_COMPLETE_FORMAT = "dd/MMM/yy h:mm a";
    private static final String DEFAULT_DATE_FORMAT = "dd/MMM/yy";
    private static final String DEFAULT_DATE_PICKER_FORMAT = "d/MMM/yy";
    private static final String DEFAULT_DATE_TIME_PICKER_FORMAT = "dd/MMM/yy h:mm a";

    private final ApplicationProperties applicationProperties;
    private final TimeZoneManager timeZoneManager;
    private final JiraAuthenticationContext authenticationContext;

    public InMemoryDateTimeFormatterFactory(ApplicationProperties applicationProperties, TimeZoneManager timeZoneManager,
            JiraAuthenticationContext authenticationContext) {
        this.applicationProperties = applicationProperties;
        this.timeZoneManager = timeZoneManager;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public DateTimeFormatter formatter() {
        return new Formatter(false, DateTimeStyle.COMPLETE);
    }

    private String pattern(String key, String defaultPattern) {
        String pattern = applicationProperties.getDefaultBackedString(key);
        return pattern != null ? pattern : defaultPattern;
    }

    private final class Formatter implements DateTimeFormatter {

        private final boolean loggedInUser;
        private final DateTimeStyle style;

        private Formatter(boolean loggedInUser, DateTimeStyle style) {
            this.loggedInUser = loggedInUser;
            this.style = style;
        }

        @Override
        public DateTimeFormatter forLoggedInUser() {
            return new Formatter(true, style);
        }

        @Override
        public DateTimeFormatter withStyle(DateTimeStyle style) {
            return new Formatter(loggedInUser, style);
        }

        @Override
        public String format(Date date) {
            if (date == null) {
                return null;
            }
            ZonedDateTime dateTime = date.toInstant().atZone(zone());
            if (style == DateTimeStyle.RELATIVE) {
                LocalDate today = LocalDate.now(zone());
                LocalDate day = dateTime.toLocalDate();
                if (day.equals(today)) {
                    return "Today " + format(dateTime, pattern(TIME_FORMAT, DEFAULT_TIME_FORMAT));
                }
                if (day.equals(today.minusDays(1))) {
                    return "Yesterday " + format(dateTime, pattern(TIME_FORMAT, DEFAULT_TIME_FORMAT));
                }
                if (day.isBefore(today) && day.isAfter(today.minusDays(7))) {
                    return format(dateTime, pattern(DAY_FORMAT, DEFAULT_DAY_FORMAT));
                }
            }
            return format(dateTime, getFormatHint());
        }

        @Override
        public Date parse(String text) {
            String pattern = getFormatHint();
            try {
                TemporalAccessor parsed = formatter(pattern).parseBest(text.trim(), LocalDateTime::from, LocalDate::from);
                ZonedDateTime dateTime = parsed instanceof LocalDateTime ? ((LocalDateTime) parsed).atZone(zone())
                        : ((LocalDate) parsed).atStartOfDay(zone());
                return Date.from(dateTime.toInstant());
            } catch (DateTimeException | NullPointerException e) {
                throw new IllegalArgumentException("'" + text + "' is not a date of the form " + pattern, e);
            }
        }

        @Override
        public String getFormatHint() {
            switch (style) {
                case DATE:
                    return pattern(DATE_FORMAT, DEFAULT_DATE_FORMAT);
                case DATE_PICKER:
                    return pattern(InMemoryOutlookDateManager.DATE_PICKER_FORMAT, DEFAULT_DATE_PICKER_FORMAT);
                case DATE_TIME_PICKER:
                    return pattern(DATE_TIME_PICKER_FORMAT, DEFAULT_DATE_TIME_PICKER_FORMAT);
                // Any other style falls back to the COMPLETE pattern; Jira gives its ISO 8601 and
                // RSS styles fixed formats of their own.
                default:
                    return pattern(COMPLETE_FORMAT, DEFAULT_COMPLETE_FORMAT);
            }
        }

        private String format(ZonedDateTime dateTime, String pattern) {
            return formatter(pattern).format(dateTime);
        }

        private java.time.format.DateTimeFormatter formatter(String pattern) {
            return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(locale());
        }

        private ZoneId zone() {
            return (loggedInUser ? timeZoneManager.getLoggedInUserTimeZone() : timeZoneManager.getDefaultTimezone()).toZoneId();
        }

        private Locale locale() {
            Locale locale = loggedInUser ? authenticationContext.getLocale() : null;
            return locale != null ? locale : applicationProperties.getDefaultLocale();
        }
    }
}
