package com.soldara.raven.model;

import net.java.ao.Entity;

/**
 * A defect linked to a test run, or to one step result of it.
 */
public interface TestRunDefect extends Entity {

    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    /**
     * When set, the defect belongs to that step result rather than to the run as a whole.
     */
    TestStepResult getTestStepResult();
    void setTestStepResult(TestStepResult testStepResult);

    /**
     * An issue id, read in the application that getAppId names.
     */
    Long getDefectIssue();
    void setDefectIssue(Long defectIssue);

    /**
     * Id of the remote application the defect lives in; null for a local issue.
     */
    String getAppId();
    void setAppId(String appId);
}
