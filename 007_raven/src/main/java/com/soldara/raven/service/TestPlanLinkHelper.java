package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.RavenIssueLink;
import java.util.List;

/**
 * Helpers for test plan links.
 */
@RavenComponent
public interface TestPlanLinkHelper {
    /**
     * Text produced while linking is added to the messages list the caller passes.
     */
    List<RavenIssueLink> linkTests(Issue testPlan, List<Issue> issuesToLink, List<String> messages);
}
