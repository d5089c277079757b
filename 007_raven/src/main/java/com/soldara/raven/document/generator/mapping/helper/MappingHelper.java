package com.soldara.raven.document.generator.mapping.helper;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.jiraxporter.commons.document.builder.api.dto.TimeTrackingConfigDto;
import com.soldara.jiraxporter.commons.document.builder.api.duration.manager.DurationManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatting helpers for the document fields: iteration keys, dates in the user's time zone,
 * durations and sizes.
 */
public final class MappingHelper {

    /**
     * Largest unit last: sizes of 1024 TB or more stay in TB, as in "2048.0 TB".
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private MappingHelper() {
    }

    /**
     * The key of a field of one item of a collection, such as "Comments[0].Body" or
     * "Comments[Last].Body".
     */
    public static String getFormatedIteration(String collectionName, Object index, String fieldName) {
        // The index is written in its string form, so 0 gives "Comments[0].Body" and "Last" gives
        // "Comments[Last].Body".
        return collectionName + "[" + index + "]." + fieldName;
    }

    /**
     * The instant in the user's time zone, or in the default one when the user has none.
     */
    public static ZonedDateTime convertDateToUserTimezone(long epochMillis, ApplicationUser user,
            TimeZoneManager timeZoneManager) {
        TimeZone timeZone = user != null ? timeZoneManager.getTimeZoneforUser(user) : null;
        if (timeZone == null) {
            timeZone = timeZoneManager.getDefaultTimezone();
        }
        // Falls back from the user's zone to the host default and then to the JVM default, so a
        // zone is always found.
        ZoneId zone = timeZone != null ? timeZone.toZoneId() : ZoneId.systemDefault();
        return Instant.ofEpochMilli(epochMillis).atZone(zone);
    }

    /**
     * A time in seconds as "1w 2d 3h 4m", with the host's working hours per day and days per week;
     * null for no time.
     */
    public static String formatTimeField(Long seconds, ApplicationUser user) {
        // Only null yields null; zero seconds still goes to the formatter.
        if (seconds == null) {
            return null;
        }
        TimeTrackingConfiguration configuration = ComponentAccessor.getComponent(TimeTrackingConfiguration.class);
        // Without the host's time tracking component, the formatter gets a null configuration.
        TimeTrackingConfigDto config = configuration == null ? null
                : new TimeTrackingConfigDto(configuration.getHoursPerDay().intValue(),
                        configuration.getDaysPerWeek().intValue(), "pretty", "minute");
        return new DurationManager(config).convertToString(seconds);
    }

    /**
     * A size in bytes as text, such as "512 B" or "1.5 MB".
     */
    public static String bytesToHuman(Long bytes) {
        double size = bytes;
        int unit = 0;
        // Divides until below 1024 or at TB: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Plain bytes are shown whole. Other units use one decimal with an English point, whatever
        // the default locale.
        return unit == 0 ? bytes + " B" : String.format(Locale.ENGLISH, "%.1f %s", size, SIZE_UNITS[unit]);
    }
}
