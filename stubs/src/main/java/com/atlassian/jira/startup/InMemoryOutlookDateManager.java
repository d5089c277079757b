// Stand-in for the Jira host: the date formats of the launched host.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.web.util.OutlookDate;
import com.atlassian.jira.web.util.OutlookDateManager;

import java.util.Locale;

/**
 * The date picker format is the application property {@code jira.date.picker.java.format}, the host's
 * {@code d/MMM/yy} when it is not set; it is the same in every locale.
 */
public class InMemoryOutlookDateManager implements OutlookDateManager {

    public static final String DATE_PICKER_FORMAT = "jira.date.picker.java.format";
    private static final String DEFAULT_DATE_PICKER_FORMAT = "d/MMM/yy";

    private final ApplicationProperties applicationProperties;

    public InMemoryOutlookDateManager(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public OutlookDate getOutlookDate(Locale locale) {
        return () -> {
            String format = applicationProperties.getDefaultBackedString(DATE_PICKER_FORMAT);
            return format != null ? format : DEFAULT_DATE_PICKER_FORMAT;
        };
    }
}
