/*
 * Web condition that shows an item when the current issue involves at least one non-manual test.
 * shouldDisplay maps the issue's type to a Raven issue type, then decides per type. A Test is
 * checked directly, a Test Set through its outward Test Set to Test links, and a Test Execution
 * through its test runs. In each case a test counts as automated when the value provider says it
 * is not manual.
 */
package com.soldara.raven.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;

/**
 * This Condition checks if the issue contains any automated Tests or Tests Info
 */
public class ContainsAutomatedTestsCondition extends AbstractIssueCondition {

    private final RavenIssueLinkManager issueLinkManager;
    private final RavenCustomFieldValueProvider valueProvider;
    private final TestRunManager testRunManager;
    private final RavenIssueTypeService issueTypeService;

    public ContainsAutomatedTestsCondition(IssueManager manager,
                                           RavenIssueLinkManager issueLinkManager,
                                           RavenCustomFieldValueProvider valueProvider, TestRunManager testRunManager, RavenIssueTypeService issueTypeService) {
        this.issueLinkManager = issueLinkManager;
        this.valueProvider = valueProvider;
        this.testRunManager = testRunManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public boolean shouldDisplay(final com.atlassian.jira.user.ApplicationUser user, final Issue issue, final JiraHelper helper) {

        if(issue == null)
            return false;


        // Issue types that do not map to a Raven type give null and hide the item, as does a null
        // issue.
        RavenIssueType issueTypeDef = issueTypeService.getIssueTypeDef(issue.getIssueType());
        if(issueTypeDef == null) {
            return false;
        }
        boolean hasAutomatedTests = false;

        // Only TEST, TESTSET and TESTEXECUTION can give true; any other Raven type keeps the
        // initial false.
        switch(issueTypeDef)
        {
            case TEST:
                hasAutomatedTests = !valueProvider.isManualTest(issue);
                break;
            case TESTSET:
                hasAutomatedTests = hasTestSetAutomatedTests(issue);
                break;
            case TESTEXECUTION:
                hasAutomatedTests = hasTestExecutionAutomatedTests(issue);
                break;
            default:
        }
        return hasAutomatedTests;
    }

    /**
     * Given a TestSet, this method goes through all the linked Tests
     * and retrieves if any of them is automated.
     */
    private boolean hasTestSetAutomatedTests(final Issue testSet) {
        // Iterables.any stops at the first automated test and returns false for an empty iterable,
        // so a Test Set with no linked tests hides the item.
        return Iterables.any(issueLinkManager.getOutwardIssueLinks(testSet, RavenIssueLinkType.TESTSET_TEST), new Predicate<Issue>() {
            @Override
            public boolean apply(Issue test) {
                return !valueProvider.isManualTest(test);
            }
        });
    }

    /**
     * Given a TestExecution, this method goes through all the Test Runs
     * and retrieves if the Test of any of them is automated.
     */
    private boolean hasTestExecutionAutomatedTests(final Issue testExecution) {
        // Uses the test issue attached to each run; an execution with no runs gives false. Several
        // runs of the same test are each checked, which does not change the result.
        return Iterables.any(this.testRunManager.getAllTestRunsWithIssues(testExecution), new Predicate<TestRunAdapter>() {
            @Override
            public boolean apply(final TestRunAdapter testRun) {
                return !valueProvider.isManualTest(testRun.getTestIssue());
            }
        });
    }
}
