package com.soldara.raven.dao;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.dao.bean.DefectIdMatcher;
import com.soldara.raven.dao.bean.DefectRecordBean;
import com.soldara.raven.dao.bean.TestRunStatusRecord;
import com.soldara.raven.dao.bean.TestRunStepAttachmentBean;
import com.soldara.raven.dao.query.TestRunQuery;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Reads test runs in bulk with plain SQL: ids for JQL functions, integrity checks, defect and
 * attachment records.
 */
@RavenComponent
public interface TestRunDAO {

    /**
     * Whether the database limits the length of id lists, so callers query in pages.
     */
    boolean needsPartitioning();

    /**
     * The ids of the selected column of the runs the query matches.
     */
    Set<Long> findIds(TestRunQuery query);

    /**
     * Same as findIds. The query's selected column decides what the ids are, whatever this name
     * says.
     */
    default Set<Long> findTestExecutionIds(TestRunQuery query) {
        return findIds(query);
    }

    /**
     * The tests of the runs of the executions that match every given filter (null or empty filters
     * match all). The assignee "__NULL__" matches unassigned runs; the date operators are one of
     * =, <, >, <=, >= (also =< and =>), the empty one meaning the same day.
     */
    Set<Long> findTestIdsByTestExecutions(Collection<Long> testExecIds, List<Long> statusIds, String assigneeKey,
            boolean withDefects, String executedByKey, Boolean withComments, Boolean withEvidences, Date startDate,
            String startOperator, Date finishDate, String finishOperator);

    /**
     * The executions with runs finished at or after the date.
     */
    Set<Long> findTestExecutionIdsCompletedSince(Date date);

    /**
     * As findTestExecutionIdsCompletedSince, among the allowed executions (all when empty).
     */
    Set<Long> findTestExecutionsWithCompletedTestRunsSince(Date date, Set<Long> allowedTestExecutionIds);

    /**
     * The executions with runs assigned to the user, in the status when it is not null.
     */
    Set<Long> findTestExecutionIdsAssignedToUser(ApplicationUser user, TestRunStatus status);

    /**
     * The user's runs in any of the given statuses.
     */
    List<TestRun> findByUserAndStatuses(ApplicationUser user, List<TestRunStatus> statuses);

    /**
     * The test and execution issue ids of the runs.
     */
    Set<Long> getIssueIds(Set<Long> testRunIds);

    /**
     * The runs whose issue in the column (TEST_ISSUE_ID or TEST_EXEC_ISSUE) is one of the ids.
     */
    Set<TestRunBean> findByIssueIds(Collection<Long> issueIds, String column, ArchiveFilterMode archiveFilter);

    /**
     * The runs of the tests that were archived at the time, by their archive activity.
     */
    Set<Integer> findArchivedTestRunIds(List<Issue> tests, DateTime dateTime);

    /**
     * (execution id, test id) of the runs whose test issue does not exist.
     */
    List<Pair<Long, Long>> findRunsWithInvalidTests();

    /**
     * (execution id, test id) of the runs whose execution issue does not exist.
     */
    List<Pair<Long, Long>> findRunsWithInvalidExecutions();

    /**
     * (execution id, test id) of the tests with more than one run in the same execution.
     */
    List<Pair<Long, Long>> findDuplicates();

    /**
     * The number of iterations of the runs in each status.
     */
    List<TestRunStatusRecord> findStatusRecords(Set<Long> testRunIds);

    /**
     * The attachments of one step result.
     */
    List<TestRunStepAttachmentBean> findStepResultAttachments(long stepResultId);

    /**
     * For the defect issues, the tests and executions whose runs hold them (keys: the issue ids as text).
     */
    DefectIdMatcher getDefectMatcher(Set<Long> defectIssueIds);

    /**
     * The rows of the defect issue in runs and step results.
     */
    List<DefectRecordBean> findDefectRecords(long defectIssueId);

    /**
     * The defect rows of the step results of a test run.
     */
    List<DefectRecordBean> findStepResultDefectRecords(int testRunId);
}
