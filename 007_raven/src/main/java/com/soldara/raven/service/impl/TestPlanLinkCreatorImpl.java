/*
 * Links test issues to a test plan after checking them through the validator helper against the
 * plan's test limit, and looks up the resulting links. createTestPlanLinks filters the tests,
 * checks them, fetches their links and records those links in the change history. A failed check
 * throws LinkCreationException with a message that includes the helper's test limit.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.exception.LinkCreationException;
import com.soldara.raven.history.RavenChangeHistoryService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.TestPlanLinkCreator;
import com.soldara.raven.service.TestPlanTestValidatorHelper;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class TestPlanLinkCreatorImpl implements TestPlanLinkCreator {

    private final RavenIssueLinkService issueLinkService;
    private final RavenChangeHistoryService changeHistoryService;
    private final I18nHelper i18nHelper;
    private final TestPlanTestValidatorHelper testValidatorHelper;


    public TestPlanLinkCreatorImpl(RavenIssueLinkService issueLinkService,
        RavenChangeHistoryService changeHistoryService, I18nHelper i18nHelper,
        TestPlanTestValidatorHelper testValidatorHelper) {
        this.issueLinkService = issueLinkService;
        this.changeHistoryService = changeHistoryService;
        this.i18nHelper = i18nHelper;
        this.testValidatorHelper = testValidatorHelper;
    }


    /**
     * Both the check and the link lookup use the filtered list, not the tests passed in.
     */
    @Override
    public List<RavenIssueLink> createTestPlanLinks(final Issue testPlanIssue,
        final List<Issue> testIssues) throws LinkCreationException {
        final List<Issue> filteredIssues = testValidatorHelper
            .filterUnlinkedTests(testIssues, testPlanIssue);

        final boolean valid = testValidatorHelper
            .canLinkTests(testPlanIssue, filteredIssues);
        if (valid) {
            return createLinksAndRecordHistory(testPlanIssue, filteredIssues);
        } else {
            throw new LinkCreationException(i18nHelper
                .getText("test-plan-max-number-tests-per-testplan-exceed",
                    testValidatorHelper.getTestLimit()));
        }
    }

    /**
     * Checks the whole test list once per test and throws on the first failed check. Otherwise it
     * returns the links for all given tests without recording history.
     */
    @Override
    public List<RavenIssueLink> addTestsToPlan(Issue testPlan, List<Issue> tests)
        throws LinkCreationException {
        for (Issue test : tests) {
            final boolean valid = testValidatorHelper
                .canLinkTests(testPlan, tests);
            if (!valid) {
                throw new LinkCreationException(i18nHelper
                    .getText("test-plan-max-number-tests-per-testplan-exceed",
                        testValidatorHelper.getTestLimit()));
            }
        }
        return issueLinkService
            .findLinksTo(testPlan, tests);
    }

    /**
     * A plain lookup, with no limit check and no history.
     */
    @Override
    public List<RavenIssueLink> getTestPlanLinks(Issue testPlanIssue, List<Issue> filteredIssues) {
        return issueLinkService.findLinksTo(testPlanIssue, filteredIssues);
    }

    /**
     * History is recorded only when links were found, tagged with the TEST issue type. An empty
     * list is returned unchanged.
     */
    private List<RavenIssueLink> createLinksAndRecordHistory(Issue testPlanIssue,
        List<Issue> filteredIssues) {
        final List<RavenIssueLink> testPlanLinks = issueLinkService
            .findLinksTo(testPlanIssue, filteredIssues);
        if (CollectionUtils.isNotEmpty(testPlanLinks)) {
            changeHistoryService.recordLinksAdded(testPlanLinks, testPlanIssue, RavenIssueType.TEST);
        }
        return testPlanLinks;
    }



}
