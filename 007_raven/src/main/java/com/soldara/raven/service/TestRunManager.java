package com.soldara.raven.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.ExampleResultsByTable;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.beans.customfields.TestRunProgressBean;
import com.soldara.raven.beans.execution.ExampleBean;
import com.soldara.raven.beans.testruninitalisation.TestRunValidationResults;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.issue.view.testexec.beans.IssueKeyTestVersion;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunEntry;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestRunContext;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.util.OperationResult;
import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Test runs: creation, lookup, update and removal.
 */
@RavenComponent
public interface TestRunManager {
    TestRunValidationResults validateTestRun(TestRun testRun);

    void importTestRunResults(TestRun testRun);

    /**
     * Returns the run paired with a Boolean, like the other create methods here.
     */
    Pair<TestRun, Boolean> createTestRun(Issue testExecIssue, Issue testIssue, ApplicationUser currentUser);

    /**
     * Keys are test issue ids, values their versions; one run per entry.
     */
    List<Pair<TestRun, Boolean>> createTestRunsFromMap(Issue testExec, Map<Long, String> testIssueVersionMap);

    List<Pair<TestRun, Boolean>> createTestRunsQuietly(Issue testExec, Collection<Issue> testIssues, ApplicationUser currentUser);

    List<Pair<TestRun, Boolean>> createTestRuns(Issue testExec, Collection<Issue> testIssues, ApplicationUser currentUser);

    /**
     * One run per test key and version pair.
     */
    List<Pair<TestRun, Boolean>> createTestRunsForVersions(Issue testExec, List<IssueKeyTestVersion> testIssueVersions, ApplicationUser currentUser);

    Pair<TestRun, Boolean> createTestRunForVersion(Issue testExec, Issue testIssue, Integer version, ApplicationUser currentUser);

    List<Pair<TestRun, Boolean>> addTestRunsToExecution(Issue testExec, List<Issue> testIssues, ApplicationUser currentUser);

    List<Pair<TestRun, Boolean>> createTestRunsFromBeans(long testExecId, Set<TestRunBean> beans);

    void reRankTestRuns(long testExecId);

    /**
     * Assigns ranks following the order of the given list.
     */
    void rerankTestRunsInExecution(List<TestRun> testRunsOrdered, long testExecId);

    void processCucumberMemento(TestRun testRun);

    void updateTestIssueId(TestRun testRun);

    /**
     * Note the argument order: the new status comes first, the old status second.
     */
    void updateTestRunStatuses(TestRunStatus updatedStatus, TestRunStatus oldStatus);

    /**
     * New status first, old status second, as in updateTestRunStatuses.
     */
    void updateTestStepStatuses(TestStepStatus updatedStatus, TestStepStatus oldStatus);

    void publishStatusUpdate(TestRunStatus testStatus);

    void updateExampleResults(Issue testIssue, String cucumberSteps, TestRun testRun, TestRunResult details, List<ExampleBean> exampleBeans);

    /**
     * Creates the run's example results (header and rows, to do) from the scenario outline's examples.
     */
    void createExampleResults(String cucumberSteps, TestRun testRun);

    boolean hasExampleResults(TestRun testRun);

    /**
     * Whether any test run is assigned to a user.
     */
    boolean hasAssigneeRestrictedRuns();

    boolean hasTestRunResults(TestRun testRun);

    /**
     * The Optional form is findTestRunOptional.
     */
    TestRun findTestRun(Issue testExecution, Issue test);

    Optional<TestRun> findTestRunOptional(Issue testExecution, Issue test);

    Optional<TestRun> findTestRunById(long testExecutionId, long testIssueId);

    TestRun getTestRunById(int id);

    /**
     * Optional form of getTestRunById.
     */
    Optional<TestRun> findTestRunOptionalById(int id);

    TestRunResult getTestRunResultById(int id);

    TestExampleResult getExampleResultById(int id);

    List<Pair<String, File>> getAttachmentFiles(TestRun item, Long stepResultId);

    /**
     * Pairs each File with its Attachment; getAttachmentFiles pairs it with a String.
     */
    List<Pair<Attachment, File>> getAllAttachmentFiles(TestRun item, Long stepResultId);

    TestRunValidationResults getValidationResults(TestRun testRun);

    void setTestRunRank(TestRun testRun, int rank);

    List<TestRun> getTestRunsByRank(Issue execution, int rank);

