package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.LinkCreationException;
import com.soldara.raven.model.RavenIssueLink;
import java.util.List;

/**
 * Links tests to test plans.
 */
@RavenComponent
public interface TestPlanLinkCreator {
    /**
     * Throws LinkCreationException instead of returning a partial list.
     */
    List<RavenIssueLink> createTestPlanLinks(Issue testPlanIssue, List<Issue> testIssues) throws LinkCreationException;

    /**
     * Also throws LinkCreationException; returns the links made.
     */
    List<RavenIssueLink> addTestsToPlan(Issue testPlan, List<Issue> tests) throws LinkCreationException;

    /**
     * Reads the existing links between the plan and the given issues; throws nothing checked.
     */
    List<RavenIssueLink> getTestPlanLinks(Issue testPlanIssue, List<Issue> filteredIssues);
}
