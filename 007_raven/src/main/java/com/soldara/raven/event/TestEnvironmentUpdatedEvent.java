/*
 * Describes an environment change on an issue as three collections: the environments now current,
 * those removed and those added. The constructor stores them without checking that they agree with
 * each other. hasAdded and hasRemoved test for non-empty change lists. For example, removed=[] and
 * added=["linux"] give hasRemoved false and hasAdded true.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

@AsynchronousPreferred
public class TestEnvironmentUpdatedEvent extends AbstractEvent {
    private final Issue issue;
    private final Collection<String> currentEnvironments;
    private final Collection<String> removedEnvironments;
    private final Collection<String> addedEnvironments;

    public TestEnvironmentUpdatedEvent(Issue issue, Collection<String> currentEnvironments, Collection<String> removedEnvironments, Collection<String> addedEnvironments) {
        this.issue = issue;
        this.currentEnvironments = currentEnvironments;
        this.removedEnvironments = removedEnvironments;
        this.addedEnvironments = addedEnvironments;
    }

    public Collection<String> getRemovedEnvironments() {
        return removedEnvironments;
    }

    /**
     * CollectionUtils.isNotEmpty treats null as empty, so a null collection gives false here
     * rather than an exception.
     */
    public boolean hasRemoved() {
        return CollectionUtils.isNotEmpty(removedEnvironments);
    }

    public Collection<String> getCurrentEnvironments() {
        return currentEnvironments;
    }

    public Issue getIssue() {
        return issue;
    }

    public Collection<String> getAddedEnvironments() {
        return addedEnvironments;
    }

    public boolean hasAdded() {
        return CollectionUtils.isNotEmpty(addedEnvironments);
    }
}
