// Stand-in for the Jira host API (com.atlassian.jira.datetime).
package com.atlassian.jira.datetime;

import com.atlassian.jira.component.ComponentAccessor;

/**
 * The date-time picker format of the date pickers in the pages, read from the application properties.
 */
public final class DateTimeFormatUtils
{
    private static final String DATE_TIME_PICKER_FORMAT = "jira.date.time.picker.javascript.format";

    private DateTimeFormatUtils()
    {
    }

    public static String getDateTimeFormat()
    {
        return ComponentAccessor.getApplicationProperties().getDefaultBackedString(DATE_TIME_PICKER_FORMAT);
    }

    public static String getTimeFormat()
    {
        String format = getDateTimeFormat();
        return format != null && (format.contains("%p") || format.contains("%l") || format.contains("%I")) ? "12" : "24";
    }
}
