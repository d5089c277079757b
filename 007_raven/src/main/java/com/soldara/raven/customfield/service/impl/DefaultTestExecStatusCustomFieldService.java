/*
 * Builds the status value of a Test Execution issue from its non-archived test runs. Each run
 * becomes a pair of its test issue id and its status, and the pairs are wrapped with the
 * execution's id. An execution with no such runs gets the empty value instead, and nothing is
 * stored here.
 */
package com.soldara.raven.customfield.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.util.Assertions;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.customfield.bean.TestExecStatusCustomFieldValue;
import com.soldara.raven.customfield.bean.TestRunResultBean;
import com.soldara.raven.customfield.service.TestExecStatusCustomFieldService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.TestRunManager;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTestExecStatusCustomFieldService implements TestExecStatusCustomFieldService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTestExecStatusCustomFieldService.class);

    private TestRunManager testRunManager;

    public DefaultTestExecStatusCustomFieldService(TestRunManager testRunManager) {
        this.testRunManager = testRunManager;
    }

    @Override
    public TestExecStatusCustomFieldValue calculateTestExecStatus(Issue testExecIssue) {
        Assertions.notNull("testExecIssue", testExecIssue);

        // Archived runs are left out at the source, so an execution whose runs are all archived is
        // treated like one with no runs and yields the empty value.
        final List<TestRun> testRuns = testRunManager.getTestRunsForExecution(testExecIssue, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
        if (!testRuns.isEmpty()) {
            // One result bean per run, in the order the manager returned the runs; a test run
            // twice in the execution gives two entries.
            final List<TestRunResultBean> statusList = testRuns.stream()
                    .map(tr -> new TestRunResultBean(tr.getTestIssueId(), tr.getStatus()))
                    .collect(Collectors.toList());

            return new TestExecStatusCustomFieldValue(testExecIssue.getId(), statusList);
        } else {
            return TestExecStatusCustomFieldValue.empty(testExecIssue.getId());
        }

    }

}
