package com.soldara.raven.zephyrimport.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.AttachmentException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.repository.TestStepResultRepository;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.zephyrimport.bean.ExecutionMappingKey;
import com.soldara.raven.zephyrimport.bean.ScheduleMappingBean;
import com.soldara.raven.zephyrimport.bean.TestStepResultMappingBean;
import com.soldara.raven.zephyrimport.model.ZephyrAttachment;
import com.soldara.raven.zephyrimport.model.ZephyrTestStep;
import com.soldara.raven.zephyrimport.service.ZephyrAttachmentFileLocator;
import com.soldara.raven.zephyrimport.service.ZephyrStepDefectImporterService;
import com.soldara.raven.zephyrimport.service.ZephyrStepService;
import com.soldara.raven.zephyrimport.service.ZephyrTestRunImporterService;
import com.soldara.raven.zephyrimport.stagingarea.ImportStagingArea;
import com.soldara.raven.zephyrimport.stagingarea.StagedValues;
import com.soldara.raven.zephyrimport.stagingarea.TRInfoMigration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the Raven test runs of the schedules staged for a batch of converted tests: the run
 * with the schedule's status, people, comment and dates, the results of its steps, the
 * attachments of the schedule and of its step results, and then the defects of both.
 */
@RavenComponent
public class ZephyrTestRunImporterServiceImpl implements ZephyrTestRunImporterService {

    private static final Logger logger = LoggerFactory.getLogger(ZephyrTestRunImporterServiceImpl.class);
    /**
     * This is used when the staged MIME type is missing or blank.
     */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private final ActiveObjects activeObjects;
    private final IssueManager issueManager;
    private final TestRunManager testRunManager;
    private final TestRunRepository testRunRepository;
    private final TestStepRepository testStepRepository;
    private final TestStepResultRepository testStepResultRepository;
    private final RavenAttachmentService ravenAttachmentService;
    private final ZephyrStepService stepService;
    private final ZephyrAttachmentFileLocator attachmentFileLocator;
    private final ZephyrStepDefectImporterService defectImporterService;
    private final ImportStagingArea stagingArea;

    public ZephyrTestRunImporterServiceImpl(final ActiveObjects activeObjects,
                                            final IssueManager issueManager,
                                            final TestRunManager testRunManager,
                                            final TestRunRepository testRunRepository,
                                            final TestStepRepository testStepRepository,
                                            final TestStepResultRepository testStepResultRepository,
                                            final RavenAttachmentService ravenAttachmentService,
                                            final ZephyrStepService stepService,
                                            final ZephyrAttachmentFileLocator attachmentFileLocator,
                                            final ZephyrStepDefectImporterService defectImporterService,
                                            final ImportStagingArea stagingArea) {
        this.activeObjects = activeObjects;
        this.issueManager = issueManager;
        this.testRunManager = testRunManager;
        this.testRunRepository = testRunRepository;
        this.testStepRepository = testStepRepository;
        this.testStepResultRepository = testStepResultRepository;
        this.ravenAttachmentService = ravenAttachmentService;
        this.stepService = stepService;
        this.attachmentFileLocator = attachmentFileLocator;
        this.defectImporterService = defectImporterService;
        this.stagingArea = stagingArea;
    }

