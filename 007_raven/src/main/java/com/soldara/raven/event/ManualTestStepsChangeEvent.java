/*
 * Lists the issues whose manual test steps changed. Both constructors build a new ArrayList, so a
 * single issue or the caller's list becomes a mutable list owned by the event.
 */
package com.soldara.raven.event;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class ManualTestStepsChangeEvent extends AbstractEvent {

    private final List<Issue> issues;

    public ManualTestStepsChangeEvent(Issue issue) {
        this.issues = Lists.newArrayList(issue);
    }

    public ManualTestStepsChangeEvent(List<Issue> issueList) {
        this.issues = new ArrayList<>(issueList);
    }

    public List<Issue> getIssues() {
        return issues;
    }

}
