package com.soldara.raven.event;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Published when the tests covering some requirements change; carries the requirement ids.
 */
@DoNotObfuscate
public class RequirementTestsChangeEvent extends AbstractEvent {

    private final Set<Long> requirementIds;

    /**
     * The set is kept as given, not copied, so later changes to it show in getIssues.
     */
    public RequirementTestsChangeEvent(Set<Long> requirementIds) {
        this.requirementIds = requirementIds;
    }

    /**
     * The requirements that still exist, read when called.
     */
    public List<Issue> getIssues() {
        // Each call queries the issue manager again, so the result reflects the issues at call
        // time.
        return new ArrayList<>(ComponentAccessor.getIssueManager().getIssueObjects(requirementIds));
    }
}