    /**
     * Only schedules staged for one of the given Test Executions are imported; each one completes
     * a task of the progress. A run whose step results, attachments or defects were not all
     * imported counts as {@link ConversionStatus#SUCCESS_WITH_ERRORS}.
     */
    @Override
    public Map<ConversionStatus, Long> importTestRuns(final ApplicationUser user, final Map<ExecutionMappingKey, Long> executions,
                                                      final Set<Long> testIssueIds, final ProgressState progressState) {
        // With no tests or no executions, nothing is imported and no task of the progress is
        // completed.
        if (CollectionUtils.isEmpty(testIssueIds) || executions == null || executions.isEmpty()) {
            return ConversionStatus.EMPTY_COUNTER;
        }
        // Only non-null, positive ids count as created Test Executions. Any other schedule is
        // marked failed below.
        final Set<Long> executionIds = executions.values().stream()
                .filter(Objects::nonNull)
                .filter(id -> id > 0)
                .collect(Collectors.toSet());

        // The key is the run id, because several schedules can land in one run when the run
        // already exists. Each run counts once, with its worst status.
        final Map<Long, ConversionStatus> statusByTestRun = new HashMap<>();
        // Failed schedules are counted here because they have no run id to key on.
        final Map<ConversionStatus, Long> failedSchedules = new EnumMap<>(ConversionStatus.class);

        for (TRInfoMigration schedule : findRows(testIssueIds, TRInfoMigration.Kind.SCHEDULE)) {
            final Pair<ConversionStatus, Long> outcome;
            if (executionIds.contains(schedule.getExecutionId())) {
                outcome = importSchedule(user, schedule, progressState);
            } else {
                logger.error("Schedule {} not imported: its Test Execution {} was not created", schedule.getScheduleId(),
                             schedule.getExecutionId());
                stagingArea.markAsFailed(schedule, progressState);
                outcome = Pair.of(ConversionStatus.FAILED, null);
            }
            // A null run id always means the schedule failed, whatever the left side says.
            if (outcome.getRight() == null) {
                failedSchedules.merge(ConversionStatus.FAILED, 1L, Long::sum);
            } else {
                statusByTestRun.merge(outcome.getRight(), outcome.getLeft(), ZephyrTestRunImporterServiceImpl::worst);
            }
            // Exactly one task is completed per schedule row, whether it succeeded or failed.
            progressState.completeTask();
        }

        // Defects are added once the runs and step results exist; a run whose defects failed is
        // reported with errors.
        if (!statusByTestRun.isEmpty()) {
            // Only runs made in this call are downgraded; computeIfPresent ignores other run ids.
            // A null success counts as a failure.
            defectImporterService.importDefects(user, testIssueIds, progressState)
                    .forEach((testRunId, success) -> {
                        if (!Boolean.TRUE.equals(success)) {
                            statusByTestRun.computeIfPresent(testRunId, (id, status) -> worst(status, ConversionStatus.SUCCESS_WITH_ERRORS));
                        }
                    });
        }

        // This counts runs per status, not schedules, and then adds the failed schedules.
        final Map<ConversionStatus, Long> counts = statusByTestRun.values().stream()
                .collect(Collectors.groupingBy(status -> status, () -> new EnumMap<>(ConversionStatus.class), Collectors.counting()));
        return ConversionStatus.reduceSumResults(counts, failedSchedules);
    }

    /**
     * Ranks the runs of the Test Execution again, one after the other.
     */
    @Override
    public void cleanUpSchedule(final Long executionIssueId) {
        // A null or non-positive id is ignored.
        if (executionIssueId == null || executionIssueId <= 0) {
            return;
        }
        testRunRepository.rerankAll(executionIssueId);
    }

    /**
     * The created run's id, or none when the run could not be created.
     */
    private Pair<ConversionStatus, Long> importSchedule(final ApplicationUser user, final TRInfoMigration row,
                                                       final ProgressState progressState) {
        // A staged value that does not parse gives null and fails the row below.
        final ScheduleMappingBean schedule = StagedValues.fromJson(row.getValue(), ScheduleMappingBean.class);
        final Issue executionIssue = issueManager.getIssueObject(row.getExecutionId());
        final Issue testIssue = issueManager.getIssueObject(row.getTestIssueId());
        if (schedule == null || executionIssue == null || testIssue == null) {
            logger.error("Schedule {} not imported: the schedule, its Test Execution {} or its test {} is missing", row.getScheduleId(),
                         row.getExecutionId(), row.getTestIssueId());
            stagingArea.markAsFailed(row, progressState);
            return Pair.of(ConversionStatus.FAILED, null);
        }

        final TestRun testRun;
        try {
            // The right side is true only for a newly created run. An existing run keeps its own
            // status and dates, but still receives this schedule's step results and attachments.
            final Pair<TestRun, Boolean> created = testRunManager.createTestRun(executionIssue, testIssue, user);
            testRun = created.getLeft();
            if (testRun != null && Boolean.TRUE.equals(created.getRight())) {
                // the run's memento of the test and its steps, which the imported step results refer to
                testRunManager.importTestRunResults(testRun);
                copyScheduleValues(schedule, testRun);
            } else if (testRun != null) {
                logger.warn("Test {} already has a run in Test Execution {}; schedule {} is added to it", testIssue.getKey(),
                            executionIssue.getKey(), row.getScheduleId());
            }
        } catch (RuntimeException e) {
            logger.error("Schedule {} not imported: the test run of {} in {} could not be created", row.getScheduleId(), testIssue.getKey(),
                         executionIssue.getKey(), e);
            stagingArea.markAsFailed(row, progressState);
            return Pair.of(ConversionStatus.FAILED, null);
        }
        // A null run without an exception is also a failure.
        if (testRun == null) {
            stagingArea.markAsFailed(row, progressState);
            return Pair.of(ConversionStatus.FAILED, null);
        }

        // The run id is written to every staged row of the schedule, whatever its kind, before the
        // step results and defects are imported.
        setNewTestRunId(row.getScheduleId(), testRun.getID());
        // Both calls run even when the first fails, so attachments are still tried.
        final boolean stepResultsImported = importStepResults(user, testRun, testIssue, row.getScheduleId(), progressState);
        final boolean attachmentsImported = importExecutionAttachments(user, testRun, executionIssue, row.getScheduleId(), progressState);

        return Pair.of(stepResultsImported && attachmentsImported ? ConversionStatus.SUCCESS : ConversionStatus.SUCCESS_WITH_ERRORS,
                       (long) testRun.getID());
    }

