package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;

import java.util.Collection;

/**
 * Raised when fix versions on an execution change, also carrying the environments to remove.
 */
@DoNotObfuscate
@AsynchronousPreferred
public class TestExecutionFixVersionChangedEvent extends IssueChangedEvent {

    private Collection<String> removedFixVersions;
    private Collection<String> removedEnvironments;

    /**
     * It's an issue event
     *
     * @param issue               the Execution
     * @param removedEnvironments the environments to be removed
     * @param removedFixVersions  The versions to be removed
     */
    public TestExecutionFixVersionChangedEvent(Issue issue, Collection<String> removedEnvironments, Collection<String> removedFixVersions) {
        super(issue);
        this.removedFixVersions = removedFixVersions;
        this.removedEnvironments = removedEnvironments;
    }

    public Collection<String> getRemovedFixVersions() {
        return removedFixVersions;
    }

    public Collection<String> getRemovedEnvironments() {
        return removedEnvironments;
    }
}