    /**
     * Takes the execution issue id, where getTestRunsByRank takes the Issue.
     */
    int countTestRunsByRank(long execution, int rank);

    boolean isManualTestRun(TestRun item);

    boolean isCucumberTestRun(TestRun item);

    TestType getTestKind(TestRun item);

    int requireTestVersionId(TestRun testRun);

    String getTestVersionName(TestRun testRun);

    int getTestVersionId(TestRun testRun);

    boolean isTimeTrackingStarted(TestRun run);

    Pair<List<TestRun>, Boolean> searchTestRunsByFilter(Issue testExecution, Pair<String, String> request);

    List<TestRun> getTestRunsForExecution(Issue testExecution, ArchiveFilterMode archiveFilter);

    List<TestRun> getActiveTestRunsForExecution(Issue testExecution);

    List<TestRun> getAllTestRunsForExecution(Issue testExecution);

    List<Issue> getTests(Issue testExecution);

    List<TestRun> getTestRunsForExecutionId(long testExecutionId, ArchiveFilterMode archiveFilter);

    /**
     * Paged by limit and offset, both boxed; can throw LinkException.
     */
    List<TestRun> getTestRunsForExecutions(List<Issue> testExecutions, Integer limit, Integer offset, boolean guaranteeOffset) throws LinkException;

    /**
     * Single-execution form of the paged read; can throw LinkException.
     */
    List<TestRun> getTestRunsForExecutionPage(Issue testExecution, Integer limit, Integer offset, boolean guaranteeOffset) throws LinkException;

    List<TestRunAdapter> getTestRunAdaptersForExecution(Issue testExecution, ArchiveFilterMode archiveFilter);

    List<TestRunAdapter> getAllTestRunsWithIssues(Issue execution);

    List<TestRun> getTestRunsForTest(Issue test);

    /**
     * Runs of the test within the test executions with the given issue ids.
     */
    List<TestRun> getTestRunsForTest(Issue test, Set<Long> executionIds);

    List<TestRun> getActiveTestRunsForTest(Issue test);

    List<TestRun> getTestRunsForTestId(Long testId);

    /**
     * draft is a boxed Boolean, so three values are possible at the type level.
     */
    List<TestRun> getTestRunsForUser(ApplicationUser user, Boolean draft);

    List<TestRun> getTestRunsForIssues(Collection<Issue> issues, ArchiveFilterMode archiveFilter);

    List<TestRun> getTestRunsForTestIds(List<Long> testIds, ArchiveFilterMode archiveFilter);

    List<TestRun> getTestRunsByIds(Set<Long> testRunIds);

    List<TestRunAdapter> getTestRunsActiveOn(Issue test, DateTime dateTime);

    List<TestRunAdapter> getAllTestRunAdaptersForTest(Issue test, ArchiveFilterMode archiveFilter);

    List<TestRunAdapter> getUnarchivedTestRunsAt(Issue test, DateTime dateTime);

    List<TestRunAdapter> getTestRunAdaptersForIssues(Collection<Issue> issues, ArchiveFilterMode archiveFilter);

    List<TestRun> getAllTestRuns();

    List<TestRun> getTestRunsByStatus(TestRunStatus status);

    TestRunProgressBean getProgress(TestRun testRun);

    List<TestExampleResult> getExampleResults(TestRun testRun);

    ExampleResultsByTable getExampleResultsByTable(TestRun testRun);

    List<TestExampleResult> getExampleResultsForResult(TestRunResult testRunResult);

    List<TestRunResult> getRunResults(TestRun testRun);

    void saveTestRun(TestRun testRun);

    void updateTestRun(TestRun testRun, boolean isMultipleUpdate);

    /**
     * Reports only success or failure; changeTestRunStatusWithErrors also collects the reasons.
     */
    boolean changeTestRunStatus(TestRun run, TestRunStatus status);

    boolean changeTestRunStatusWithErrors(TestRun testRun, TestRunStatus status, ErrorCollection errors);

    /**
     * Returns the resulting status inside an OperationResult.
     */
    OperationResult<TestRunStatus> changeTestRunStatusLocked(TestRun run, TestRunStatus targetStatus);

    /**
     * Changes every run in the list; errors collects the failures.
     */
    boolean changeStatusForRuns(List<TestRun> runs, TestRunStatus targetStatus, ErrorCollection errors);

    void assignTestRun(TestRun testRun, ApplicationUser assignee, boolean sendEmail);