    /**
     * Status, user, comment and the start and finish dates are overwritten even with null. The
     * assignee is kept unless the schedule's is non-blank, and the created date is kept when the
     * schedule has none.
     */
    private void copyScheduleValues(final ScheduleMappingBean schedule, final TestRun testRun) {
        testRun.setStatus(schedule.getStatus());
        if (StringUtils.isNotBlank(schedule.getAssignee())) {
            testRun.setAssignee(schedule.getAssignee());
        }
        testRun.setUser(schedule.getUser());
        testRun.setComment(schedule.getComment());
        Optional.ofNullable(schedule.getCreatedDate()).ifPresent(testRun::setCreatedDate);
        testRun.setStartDate(schedule.getStartedDate());
        testRun.setFinishDate(schedule.getFinishDate());
        testRunRepository.update(testRun);
    }

    /**
     * The Zephyr step of each result is found by its position among the test's Zephyr steps, and
     * the Raven step at that position gets the result.
     */
    private boolean importStepResults(final ApplicationUser user, final TestRun testRun, final Issue testIssue, final long scheduleId,
                                      final ProgressState progressState) {
        // Rows already marked failed are not imported again.
        final List<TRInfoMigration> stepResults = findScheduleRows(scheduleId, TRInfoMigration.Kind.STEP_RESULT);
        // A schedule without step results counts as fully imported.
        if (stepResults.isEmpty()) {
            return true;
        }
        final Map<Long, TestStep> ravenStepByZephyrStep = mapSteps(testIssue, testRun);
        boolean allImported = true;
        for (TRInfoMigration row : stepResults) {
            final TestStepResultMappingBean stepResult = StagedValues.fromJson(row.getValue(), TestStepResultMappingBean.class);
            // The lookup is by Zephyr step id; a result whose step has no Raven counterpart at the
            // same position fails.
            final TestStep testStep = ravenStepByZephyrStep.get(row.getStepId());
            if (stepResult == null || testStep == null) {
                logger.error("Step result {} of schedule {} not imported: no step of {} matches Zephyr step {}", row.getStepResultId(),
                             scheduleId, testIssue.getKey(), row.getStepId());
                stagingArea.markAsFailed(row, progressState);
                allImported = false;
                continue;
            }
            try {
                final TestStepResult created = testStepResultRepository.createResult(testStep, testRun, stepResult.getStatus(),
                        stepResult.getComment(), null, null);
                // The ids are recorded before the attachments are imported, on every row of this
                // step result.
                setNewTestStepResultId(row.getStepResultId(), testRun.getID(), created.getID());
                // The right side of &= is always evaluated, so the attachments are tried even
                // after an earlier failure.
                allImported &= importStepResultAttachments(user, testRun, row.getStepResultId(), created.getID(), progressState);
            } catch (RuntimeException e) {
                logger.error("Step result {} of schedule {} not imported", row.getStepResultId(), scheduleId, e);
                stagingArea.markAsFailed(row, progressState);
                allImported = false;
            }
        }
        return allImported;
    }

