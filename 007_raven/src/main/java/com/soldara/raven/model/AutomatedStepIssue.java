package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

/**
 * Records that a test (in a test version, or the issue itself when the version id is null) uses a
 * library step.
 */
public interface AutomatedStepIssue extends Entity {

    AutomatedStep getAutomatedStep();
    void setAutomatedStep(AutomatedStep automatedStep);

    @Indexed
    Long getIssueId();
    void setIssueId(Long issueId);

    /**
     * Null means the row belongs to the issue itself, not to a test version.
     */
    @Indexed
    Integer getTestVersionId();
    void setTestVersionId(Integer testVersionId);
}
