package com.soldara.raven.zephyrimport.stagingarea;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.bean.ScheduleMappingBean;
import com.soldara.raven.zephyrimport.bean.TestStepResultMappingBean;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;

/**
 * Holds the Zephyr data of one batch of the import (schedules, step results, defects and
 * attachments) between its extraction and the creation of the Raven test runs.
 */
@RavenComponent
public interface ImportStagingArea {

    /**
     * Stages one SCHEDULE row. A schedule without an id is dropped with a warning, so no later
     * step can find it by schedule.
     */
    void storeSchedule(ScheduleMappingBean schedule);

    /**
     * Records the test issue of a staged schedule.
     */
    void linkScheduleToIssue(Integer scheduleId, Integer issueId);

    /**
     * Stages one STEP_RESULT row for the given Test Execution. Without a schedule, a step or a
     * value, nothing is stored.
     */
    void storeStepResult(long executionId, Integer scheduleId, Integer stepId, TestStepResultMappingBean stepResult);

    /**
     * Nothing is stored when the schedule id is missing or there are no defect ids.
     */
    void storeScheduleDefects(long projectId, Long scheduleId, Set<Long> defectIds);

    /**
     * Nothing is stored when the step result id is missing or there are no defect ids.
     */
    void storeStepDefects(long projectId, long scheduleId, Long stepResultId, Set<Long> defectIds);

    /**
     * Stages the attachment of a step result of a schedule for the given Test Execution issue.
     */
    void stageStepResultAttachment(Long issueId, Integer scheduleId, Long stepResultId, Map<String, Object> attachmentValues);

    /**
     * Stages the attachment of a schedule for the given Test Execution issue.
     */
    void stageExecutionAttachment(Long issueId, Long scheduleId, Map<String, Object> attachmentValues);

    /**
     * The queries over {@link #getEntityType()} that select the staged test run defects of the
     * given test issues.
     */
    List<Query> getTestRunDefectQueries(Set<Long> stagingIssueIds);

    /**
     * The queries over {@link #getEntityType()} that select the staged step result defects of the
     * given test issues.
     */
    List<Query> getTestStepResultDefectQueries(Set<Long> stagingIssueIds);

    /**
     * The entity that the queries from the two methods above select over.
     */
    Class<TRInfoMigration> getEntityType();

    /**
     * Records that the staged row could not be imported.
     */
    void markAsFailed(TRInfoMigration row, ProgressState progressState);

    /**
     * Drops everything staged for the current batch.
     */
    void clear();
}
