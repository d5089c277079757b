/*
 * Turns the tests linked from a test plan into beans that carry each test's id, key and status
 * name within that plan. Both public methods read the plan's outward TESTPLAN_TEST links and load
 * each link's target issue through IssueManager. They then hand it to the shared
 * createTestPlanTestBean together with the plan. getTestPlanTests reads every link, while
 * createTestBeans passes a start offset, a limit derived from the end bound and the archived flag
 * to the link manager.
 */
package com.soldara.raven.rest.api.testplan.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.impl.TestStatusHelper;

import java.util.List;
import java.util.stream.Collectors;

public class TestPlanTestBeanFactoryImpl implements TestPlanTestBeanFactory {

    private final RavenIssueLinkManager issueLinkManager;
    private final TestStatusHelper testStatusHelper;
    private final IssueManager issueManager;

    public TestPlanTestBeanFactoryImpl(RavenIssueLinkManager issueLinkManager,
                                       TestStatusHelper testStatusHelper,
                                       IssueManager issueManager) {
        this.issueLinkManager = issueLinkManager;
        this.testStatusHelper = testStatusHelper;
        this.issueManager = issueManager;
    }

    @Override
    public List<TestPlanTestBean> getTestPlanTests(Issue issue) {
        final List<RavenIssueLink> tests =
                issueLinkManager.getOutwardIssueLinkObjects(issue, RavenIssueLinkType.TESTPLAN_TEST);

        // Beans come out in the order the link manager returns the links, one bean per link.
        return tests.stream()
                .map(link -> createTestPlanTestBean(issueManager.getIssueObject(link.getTargetIssue()), issue))
                .collect(Collectors.toList());
    }


    @Override
    public List<TestPlanTestBean> createTestBeans(Issue testPlan, Integer start, Integer end, boolean archived) throws LinkException {
        // The end bound is exclusive, so the limit is the span between the bounds, clamped at
        // zero. For example, start 10 and end 25 give limit 15, and start 30 with end 25 gives 0.
        // With no start, end itself is the limit, and with no end the limit is null.
        Integer limit = start != null && end != null ? Math.max(0, end - start) : end;
        return issueLinkManager.getOutwardIssueLinkObjects(testPlan, RavenIssueLinkType.TESTPLAN_TEST, start, limit, archived).stream()
                .map(link -> createTestPlanTestBean(issueManager.getIssueObject(link.getTargetIssue()), testPlan))
                .collect(Collectors.toList());
    }

    /**
     * The status name is resolved for this test within this plan, not as a global test status.
     */
    private TestPlanTestBean createTestPlanTestBean(Issue testIssue, Issue testPlan) {
        return new TestPlanTestBean(testIssue.getId(), testIssue.getKey(),
                testStatusHelper.getTestStatus(testPlan, testIssue).getName());
    }


}
