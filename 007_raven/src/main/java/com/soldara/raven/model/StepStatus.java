package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * A custom test step status, mapped to the id of a test run status.
 */
@Preload
public interface StepStatus extends Entity {

    String getName();
    void setName(String name);

    String getDescription();
    void setDescription(String description);

    String getColor();
    void setColor(String color);

    /**
     * A plain status id, not a reference, so nothing in the schema keeps it pointing at an
     * existing status.
     */
    int getTestRunStatus();
    void setTestRunStatus(int testRunStatus);
}
