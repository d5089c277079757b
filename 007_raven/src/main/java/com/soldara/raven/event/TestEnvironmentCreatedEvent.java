/*
 * Pairs an issue with a collection of environment names and is marked AsynchronousPreferred. Both
 * references are stored as passed, so listeners read the collection's content at delivery time.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;

import java.util.Collection;

@AsynchronousPreferred
public class TestEnvironmentCreatedEvent extends AbstractEvent {

    private final Issue issue;
    private final Collection<String> environments;

    public TestEnvironmentCreatedEvent(Issue issue, Collection<String> environments) {
        this.environments = environments;
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }

    public Collection<String> getEnvironments() {
        return environments;
    }
}
