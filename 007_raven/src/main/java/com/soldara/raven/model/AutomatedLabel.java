package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;

/**
 * A label of steps in a project's step library.
 */
public interface AutomatedLabel extends Entity {

    @Indexed
    long getEntityId();
    void setEntityId(long entityId);

    String getName();
    void setName(String name);

    /**
     * The name in upper case, for case-insensitive search.
     */
    @Indexed
    String getSearchableName();
    void setSearchableName(String searchableName);
}
