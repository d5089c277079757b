package com.soldara.raven.model;

import net.java.ao.Entity;

/**
 * The status a test run gives to one requirement.
 */
public interface TestRunRequirement extends Entity {

    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    /**
     * The requirement issue id.
     */
    Long getRequirementIssue();
    void setRequirementIssue(Long requirementIssue);

    /**
     * Ordinal of the RequirementStatus.
     */
    int getStatus();
    /**
     * A stored ordinal, so reordering the RequirementStatus constants changes what saved rows
     * mean.
     */
    void setStatus(int status);
}
