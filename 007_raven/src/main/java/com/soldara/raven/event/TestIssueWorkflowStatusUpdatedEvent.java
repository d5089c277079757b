/*
 * Issue change event named for a test issue's workflow status, adding nothing beyond the wrapped
 * issue.
 */
package com.soldara.raven.event;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class TestIssueWorkflowStatusUpdatedEvent extends IssueChangedEvent {

    public TestIssueWorkflowStatusUpdatedEvent(Issue issue) {
        super(issue);
    }
}
