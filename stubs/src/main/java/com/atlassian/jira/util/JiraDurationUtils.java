// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;

public class JiraDurationUtils {
    private final TimeTrackingConfiguration timeTrackingConfiguration;
    private final DurationFormatterProvider durationFormatterProvider;
    private final EventPublisher eventPublisher;

    /**
     * Stores arguments only; no duration formatting here.
     */
    public JiraDurationUtils(TimeTrackingConfiguration timeTrackingConfiguration,
            DurationFormatterProvider durationFormatterProvider, EventPublisher eventPublisher) {
        this.timeTrackingConfiguration = timeTrackingConfiguration;
        this.durationFormatterProvider = durationFormatterProvider;
        this.eventPublisher = eventPublisher;
    }
}
