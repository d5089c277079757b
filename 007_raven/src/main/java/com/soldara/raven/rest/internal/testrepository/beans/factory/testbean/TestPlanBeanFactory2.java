package com.soldara.raven.rest.internal.testrepository.beans.factory.testbean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestPlanTestBean;
import com.soldara.raven.service.impl.TestStatusHelper;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.Optional;

/**
 * Builds the beans of the tests of a test plan, each with its status in the plan for the
 * environment (every environment when none is given).
 */
public class TestPlanBeanFactory2 implements BeanFactory {

    private final TestStatusHelper testStatusHelper;
    private final MutableIssue testPlan;
    private final TestEnvironment testEnvironment;
    private final IssueManager issueManager;

    public TestPlanBeanFactory2(TestStatusHelper testStatusHelper, MutableIssue testPlan, TestEnvironment testEnvironment,
                                IssueManager issueManager) {
        this.testStatusHelper = testStatusHelper;
        this.testPlan = testPlan;
        // A null environment becomes every environment, so the status helper never receives null.
        this.testEnvironment = testEnvironment == null ? TestEnvironment.all() : testEnvironment;
        this.issueManager = issueManager;
    }

    @Override
    public Optional<TestBean> createBean(Long testId) {
        // A null id or an id with no issue gives an empty result rather than an exception.
        return Optional.ofNullable(testId)
                .map(issueManager::getIssueObject)
                .map(this::createBean);
    }

    private TestBean createBean(Issue test) {
        // The name and color are read without a null check, so the helper must return a status for
        // every test.
        TestRunStatus status = testStatusHelper.getStatusInTestPlan(testPlan, test, testEnvironment);
        return new TestPlanTestBean(test.getId(), test.getKey(), test.getSummary(), status.getName(), status.getColor());
    }
}
