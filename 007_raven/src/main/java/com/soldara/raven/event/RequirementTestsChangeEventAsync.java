/*
 * Carries a set of requirement issue ids and is marked AsynchronousPreferred. The set is stored
 * without copying, and the setter can replace it after the event is built, so listeners read
 * whatever set is current.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.DoNotObfuscate;

import java.util.Set;

@DoNotObfuscate
@AsynchronousPreferred
public class RequirementTestsChangeEventAsync extends AbstractEvent {

    private Set<Long> requirementsIssues;

    public RequirementTestsChangeEventAsync(Set<Long> requirementsIssues) {
        this.requirementsIssues = requirementsIssues;
    }

    public Set<Long> getRequirementsIssues() {
        return requirementsIssues;
    }

    public void setRequirementsIssues(Set<Long> requirementsIssues) {
        this.requirementsIssues = requirementsIssues;
    }
}
