/*
 * Records one edit to a library step: its id, the definition before and after, the issues and test
 * versions it touches, and the acting user. It is marked AsynchronousPreferred, so listeners may
 * receive it on another thread. The fields are not final, but setUser is the only mutator, so the
 * step data stays fixed once the event is built.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.DoNotObfuscate;

import java.util.Set;

@AsynchronousPreferred
@DoNotObfuscate
public class LibraryStepUpdatedEvent extends AbstractEvent {
    private long stepId;
    private String oldStepDefinition;
    private String newStepDefinition;
    private Set<Long> affectedIssues;
    private Set<Integer> affectedTestVersions;
    private ApplicationUser user;

    /**
     * The parameter order differs from the field order: the user comes first, then the step id and
     * the old and new definitions.
     */
    public LibraryStepUpdatedEvent(ApplicationUser user, long stepId, String oldStepDefinition, String newStepDefinition, Set<Long> affectedIssues, Set<Integer> affectedTestVersions) {
        this.stepId = stepId;
        this.oldStepDefinition = oldStepDefinition;
        this.newStepDefinition = newStepDefinition;
        this.affectedIssues = affectedIssues;
        this.affectedTestVersions = affectedTestVersions;
        this.user = user;
    }

    public long getStepId() {
        return stepId;
    }

    public String getNewStepDefinition() {
        return newStepDefinition;
    }

    public String getOldStepDefinition() {
        return oldStepDefinition;
    }

    public Set<Long> getAffectedIssues() {
        return affectedIssues;
    }

    public Set<Integer> getAffectedTestVersions() {
        return affectedTestVersions;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public void setUser(ApplicationUser user) {
        this.user = user;
    }
}
