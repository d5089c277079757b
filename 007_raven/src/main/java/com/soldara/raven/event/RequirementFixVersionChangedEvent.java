package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;

/**
 * Published when the fix versions of a requirement change.
 */
@AsynchronousPreferred
@DoNotObfuscate
public class RequirementFixVersionChangedEvent extends IssueChangedEvent {

    public RequirementFixVersionChangedEvent(Issue issue) {
        super(issue);
    }
}