    void setAssignee(TestRun testRun, String assignedTo, boolean notify);

    ApplicationUser getAssignee2(TestRun testRun);

    ApplicationUser getAssigneeUser(TestRun testRun, Issue testExecution);

    ApplicationUser getUser(TestRun testRun);

    void setComment(TestRun testRun, String comment);

    /**
     * Returns the model package's OperationResult, not the util one used elsewhere here.
     */
    com.soldara.raven.model.OperationResult<TestExampleResult> updateExampleResultStatus(int testExampleResultId, String status);

    OperationResult<TestRunStatus> changeIterationStatus(TestRun testRun, TestRunIteration iteration, TestRunStatus status);

    /**
     * Adds control over notification and forced recalculation to changeIterationStatus.
     */
    OperationResult<TestRunStatus> changeIterationStatusNotified(TestRun testRun, TestRunIteration iteration, TestRunStatus status, boolean isNotified, boolean forceRecalculation);

    OperationResult<TestRunStatus> changeIterationStatusWithSync(TestRun testRun, TestRunIteration iteration, TestRunStatus status, boolean isNotified, boolean forceRecalculation);

    void recalculateIterationStatus(TestRun testRun, ErrorCollection errors, TestRunIteration iteration);

    OperationResult<TestRunStatus> recalculateTestRunStatus(TestRun run, ErrorCollection errors);

    /**
     * Applies newStatus where recalculateTestRunStatus derives the status.
     */
    OperationResult<TestRunStatus> applyTestRunStatus(TestRun run, ErrorCollection errors, TestRunStatus newStatus, boolean forceRecalculation);

    /**
     * Takes the raw int status id instead of a TestRunStatus.
     */
    void updateTestRunStatusId(TestRun testRun, int newStatus);

    void deleteTestRun(Issue testExecutionIssue, Issue testIssue);

    void deleteTestRuns(List<TestRun> testRuns);

    void deleteTestRunsSilently(List<TestRun> testRuns);

    void deleteTestRunsAndReindex(List<TestRun> testRuns);

    /**
     * The flag decides whether the runs' results are deleted too.
     */
    void deleteTestRunsOfIssue(Issue exeIssue, boolean deleteTestRunResults);

    void deleteTestRunsForIssue(Issue exeIssue);

    void deleteTestRunAttachments(TestRun testRun);

    void deleteStepResultAttachments(TestRun testRun);

    void deleteAllTestRunsForIssue(Issue testIssue);

    void startTestRun(TestRun testRun, Date startDate);

    boolean isTestTypeChanged(TestRun testRun, TestVersion version);

    boolean hasMementoChanged(TestRun testRun, Issue test);

    TestRunValidationResults resetTestRunToDefault(TestRun testRun);

    TestRunValidationResults resetTestRunKeepingResults(TestRun testRun);

    TestRunValidationResults mergeTestRun(TestRun testRun);

    /**
     * The three-argument overload also decides whether the status event is published.
     */
    TestRunValidationResults resetTestRun(TestRun testRun, boolean sendCFMessageNotification);

    TestRun createTestRunFromBean(long testExecId, long testId, TestRunBean bean);

    TestRun updateTestRunFromBean(TestRun testRun, TestRunBean bean, boolean updateCFs);

    int countAllTestRuns();

    List<TestRun> getTestRunsByDateRange(Issue testIssue, TestRunStatus status, Date startDate, Date endDate);

    int countTestStepResults();

    int countStepResultsToFix();

    /**
     * Counterpart of hasInvalidTestRuns.
     */
    int deleteInvalidTestRuns();

    /**
     * Counterpart of hasDuplicateTestRuns.
     */
    int fixDuplicateTestRuns();

    boolean hasStepResultIntegrityIssues();

    boolean hasOrphanStepResults();

    boolean hasInvalidTestRuns();

    boolean hasInvalidArchivedTestRuns();

    /**
     * Counterpart of hasInvalidArchivedTestRuns.
     */
    void fixArchivedTestRuns();

    boolean hasArchivedIntegrityIssues();

    List<Long> getTestRunIdsForExecution(long testExecutionIssueId);

    /**
     * The set holds several run ids despite the singular name.
     */
    List<TestRun> getTestRunsForIssueIds(Issue testExecution, Set<Long> testRunId);

    boolean canViewTestRun(TestRun testRun);

    boolean hasDuplicateTestRuns();

