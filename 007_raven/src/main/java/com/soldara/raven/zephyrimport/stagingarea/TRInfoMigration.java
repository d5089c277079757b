package com.soldara.raven.zephyrimport.stagingarea;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * One staged row of the Zephyr import: a value (such as the defect issue ids, as a JSON array)
 * that belongs to an imported test run and, for step data, to one of its step results.
 * <p>
 * The kind of the row tells what the value holds (a schedule, a step result, defect ids or the
 * fields of an attachment); the Zephyr ids say where it comes from, and the new ids are filled in
 * once the Raven test run and step results exist.
 */
public interface TRInfoMigration extends Entity {

    /**
     * These column names are used in DBParam values and query clauses, so they must match the
     * columns of the getters below.
     */
    String KIND = "KIND";
    String EXECUTION_ID = "EXECUTION_ID";
    String SCHEDULE_ID = "SCHEDULE_ID";
    String STEP_ID = "STEP_ID";
    String STEP_RESULT_ID = "STEP_RESULT_ID";
    String TEST_ISSUE_ID = "TEST_ISSUE_ID";
    String NEW_TEST_RUN_ID = "NEW_TEST_RUN_ID";
    String NEW_TEST_STEP_RESULT_ID = "NEW_TEST_STEP_RESULT_ID";
    String VALUE = "VALUE";
    String FAILED = "FAILED";

    /**
     * What a staged row holds.
     */
    enum Kind {
        SCHEDULE,
        STEP_RESULT,
        SCHEDULE_DEFECTS,
        STEP_DEFECTS,
        STEP_RESULT_ATTACHMENT,
        EXECUTION_ATTACHMENT
    }

    /**
     * Stored as Kind constant names. Renaming a constant leaves rows staged under the old name
     * unmatched by the queries.
     */
    @Indexed
    String getKind();
    void setKind(String kind);

    /**
     * The Test Execution issue the row was staged for.
     */
    long getExecutionId();
    void setExecutionId(long executionId);

    @Indexed
    long getScheduleId();
    void setScheduleId(long scheduleId);

    long getStepId();
    void setStepId(long stepId);

    long getStepResultId();
    void setStepResultId(long stepResultId);

    /**
     * Indexed because the defect queries select rows by IN clauses of test issue ids.
     */
    @Indexed
    long getTestIssueId();
    void setTestIssueId(long testIssueId);

    /**
     * The defect queries keep only rows whose new id is above 0, that is, once the Raven test run
     * or step result exists.
     */
    long getNewTestRunId();
    void setNewTestRunId(long newTestRunId);

    long getNewTestStepResultId();
    void setNewTestStepResultId(long newTestStepResultId);

    /**
     * Unlimited because the value holds whole JSON documents of schedules, step results and
     * attachments.
     */
    @StringLength(StringLength.UNLIMITED)
    String getValue();
    @StringLength(StringLength.UNLIMITED)
    void setValue(String value);

    /**
     * Failed rows are left out of the defect queries.
     */
    boolean isFailed();
    void setFailed(boolean failed);
}