    private Map<Long, TestStep> mapSteps(final Issue testIssue, final TestRun testRun) {
        final List<TestStep> ravenSteps = new ArrayList<>(Optional
                .ofNullable(testStepRepository.findByIssueAndVersion(testIssue.getId(), testRun.getTestVersionId()))
                .orElse(Collections.emptyList()));
        // Sorting by index makes position n the n-th Raven step of the run's test version.
        ravenSteps.sort(Comparator.comparingInt(TestStep::getIndex));

        // getSteps uses the same order the steps were migrated in, so positions line up. If Zephyr
        // has 4 steps and Raven 3, the 4th Zephyr step maps to nothing.
        final List<?> zephyrSteps = Optional.ofNullable(stepService.getSteps(testIssue.getId())).orElse(Collections.emptyList());
        final Map<Long, TestStep> stepMap = new HashMap<>();
        for (int position = 0; position < zephyrSteps.size() && position < ravenSteps.size(); position++) {
            final Object zephyrStep = zephyrSteps.get(position);
            if (zephyrStep instanceof ZephyrTestStep) {
                // The cast is needed because the key must be a Long to match the row's step id; an
                // Integer key would never be found.
                stepMap.put((long) ((ZephyrTestStep) zephyrStep).getID(), ravenSteps.get(position));
            }
        }
        return stepMap;
    }

    private boolean importExecutionAttachments(final ApplicationUser user, final TestRun testRun, final Issue executionIssue,
                                               final long scheduleId, final ProgressState progressState) {
        // reduce reads every element, so all attachments are attempted before the results are
        // combined. No rows gives true.
        return findScheduleRows(scheduleId, TRInfoMigration.Kind.EXECUTION_ATTACHMENT).stream()
                .map(row -> importAttachment(row, scheduleId, ZephyrAttachment.AttachmentKind.SCHEDULE, executionIssue, user,
                                             testRun.getID(), progressState))
                .reduce(Boolean::logicalAnd)
                .orElse(true);
    }

    private boolean importStepResultAttachments(final ApplicationUser user, final TestRun testRun, final long zephyrStepResultId,
                                                final int stepResultId, final ProgressState progressState) {
        // When the execution issue is missing, the result is false and no row is marked failed.
        final Issue executionIssue = issueManager.getIssueObject(testRun.getTestExecIssue());
        if (executionIssue == null) {
            return false;
        }
        // The rows are found by the Zephyr step result id alone, not by schedule or failed flag.
        final Query query = Query.select().where(TRInfoMigration.KIND + " = ? AND " + TRInfoMigration.STEP_RESULT_ID + " = ?",
                                                 TRInfoMigration.Kind.STEP_RESULT_ATTACHMENT.name(), zephyrStepResultId);
        return Arrays.stream(activeObjects.find(TRInfoMigration.class, query))
                .map(row -> importAttachment(row, zephyrStepResultId, ZephyrAttachment.AttachmentKind.TEST_STEP_RESULT, executionIssue,
                                             user, stepResultId, progressState))
                .reduce(Boolean::logicalAnd)
                .orElse(true);
    }