    boolean isRestricted(Issue testExecutionIssue, Issue testIssue, TestRun testRun);

    boolean isTestRunRestricted(TestRun testRun);

    OperationResult<TestStepResult> updateStepResultStatus(int stepResultId, String status);

    OperationResult<TestStepResult> updateStepResultComment(int stepResultId, String comment);

    TestStepResult updateStepResult(int stepResultId, String status, String comment, List<String> actualResultAttachments, String actualResult);

    OperationResult<TestStepResult> updateStepResultWithStatus(int stepResultId, String status, String comment, List<String> actualResultAttachments);

    /**
     * Also returns the model package's OperationResult, unlike updateStepResultWithStatus.
     */
    com.soldara.raven.model.OperationResult<TestStepResult> updateStepResultWithLegacyResult(int stepResultId, String status, String comment, List<String> actualResultAttachments);

    Optional<Issue> getTestExecIssueOptional(TestRun run);

    Optional<Issue> getTestIssueOptional(TestRun run);

    Optional<Project> getProjectOptional(TestRun run);

    List<TestStepStatus> getAllStepStatuses();

    ErrorCollection validateViewAccess(TestRun testRun);

    List<TestRun> getTestRunsByIdCollection(Collection<Long> testRunIds);

    Long getElapsedTime(TestRun testRun);

    /**
     * Optional form of the elapsed time from time tracking.
     */
    Optional<Long> getTimeTrackingElapsed(TestRun testRun);

    Long calculateElapsedTime(TestRun testRun);

    /**
     * The unit of time is not stated here; formatTimeSpan takes milliseconds.
     */
    String formatDuration(long time);

    String getTestTypeName(TestRun run, TestRunContext context);

    String formatTimeSpan(long milliseconds);

    /**
     * Whether the logged-in user may change the run: the errors of viewing it, else of executing it.
     */
    ErrorCollection checkEditPermissions(TestRun testRun);

    /**
     * Whether the logged-in user may execute the run: execute permission on its test execution and test, and
     * being its assignee when execution is restricted to the assignee.
     */
    ErrorCollection validateExecutable(TestRun testRun);

    /**
     * False when execution is restricted to the assignee and the logged-in user is not the run's assignee.
     */
    boolean isAllowedToExecute(TestRun testRun);

    boolean hasTestStepResults(TestRun testRun);

    /**
     * The test version the run was made from.
     */
    TestVersion getTestVersion(TestRun testRun);

    /**
     * Sets the actual result of the step result (trimmed); nothing changes when the text is the same.
     */
    void setActualResult(int stepResultId, String actualResult);

    /**
     * Points the run at another version of its test and saves it.
     */
    void changeTestVersion(TestRun testRun, int testVersionId);

    /**
     * Each run of the test execution, archived ones included, with its test issue and the test execution.
     */
    List<TestRunEntry> getTestRunEntries(Issue testExecution);

    /**
     * Adds runs of the tests to the test execution, each assigned to the user whose key the map gives for its
     * test (none for a null key).
     */
    List<Pair<TestRun, Boolean>> addTestRunsWithAssignees(Issue testExec, Map<Issue, String> assigneeKeysByTest);

    /**
     * The active runs of the test execution in the order the logged-in user sees them: by the column the user
     * sorts the execution's runs on (rank or status), else by rank; ties by run id.
     */
    List<TestRun> getTestRunsForRanking(Issue testExecution);

    /**
     * Resets the run (see {@link #resetTestRun(TestRun, boolean)}); the status update event is published only when
     * asked, for callers that publish one event for many runs.
     */
    TestRunValidationResults resetTestRun(TestRun testRun, boolean sendCFMessageNotification, boolean publishStatusEvent);

    /**
     * Drops the run's results and builds them again from its test and the run's dataset: the memento with its
     * iterations and step results and, when asked, the example rows of a scenario outline, all to do.
     */
    void resetTestRunResults(TestRun testRun, boolean createExampleResults);

    /**
     * Adds the issue as a defect of the run (link and activity included); the defects stored, none when it was
     * already there.
     */
    List<TestRunDefect> addDefect(TestRun testRun, Issue defect);

    /**
     * Adds the issue of the linked application as a defect of the run (link and activity included); the defects
     * stored, none when it was already there.
     */
    List<TestRunDefect> addRemoteDefect(TestRun testRun, ApplicationLink applicationLink, RemoteIssueLinkBean2 remoteIssue);
}
