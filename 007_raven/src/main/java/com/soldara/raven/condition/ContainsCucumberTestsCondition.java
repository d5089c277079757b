/*
 * Decides whether an issue-scoped web fragment is shown for Cucumber export. shouldDisplay uses
 * the issue type service to resolve the issue's Jira type to a Raven issue type definition. A Test
 * issue is shown only when the value provider reports its test kind as Cucumber, and any other
 * Raven type is shown. A null issue, or a type with no Raven definition, hides the fragment.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Iterables;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestType;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;

/**
 *
 * Condition for the Cucumber export: a {@link RavenIssueType#TEST} issue is
 * only shown if it is a Cucumber test, any other issue type with a known
 * issue type definition is always shown.
 *
 */

public class ContainsCucumberTestsCondition extends AbstractIssueCondition {

    private final RavenIssueLinkManager issueLinkManager;
    private final RavenCustomFieldValueProvider valueProvider;
    private final TestRunManager testRunManager;
    private final RavenIssueTypeService issueTypeService;

    public ContainsCucumberTestsCondition(RavenIssueLinkManager issueLinkManager,
            RavenCustomFieldValueProvider valueProvider,
            TestRunManager testRunManager,
            RavenIssueTypeService issueTypeService) {
        this.issueLinkManager = issueLinkManager;
        this.valueProvider = valueProvider;
        this.testRunManager = testRunManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, final Issue issue, JiraHelper contextHelper) {
        if (issue == null) {
            return false;
        }

        // A null result means the Jira issue type has no Raven definition, so the fragment is
        // hidden.
        RavenIssueType issueType = issueTypeService.getIssueTypeDef(issue.getIssueType());
        if (issueType == null) {
            return false;
        }

        // The initial false is overwritten on both switch paths; a new RavenIssueType constant
        // falls into default and is shown unless it is given its own case.
        boolean shouldDisplay = false;
        switch (issueType) {
            case TEST:
                shouldDisplay = isCucumberTest(issue);
                break;
            default:
                shouldDisplay = true;
        }
        return shouldDisplay;
    }

    /**
     * Compares enum constants by identity, so a test whose kind the provider reports as null or as
     * any other kind counts as not Cucumber.
     */
    final boolean isCucumberTest(Issue issue) {
        return valueProvider.getTestKind(issue) == TestType.CUCUMBER;
    }

    // True if the test set has no linked Cucumber tests
    private boolean isTestSetEmpty(Issue issue) {
        Iterable<Issue> linkedTests = issueLinkManager.getOutwardIssueLinks(issue, RavenIssueLinkType.TESTSET_TEST);
        return Iterables.isEmpty(Iterables.filter(linkedTests, t -> valueProvider.getTestKind(t) == TestType.CUCUMBER));
    }

    // True if the test execution has no runs of Cucumber tests
    private boolean isTestExecutionEmpty(Issue issue) {
        return Iterables.isEmpty(Iterables.filter(testRunManager.getAllTestRunsWithIssues(issue), t -> valueProvider.getTestKind(t.getIssue()) == TestType.CUCUMBER));
    }

}
