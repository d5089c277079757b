package com.soldara.raven.beans.factory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.beans.StatusBean;
import com.soldara.raven.beans.TestRunAffectingStatusBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Optional;

public class TestRunAffectingStatusBeanFactoryImpl implements TestRunAffectingStatusBeanFactory {

    private final TestRunManager testRunManager;
    private final TestStatusManager statusManager;
    private final IssueManager issueManager;

    public TestRunAffectingStatusBeanFactoryImpl(TestRunManager testRunManager, TestStatusManager statusManager,
                                                 IssueManager issueManager) {
        this.testRunManager = testRunManager;
        this.statusManager = statusManager;
        this.issueManager = issueManager;
    }

    @Override
    public Optional<TestRunAffectingStatusBean> createTestRunAffectingStatusBean(Integer testRunId, String environment,
                                                                                 String requirementKey) {
        // A null id skips the lookup and gives empty.
        TestRun testRun = testRunId == null ? null : testRunManager.getTestRunById(testRunId);
        if (testRun == null) {
            return Optional.empty();
        }
        Issue test = issueManager.getIssueObject(testRun.getTestIssueId());
        Issue testExec = issueManager.getIssueObject(testRun.getTestExecIssue());
        // Both the test and its execution must still exist; if either is missing, the result is
        // empty.
        if (test == null || testExec == null) {
            return Optional.empty();
        }
        // The execution status comes from the run's status value, mapped through the status
        // manager. The environment is passed through unchecked.
        return Optional.of(TestRunAffectingStatusBean.builder()
                .withTestKey(test.getKey())
                .withTestExecKey(testExec.getKey())
                .withTestExecSummary(testExec.getSummary())
                .withEnvironment(environment)
                .withTestExecStatus(new StatusBean(statusManager.getTestRunStatus(testRun.getStatus())))
                .build());
    }
}
