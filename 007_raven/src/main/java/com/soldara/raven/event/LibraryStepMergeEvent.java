/*
 * Describes library steps merged into one new step definition, with the issues and test versions
 * affected and the acting user. It is a plain object rather than an AbstractEvent subclass, and it
 * is marked AsynchronousPreferred. The sets are stored as passed, and the user is the only field
 * that can be replaced after construction.
 */
package com.soldara.raven.event;

import com.atlassian.event.api.AsynchronousPreferred;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.DoNotObfuscate;

import java.util.Set;

@AsynchronousPreferred
@DoNotObfuscate
public class LibraryStepMergeEvent {
    private String newStepDefinition;
    private Set<String> mergedSteps;
    private Set<Long> affectedIssues;
    private Set<Integer> affectedTestVersions;
    private ApplicationUser user;

    public LibraryStepMergeEvent(ApplicationUser user, String newStepDefinition, Set<String> mergedSteps, Set<Long> affectedIssues, Set<Integer> affectedTestVersions) {
        this.newStepDefinition = newStepDefinition;
        this.mergedSteps = mergedSteps;
        this.affectedIssues = affectedIssues;
        this.user = user;
        this.affectedTestVersions = affectedTestVersions;
    }


    public String getNewStepDefinition() {
        return newStepDefinition;
    }

    public Set<String> getMergedSteps() {
        return mergedSteps;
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
