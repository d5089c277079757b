package com.soldara.raven.zephyrimport.stagingarea.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.util.ActiveObjectsUtil;
import com.soldara.raven.zephyrimport.bean.ScheduleMappingBean;
import com.soldara.raven.zephyrimport.bean.TestStepResultMappingBean;
import com.soldara.raven.zephyrimport.stagingarea.ImportStagingArea;
import com.soldara.raven.zephyrimport.stagingarea.StagedValues;
import com.soldara.raven.zephyrimport.stagingarea.TRInfoMigration;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the staged Zephyr data of the current batch in the {@link TRInfoMigration} entity: one row
 * per schedule, step result, set of defects and attachment, its value as JSON.
 */
@RavenComponent
public class ImportStagingAreaImpl implements ImportStagingArea {

    private static final Logger logger = LoggerFactory.getLogger(ImportStagingAreaImpl.class);
    /**
     * Primary key column of the entity. It is used in the delete criterion and selected in the
     * queries so that streamed rows can be read again by id.
     */
    private static final String ID_COLUMN = "ID";

    private final ActiveObjects activeObjects;

    public ImportStagingAreaImpl(final ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public void storeSchedule(final ScheduleMappingBean schedule) {
        if (schedule == null || schedule.getId() == null) {
            logger.warn("Ignoring a schedule without id");
            return;
        }
        // A missing test issue is stored as 0 by toLong; linkScheduleToIssue fills it in later.
        activeObjects.create(TRInfoMigration.class,
                new DBParam(TRInfoMigration.KIND, TRInfoMigration.Kind.SCHEDULE.name()),
                new DBParam(TRInfoMigration.EXECUTION_ID, schedule.getExecutionId()),
                new DBParam(TRInfoMigration.SCHEDULE_ID, schedule.getId().longValue()),
                new DBParam(TRInfoMigration.TEST_ISSUE_ID, toLong(schedule.getIssueId())),
                new DBParam(TRInfoMigration.VALUE, StagedValues.toJson(schedule)),
                new DBParam(TRInfoMigration.FAILED, false));
    }

    /**
     * Writes the test issue on every row staged for the schedule (the schedule itself, its step
     * results, defects and attachments), so that they can be selected by test issue.
     */
    @Override
    public void linkScheduleToIssue(final Integer scheduleId, final Integer issueId) {
        if (scheduleId == null || issueId == null) {
            return;
        }
        // Selects the rows of every kind staged under this schedule id, whatever their execution.
        final TRInfoMigration[] rows = activeObjects.find(TRInfoMigration.class,
                Query.select().where(TRInfoMigration.SCHEDULE_ID + " = ?", scheduleId.longValue()));
        for (TRInfoMigration row : rows) {
            // Only rows whose test issue differs are saved, which avoids a write for rows already
            // linked.
            if (row.getTestIssueId() != issueId.longValue()) {
                row.setTestIssueId(issueId.longValue());
                row.save();
            }
        }
    }

    @Override
    public void storeStepResult(final long executionId, final Integer scheduleId, final Integer stepId,
                                final TestStepResultMappingBean stepResult) {
        if (scheduleId == null || stepId == null || stepResult == null) {
            logger.warn("Ignoring a step result without schedule, step or value");
            return;
        }
        // A step result bean without an id is still stored, with STEP_RESULT_ID 0.
        activeObjects.create(TRInfoMigration.class,
                new DBParam(TRInfoMigration.KIND, TRInfoMigration.Kind.STEP_RESULT.name()),
                new DBParam(TRInfoMigration.EXECUTION_ID, executionId),
                new DBParam(TRInfoMigration.SCHEDULE_ID, scheduleId.longValue()),
                new DBParam(TRInfoMigration.STEP_ID, stepId.longValue()),
                new DBParam(TRInfoMigration.STEP_RESULT_ID, toLong(stepResult.getId())),
                new DBParam(TRInfoMigration.VALUE, StagedValues.toJson(stepResult)),
                new DBParam(TRInfoMigration.FAILED, false));
    }

    /**
     * The first id is the one the defect extractor stages under (the Test Execution issue).
     */
    @Override
    public void storeScheduleDefects(final long projectId, final Long scheduleId, final Set<Long> defectIds) {
        // A null or empty set stores no row, so a schedule without defects leaves nothing to
        // import.
        if (scheduleId == null || CollectionUtils.isEmpty(defectIds)) {
            return;
        }
        // No test issue is written here. The row is found by the defect queries only after
        // linkScheduleToIssue has run for its schedule.
        activeObjects.create(TRInfoMigration.class,
                new DBParam(TRInfoMigration.KIND, TRInfoMigration.Kind.SCHEDULE_DEFECTS.name()),
                new DBParam(TRInfoMigration.EXECUTION_ID, projectId),
                new DBParam(TRInfoMigration.SCHEDULE_ID, scheduleId),
                new DBParam(TRInfoMigration.VALUE, toJsonArray(defectIds)),
                new DBParam(TRInfoMigration.FAILED, false));
    }

    @Override
    public void storeStepDefects(final long projectId, final long scheduleId, final Long stepResultId, final Set<Long> defectIds) {
        // A null or empty set stores no row.
        if (stepResultId == null || CollectionUtils.isEmpty(defectIds)) {
            return;
        }
        // As with schedule defects, the test issue comes later from linkScheduleToIssue.
        activeObjects.create(TRInfoMigration.class,
                new DBParam(TRInfoMigration.KIND, TRInfoMigration.Kind.STEP_DEFECTS.name()),
                new DBParam(TRInfoMigration.EXECUTION_ID, projectId),
                new DBParam(TRInfoMigration.SCHEDULE_ID, scheduleId),
                new DBParam(TRInfoMigration.STEP_RESULT_ID, stepResultId),
                new DBParam(TRInfoMigration.VALUE, toJsonArray(defectIds)),
                new DBParam(TRInfoMigration.FAILED, false));
    }

    @Override
    public void stageStepResultAttachment(final Long issueId, final Integer scheduleId, final Long stepResultId,
                                          final Map<String, Object> attachmentValues) {
        // The values map may be null; it is then staged as an empty JSON object.
        if (issueId == null || scheduleId == null || stepResultId == null) {
            logger.warn("Ignoring a step result attachment without issue, schedule or step result");
            return;
        }
        activeObjects.create(TRInfoMigration.class,
                new DBParam(TRInfoMigration.KIND, TRInfoMigration.Kind.STEP_RESULT_ATTACHMENT.name()),
                new DBParam(TRInfoMigration.EXECUTION_ID, issueId),
                new DBParam(TRInfoMigration.SCHEDULE_ID, scheduleId.longValue()),
                new DBParam(TRInfoMigration.STEP_RESULT_ID, stepResultId),
                new DBParam(TRInfoMigration.VALUE, toJsonObject(attachmentValues)),
                new DBParam(TRInfoMigration.FAILED, false));
    }

    @Override
    public void stageExecutionAttachment(final Long issueId, final Long scheduleId, final Map<String, Object> attachmentValues) {
        if (issueId == null || scheduleId == null) {
            logger.warn("Ignoring an execution attachment without issue or schedule");
            return;
        }
        activeObjects.create(TRInfoMigration.class,
                new DBParam(TRInfoMigration.KIND, TRInfoMigration.Kind.EXECUTION_ATTACHMENT.name()),
                new DBParam(TRInfoMigration.EXECUTION_ID, issueId),
                new DBParam(TRInfoMigration.SCHEDULE_ID, scheduleId),
                new DBParam(TRInfoMigration.VALUE, toJsonObject(attachmentValues)),
                new DBParam(TRInfoMigration.FAILED, false));
    }

    /**
     * Schedule defect rows of the given test issues whose test run was created and that have not
     * failed; one query per IN clause of test issue ids.
     */
    @Override
    public List<Query> getTestRunDefectQueries(final Set<Long> stagingIssueIds) {
        // Rows are kept only once NEW_TEST_RUN_ID has been set above 0.
        return buildQueries(stagingIssueIds, TRInfoMigration.Kind.SCHEDULE_DEFECTS, TRInfoMigration.NEW_TEST_RUN_ID);
    }

    /**
     * Step defect rows of the given test issues whose step result was created and that have not
     * failed; one query per IN clause of test issue ids.
     */
    @Override
    public List<Query> getTestStepResultDefectQueries(final Set<Long> stagingIssueIds) {
        // Rows are kept only once NEW_TEST_STEP_RESULT_ID has been set above 0.
        return buildQueries(stagingIssueIds, TRInfoMigration.Kind.STEP_DEFECTS, TRInfoMigration.NEW_TEST_STEP_RESULT_ID);
    }

    @Override
    public Class<TRInfoMigration> getEntityType() {
        return TRInfoMigration.class;
    }

    /**
     * Flags the row as failed (rows handed out by a stream are read-only, so the row is read
     * again), and reports it in the progress of the import.
     */
    @Override
    public void markAsFailed(final TRInfoMigration row, final ProgressState progressState) {
        if (row == null) {
            return;
        }
        // The given row may come from a streamed query that selects only some columns, so the full
        // row is loaded by id before it is changed.
        final TRInfoMigration stored = activeObjects.get(TRInfoMigration.class, row.getID());
        if (stored != null) {
            stored.setFailed(true);
            stored.save();
        }
        // If the row no longer exists, the log and the statistic read "staged" and schedule -1.
        final String kind = stored != null ? stored.getKind() : "staged";
        final long scheduleId = stored != null ? stored.getScheduleId() : -1L;
        logger.error("Zephyr {} row {} of schedule {} could not be imported", kind, row.getID(), scheduleId);
        if (progressState != null) {
            // For example, kind STEP_DEFECTS reads as "Failed to import Zephyr step defects of
            // schedule 42".
            progressState.addErrorStatistic("Failed to import Zephyr " + describe(kind) + " of schedule " + scheduleId);
        }
    }

    @Override
    public void clear() {
        // deleteWithSQL takes a criterion, so ID > 0 is used to select every row with a positive
        // id.
        final int deleted = activeObjects.deleteWithSQL(TRInfoMigration.class,
                ActiveObjectsUtil.quoteColumnForDeleteWithSQLCriteria(ID_COLUMN) + " > ?", 0);
        // The count is logged at debug level only.
        logger.debug("Cleared {} staged Zephyr rows", deleted);
    }

    private List<Query> buildQueries(final Set<Long> testIssueIds, final TRInfoMigration.Kind kind, final String createdIdColumn) {
        // A null or empty set gives no queries rather than a query with an empty IN clause.
        if (CollectionUtils.isEmpty(testIssueIds)) {
            return Collections.emptyList();
        }
        // generateInClauses splits the ids into IN clauses, one query per clause. Rows whose new
        // id is not above 0 are left out.
        return ActiveObjectsUtil.generateInClauses(activeObjects, TRInfoMigration.TEST_ISSUE_ID, testIssueIds)
                .stream()
                // a streamed row holds only the selected columns: those the defect importer reads
                .map(inClause -> Query.select(String.join(",", ID_COLUMN, TRInfoMigration.NEW_TEST_RUN_ID,
                                TRInfoMigration.NEW_TEST_STEP_RESULT_ID, TRInfoMigration.VALUE))
                        .where(inClause
                                        + " AND " + TRInfoMigration.KIND + " = ?"
                                        + " AND " + TRInfoMigration.FAILED + " = ?"
                                        + " AND " + createdIdColumn + " > ?",
                                kind.name(), Boolean.FALSE, 0L))
                .collect(Collectors.toList());
    }

    private static String describe(final String kind) {
        // A null kind reads as "data". For example, "STEP_RESULT_ATTACHMENT" becomes "step result
        // attachment".
        return kind == null ? "data" : kind.toLowerCase().replace('_', ' ');
    }

    private static long toLong(final Number value) {
        // A null number becomes 0, which the columns hold for "no id".
        return value == null ? 0L : value.longValue();
    }

    private static String toJsonArray(final Set<Long> ids) {
        // Null ids are dropped and the rest are sorted, so equal sets give equal text. For
        // example, {9, null, 2} is written as [2,9].
        return StagedValues.toJson(ids.stream().filter(Objects::nonNull).mapToLong(Long::longValue).sorted().toArray());
    }

    /**
     * Dates are kept as milliseconds, so they are read back without a date format.
     */
    private static String toJsonObject(final Map<String, Object> values) {
        // The copy keeps the caller's key order in the JSON and leaves the caller's map unchanged.
        final Map<String, Object> copy = new LinkedHashMap<>();
        if (values != null) {
            // Once read back by StagedValues.toMap, these milliseconds and other numbers come back
            // as doubles.
            values.forEach((key, value) -> copy.put(key, value instanceof Date ? ((Date) value).getTime() : value));
        }
        return StagedValues.toJson(copy);
    }
}
