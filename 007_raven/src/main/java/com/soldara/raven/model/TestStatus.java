package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * A custom test run status.
 */
@Preload
public interface TestStatus extends Entity {

    String getName();
    void setName(String name);

    String getDescription();
    void setDescription(String description);

    String getColor();
    void setColor(String color);

    /**
     * 1 for a final status, 0 otherwise.
     */
    int getIsFinal();
    /**
     * An int flag, not a boolean: 1 means final.
     */
    void setIsFinal(int isFinal);

    /**
     * Ordinal of the RequirementStatus this status gives.
     */
    int getRequirementStatus();
    /**
     * A stored ordinal; reordering the RequirementStatus constants changes the meaning of saved
     * statuses.
     */
    void setRequirementStatus(int requirementStatus);
}
