/*
 * Wraps one changed issue for listeners; subclasses name a specific kind of change and reuse this
 * single issue field.
 */
package com.soldara.raven.event;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class IssueChangedEvent extends AbstractEvent {
    private final Issue issue;

    public IssueChangedEvent(Issue issue) {
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }

}