    /**
     * Creates the Raven attachment from the file the extraction moved to the staging folder.
     */
    private boolean importAttachment(final TRInfoMigration row, final long zephyrEntityId, final ZephyrAttachment.AttachmentKind kind,
                                     final Issue executionIssue, final ApplicationUser user, final int ravenEntityId,
                                     final ProgressState progressState) {
        final Map<String, Object> values = StagedValues.toMap(row.getValue());
        final Optional<Long> attachmentId = number(values.get("ID"));
        final Optional<Pair<String, File>> file = attachmentId.flatMap(id -> attachmentFileLocator
                .findAttachmentFile(zephyrEntityId, id, kind, executionIssue, true));
        // A missing or non-numeric ID fails the row just as a missing file does.
        if (!file.isPresent()) {
            logger.error("Attachment {} of Zephyr {} {} not imported: its file was not found", attachmentId.orElse(null), kind.getLabel(),
                         zephyrEntityId);
            stagingArea.markAsFailed(row, progressState);
            return false;
        }
        final String mimeType = Optional.ofNullable(values.get("MIMETYPE")).map(Object::toString)
                .filter(StringUtils::isNotBlank).orElse(DEFAULT_MIME_TYPE);
        // DATE_CREATED is read as epoch milliseconds; when it is missing, the current time is
        // used.
        final Date created = number(values.get("DATE_CREATED")).map(Date::new).orElseGet(Date::new);
        try {
            ravenAttachmentService.createAttachment(file.get().getRight(), file.get().getLeft(), mimeType, user, executionIssue,
                    ravenEntityId, kind.getAttachmentType(), created, false);
            return true;
        } catch (AttachmentException | RuntimeException e) {
            logger.error("Attachment {} of Zephyr {} {} not imported", attachmentId.orElse(null), kind.getLabel(), zephyrEntityId, e);
            stagingArea.markAsFailed(row, progressState);
            return false;
        }
    }

    private void setNewTestRunId(final long scheduleId, final int testRunId) {
        final Query query = Query.select().where(TRInfoMigration.SCHEDULE_ID + " = ?", scheduleId);
        for (TRInfoMigration row : activeObjects.find(TRInfoMigration.class, query)) {
            row.setNewTestRunId(testRunId);
            row.save();
        }
    }

    /**
     * The step result, its defects and its attachments get the ids of the created run and result.
     */
    private void setNewTestStepResultId(final long zephyrStepResultId, final int testRunId, final int stepResultId) {
        final Query query = Query.select().where(TRInfoMigration.STEP_RESULT_ID + " = ?", zephyrStepResultId);
        for (TRInfoMigration row : activeObjects.find(TRInfoMigration.class, query)) {
            row.setNewTestRunId(testRunId);
            row.setNewTestStepResultId(stepResultId);
            row.save();
        }
    }

    private List<TRInfoMigration> findScheduleRows(final long scheduleId, final TRInfoMigration.Kind kind) {
        // Rows already marked failed are not picked again.
        final Query query = Query.select()
                .where(TRInfoMigration.KIND + " = ? AND " + TRInfoMigration.SCHEDULE_ID + " = ? AND " + TRInfoMigration.FAILED + " = ?",
                       kind.name(), scheduleId, Boolean.FALSE);
        return Arrays.asList(activeObjects.find(TRInfoMigration.class, query));
    }

    @Nonnull
    private List<TRInfoMigration> findRows(final Set<Long> testIssueIds, final TRInfoMigration.Kind kind) {
        final List<TRInfoMigration> rows = new ArrayList<>();
        // There is one query per generated IN clause, and their rows are appended in clause order.
        ActiveObjectsUtil.generateInClauses(activeObjects, TRInfoMigration.TEST_ISSUE_ID, testIssueIds)
                .forEach(inClause -> rows.addAll(Arrays.asList(activeObjects.find(TRInfoMigration.class, Query.select()
                        .where(inClause + " AND " + TRInfoMigration.KIND + " = ? AND " + TRInfoMigration.FAILED + " = ?",
                               kind.name(), Boolean.FALSE)))));
        return rows;
    }

    private static Optional<Long> number(@Nullable final Object value) {
        // Decimals are truncated, so 3.9 gives 3.
        if (value instanceof Number) {
            return Optional.of(((Number) value).longValue());
        }
        // Only plain digits pass: "-5", "1.0" and " 12" give empty. A digit string beyond the long
        // range makes Long.valueOf throw.
        if (value != null && StringUtils.isNumeric(value.toString())) {
            return Optional.of(Long.valueOf(value.toString()));
        }
        return Optional.empty();
    }

    private static ConversionStatus worst(final ConversionStatus first, final ConversionStatus second) {
        // This keeps the constant declared later in ConversionStatus, or the first one on a tie.
        // Merging SUCCESS with SUCCESS_WITH_ERRORS must give SUCCESS_WITH_ERRORS, so the enum's
        // declaration order matters.
        return first.ordinal() >= second.ordinal() ? first : second;
    }
}
