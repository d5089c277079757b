package com.soldara.raven.rest.internal.chart;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.lang.Pair;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date scope helpers of the chart gadgets: parsing and validating the date parameters, time frame
 * ranges and the title part that describes the dates.
 */
public final class ChartDateUtil {

    /**
     * Joda formatters are immutable and thread-safe, so one instance serves every request. A
     * parsed date falls at midnight in the default time zone.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static final String INVALID_DATESPAN = "gadget.common.errors.invalid-datespan";
    private static final String INVALID_LAST_DAYS = "gadget.common.errors.lastdays.invalid.number";

    private ChartDateUtil() {
    }

    /**
     * Parses a yyyy-MM-dd date; throws IllegalArgumentException when it cannot be parsed.
     */
    public static DateTime parseDate(String date) {
        return DATE_FORMATTER.parseDateTime(date);
    }

    /**
     * Compares calendar days, so any time of today counts. Null is never today.
     */
    public static boolean isToday(DateTime date) {
        return date != null && date.toLocalDate().equals(LocalDate.now());
    }

    /**
     * From the start of the day the given number of time frames (days, weeks, months or years)
     * ago, to now.
     */
    public static Pair<DateTime, DateTime> getTimeFrameRange(String timeFrame, int amount) {
        // The current time is read once, so the end of the range and the start of today agree.
        // With "days" and 3, the range runs from midnight three days before today to the current
        // instant, just over three days.
        DateTime now = new DateTime();
        DateTime today = now.withTimeAtStartOfDay();
        // The frame is trimmed, lower-cased and stripped of one trailing "s", so "Weeks" and "
        // week" both mean weeks. Anything else, including null, counts as days.
        String frame = StringUtils.removeEnd(StringUtils.lowerCase(StringUtils.trim(timeFrame)), "s");
        DateTime begin;
        if ("week".equals(frame)) {
            begin = today.minusWeeks(amount);
        } else if ("month".equals(frame)) {
            begin = today.minusMonths(amount);
        } else if ("year".equals(frame)) {
            begin = today.minusYears(amount);
        } else {
            begin = today.minusDays(amount);
        }
        return Pair.of(begin, now);
    }

    /**
     * Gives the same range as getTimeFrameRange under another name.
     */
    public static Pair<DateTime, DateTime> timeFrameRange(String timeFrame, int amount) {
        return getTimeFrameRange(timeFrame, amount);
    }

    /**
     * Checks the date parameters of the scope, adding an error to the list when they are not
     * valid: a custom span must parse, start no later than it ends and not end in the future; a
     * time frame needs a positive number of frames.
     */
    public static boolean validateDateScope(List<ValidationError> errors, String dateScope, String startDate, String endDate,
                                            String timeFrame, String lastDays, I18nHelper i18n) {
        ChartDateScope scope = ChartDateScope.fromName(dateScope);
        if (scope == ChartDateScope.CUSTOM) {
            try {
                DateTime begin = parseDate(startDate);
                DateTime end = parseDate(endDate);
                // A span whose start equals its end is valid.
                if (begin.isAfter(end) || end.isAfter(new DateTime().withTimeAtStartOfDay().plusDays(1))) {
                    errors.add(new ValidationError("dateScope", i18n.getText(INVALID_DATESPAN)));
                    return false;
                }
            } catch (IllegalArgumentException e) {
                // Unparsable dates and a bad order report the same message on the dateScope field.
                errors.add(new ValidationError("dateScope", i18n.getText(INVALID_DATESPAN)));
                return false;
            }
        } else if (scope == ChartDateScope.TIME_FRAME) {
            // The checks run in this order so parseInt is reached only for an all-digit value; a
            // null or blank lastDays fails at isNumeric. The time frame text is only checked for
            // being non-blank.
            if (StringUtils.isBlank(timeFrame) || !StringUtils.isNumeric(StringUtils.trim(lastDays))
                    || Integer.parseInt(lastDays.trim()) <= 0) {
                errors.add(new ValidationError("lastDays", i18n.getText(INVALID_LAST_DAYS)));
                return false;
            }
        } else if (scope == null && StringUtils.isNotBlank(dateScope)) {
            // A blank scope is valid and means the implicit scope, which needs no further
            // parameters. Only a non-blank unknown name is an error.
            errors.add(new ValidationError("dateScope", i18n.getText(INVALID_DATESPAN)));
            return false;
        }
        return true;
    }

    /**
     * Runs the same check as validateDateScope under another name.
     */
    public static boolean validateDateRange(List<ValidationError> errors, String dateScope, String startDate, String endDate,
                                            String timeFrame, String lastDays, I18nHelper i18n) {
        return validateDateScope(errors, dateScope, startDate, endDate, timeFrame, lastDays, i18n);
    }

    /**
     * Adds the title part of the dates: the custom span or the last time frames; nothing for the
     * implicit scope.
     */
    public static void appendDateScope(I18nHelper i18n, List<String> parts, String dateScope, String timeFrame,
                                       String lastDays, String startDate, String endDate) {
        ChartDateScope scope = ChartDateScope.fromName(dateScope);
        if (scope == ChartDateScope.CUSTOM && StringUtils.isNoneBlank(startDate, endDate)) {
            parts.add(startDate + " - " + endDate);
        } else if (scope == ChartDateScope.TIME_FRAME && StringUtils.isNoneBlank(timeFrame, lastDays)) {
            // The message takes the number first and the frame name second. Nothing is added for
            // the implicit or an unknown scope, or when a needed value is blank.
            parts.add(i18n.getText("gadget.common.field.time-frame.last", lastDays, timeFrame));
        }
    }

    public static void appendDateRangeTitle(I18nHelper i18n, List<String> parts, String dateScope, String timeFrame,
                                            String lastDays, String startDate, String endDate) {
        appendDateScope(i18n, parts, dateScope, timeFrame, lastDays, startDate, endDate);
    }

    /**
     * The earliest begin date of the test executions among the issues.
     */
    public static Optional<DateTime> getBeginDate(List<Issue> issues, RavenIssueTypeService issueTypeService) {
        // Begin is the earliest start and getEndDate the latest end, so the two may come from
        // different executions. Each is empty when no execution has that date.
        return executionDates(issues, issueTypeService, CustomFieldKey.TESTEXEC_START_DATE).min(Comparator.naturalOrder())
                .map(DateTime::new);
    }

    /**
     * The latest end date of the test executions among the issues.
     */
    public static Optional<DateTime> getEndDate(List<Issue> issues, RavenIssueTypeService issueTypeService) {
        return executionDates(issues, issueTypeService, CustomFieldKey.TESTEXEC_END_DATE).max(Comparator.naturalOrder())
                .map(DateTime::new);
    }

    private static java.util.stream.Stream<Date> executionDates(List<Issue> issues, RavenIssueTypeService issueTypeService,
                                                                CustomFieldKey key) {
        CustomField field = CustomFieldUtil.getCustomField(key);
        // A missing custom field or a null issue list yields no dates, so callers get an empty
        // Optional rather than an error.
        if (field == null || issues == null) {
            return java.util.stream.Stream.empty();
        }
        // Only test executions count. Null issues and values that are not Dates are dropped.
        return issues.stream()
                .filter(Objects::nonNull)
                .filter(issueTypeService::isTestExecution)
                .map(issue -> issue.getCustomFieldValue(field))
                .filter(Date.class::isInstance)
                .map(Date.class::cast);
    }
}
