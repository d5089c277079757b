/*
 * Builds the list of TestPlanTestBean entries for a test plan issue. It reads the plan's outward
 * TESTPLAN_TEST links to unarchived issues, orders them with the sort helper, resolves each link's
 * target through IssueManager, and turns each resolved test into a bean carrying its id, key and
 * its status name within that plan. The four collaborators are injected once through the
 * constructor and are only read afterwards.
 */
package com.soldara.raven.export.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBean;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.TestPlanTestsSortHelper;
import com.soldara.raven.service.impl.TestStatusHelper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanTestBeanFactoryImpl implements TestPlanTestBeanFactory {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanTestBeanFactoryImpl.class);
    private final RavenIssueLinkManager issueLinkManager;
    private final TestStatusHelper testStatusHelper;
    private final IssueManager issueManager;
    private final TestPlanTestsSortHelper testPlanTestsSortHelper;

    public TestPlanTestBeanFactoryImpl(RavenIssueLinkManager issueLinkManager, TestStatusHelper testStatusHelper,
            IssueManager issueManager, TestPlanTestsSortHelper testPlanTestsSortHelper) {
        this.issueLinkManager = issueLinkManager;
        this.testStatusHelper = testStatusHelper;
        this.issueManager = issueManager;
        this.testPlanTestsSortHelper = testPlanTestsSortHelper;
    }

    @Override
    public List<TestPlanTestBean> generateXporterTestPlanTestBeans(Issue testPlanIssue) {
        // A null plan yields an immutable empty list instead of an exception, so callers must not
        // try to add to the result.
        if (testPlanIssue == null) {
            return Collections.emptyList();
        }

        logger.debug("Get TestPlan Tests beans for {}", testPlanIssue);
        // The target issue id from each link is converted to a Long and looked up, and
        // Collectors.toList keeps the stream order, so the beans come out in the order set by
        // getTestPlanTests.
        return getTestPlanTests(testPlanIssue).stream()
                .map(link -> createXporterTestPlanTestBean(issueManager.getIssueObject(Long.valueOf(link.getTargetIssue())), testPlanIssue))
                .collect(Collectors.toList());
    }

    private List<RavenIssueLink> getTestPlanTests(Issue testPlanIssue) {
        List<RavenIssueLink> testPlanTests =
                issueLinkManager.getLinksWithOutwardUnarchivedIssues(testPlanIssue, RavenIssueLinkType.TESTPLAN_TEST).getLinks();
        // Any value sortByKey returns is ignored, so the output order depends on it rearranging
        // testPlanTests itself, using the plan key as its reference.
        testPlanTestsSortHelper.sortByKey(testPlanTests, testPlanIssue.getKey());
        return testPlanTests;
    }

    private TestPlanTestBean createXporterTestPlanTestBean(Issue test, Issue testPlan) {
        // The status is worked out for this test within this particular plan, so the same test can
        // show a different status name under another plan.
        return new TestPlanTestBean(test.getId(), test.getKey(), testStatusHelper.getTestStatus(testPlan, test).getName());
    }
}
