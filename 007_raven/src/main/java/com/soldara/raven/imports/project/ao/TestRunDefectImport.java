/*
 * Restores defects recorded against test runs and test step results during project import.
 * handleEntity requires DEFECT_ISSUE, ID and TEST_RUN_ID and resolves the defect issue and the new
 * test run through the issue key mapper and the TestRunImport mappings. It then decides whether
 * the row applies. persistDefect picks a run-level or step-level store based on
 * TEST_STEP_RESULT_ID and APP_ID and publishes a TestRunDefectChangedEvent. A step-level row whose
 * step result has no TestStepResultImport mapping falls back to the run.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.event.TestRunDefectChangedEvent;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestRunDefect.class)
@RavenComponent
public class TestRunDefectImport extends AbstractEntityImport {

    private static final Logger log = LoggerFactory.getLogger(TestRunDefectImport.class);

    private final IssueManager issueManager;
    private final TestStepResultRepository testStepResultRepository;
    private final TestRunRepository testRunRepository;
    private final EventPublisher eventPublisher;

    public TestRunDefectImport(IssueManager issueManager,
                               TestStepResultRepository testStepResultRepository,
                               TestRunRepository testRunRepository, EventPublisher eventPublisher) {
        super(TestRunDefect.class);
        this.issueManager = issueManager;
        this.testStepResultRepository = testStepResultRepository;
        this.testRunRepository = testRunRepository;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void handleEntity(String tableName, Map<String, Object> values) {

        if (!handlesEntity(tableName)) {
            return;
        }

        // APP_ID and TEST_STEP_RESULT_ID are optional and only steer persistDefect; ID is required
        // but never stored.
        String appId = ClassUtil.safeCast(values.get("APP_ID"), String.class).orElse(null);
        Long defectIssueId = ClassUtil.safeCast(values.get("DEFECT_ISSUE"), Long.class).orElse(null);
        Long id = ClassUtil.safeCast(values.get("ID"), Long.class).orElse(null);
        Long testRunId = ClassUtil.safeCast(values.get("TEST_RUN_ID"), Long.class).orElse(null);
        Long testStepResultId = ClassUtil.safeCast(values.get("TEST_STEP_RESULT_ID"), Long.class)
                .orElse(null);

        if (defectIssueId != null && id != null && testRunId != null) {
            String issueKey = issueKeyMapper.getIssueKeyForId(String.valueOf(defectIssueId));

            Optional<Long> mappedTestRunId = findMappedId(TestRunImport.testRunMapperKey, testRunId);

            // A defect issue absent from the target instance, or a run with no mapping, ends the
            // row without any log.
            MutableIssue defectIssue = issueManager.getIssueObject(issueKey);
            if (defectIssue == null) {
                return;
            }

            if(!mappedTestRunId.isPresent()) {
                return;
            }

            // testRunMapperKey gives the run id to write to, and presence under
            // newTestRunMapperKey is what the check below treats as a new test run.
            Optional<Long> newTestRunId = findMappedId(TestRunImport.newTestRunMapperKey, testRunId);
            //Check if the issue was imported
            boolean ableToMapIssue = projectImportMapper.getIssueMapper().getMappedId(defectIssueId.toString()) != null;

            //Skip when the test run is not new and the defect issue was not imported
            if (!newTestRunId.isPresent() && !ableToMapIssue) {
                return;
            }

            // For example, a row whose run is mapped only under testRunMapperKey and whose defect
            // issue is missing from the issue mapper was skipped above; it is kept if either the
            // run is new or the issue was imported.
            persistDefect(appId, testStepResultId, defectIssue, mappedTestRunId.get().intValue());
        } else {
            log.error("Incorrect entry: {}, {}, {}, {}, {}", appId, defectIssueId, id, testRunId, testStepResultId);
        }
    }

    /**
     * Four cases: with no step result and no APP_ID a run defect is added; with no step result but
     * an APP_ID it is added with the app id; a step result without APP_ID goes to
     * persistStepDefect; both together go to persistStepDefectWithComment.
     */
    private void persistDefect(String appId, Long testStepResultId, Issue issue, int testRunId) {
        if (testStepResultId == null){
            if(appId == null){
                testRunRepository.addDefect(testRunId, issue.getId());
            }else{
                testRunRepository.addDefectWithAppId(testRunId, appId, issue.getId());
            }
        }else {
            if (appId == null) {
                persistStepDefect(testStepResultId, issue, testRunId);
            } else {
                persistStepDefectWithComment(testStepResultId, issue, testRunId, appId);
            }
        }

        // The event is published in every case, including the fallback to the run, but only when
        // getById finds the run; it names the run's test execution issue and the single defect id.
        Optional.ofNullable(testRunRepository.getById(testRunId))
                .ifPresent(testRun -> eventPublisher
                        .publish(new TestRunDefectChangedEvent(testRun.getTestExecIssue(), Collections.singletonList(issue.getId()))));
    }

    private void persistStepDefect(Long testStepResultId, Issue issue, int testRunId) {
        // When TestStepResultImport stored no new id for this step result, the defect is attached
        // to the whole run instead of being dropped.
        Optional<Long> testStepResultIdOpt = findMappedId(TestStepResultImport.TEST_STEP_RESULT_KEY, testStepResultId);

        if(testStepResultIdOpt.isPresent()){
            testStepResultRepository.addDefect(testStepResultIdOpt.get().intValue(), issue.getId());
        }else {
            testRunRepository.addDefect(testRunId, issue.getId());
        }
    }

    private void persistStepDefectWithComment(Long testStepResultId, Issue issue, int testRunId, String appId) {
        Optional<Long> testStepResultIdOpt = findMappedId(TestStepResultImport.TEST_STEP_RESULT_KEY, testStepResultId);

        if(testStepResultIdOpt.isPresent()){
            // The argument orders differ: the step result variant takes the issue id before appId,
            // while the run variant takes appId before the issue id.
            testStepResultRepository.addDefectWithAppId(testStepResultIdOpt.get().intValue(), issue.getId(), appId);
        }else {
           testRunRepository.addDefectWithAppId(testRunId, appId, issue.getId());
        }
    }
}
