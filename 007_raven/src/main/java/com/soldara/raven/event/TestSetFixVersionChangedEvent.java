/*
 * Issue-change event that also carries the names of fix versions removed from the issue, and
 * prefers asynchronous delivery.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;

import java.util.Collection;

@AsynchronousPreferred
@DoNotObfuscate
public class TestSetFixVersionChangedEvent extends IssueChangedEvent {
    /**
     * Holds the caller's collection itself, not a copy, so any later change by the caller shows
     * through the getter.
     */
    final Collection<String> removedFixedVersions;

    public TestSetFixVersionChangedEvent(Issue issue,
            Collection<String> removedFixedVersions) {
        super(issue);
        this.removedFixedVersions = removedFixedVersions;
    }

    public Collection<String> getRemovedFixedVersions() {
        return this.removedFixedVersions;
    }

}
