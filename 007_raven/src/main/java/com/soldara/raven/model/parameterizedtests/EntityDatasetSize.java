package com.soldara.raven.model.parameterizedtests;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;

/**
 * DBModel for number of parameters and scenarios for each entity
 */
@Preload
public interface EntityDatasetSize extends Entity {

    /**
     * Column constants for hand-written queries on this table.
     */
    String COLUMN_ID = "ID";
    String COLUMN_ENTITY_ID = "ENTITY_ID";
    String COLUMN_PARAM_ENTITY_TYPE = "PARAM_ENTITY_TYPE";
    String COLUMN_PARAMETER_SIZE = "PARAMETER_SIZE";
    String COLUMN_ITERATION_SIZE = "ITERATION_SIZE";
    String COLUMN_SUB_ENTITY_ID = "SUB_ENTITY_ID";

    /**
     * Entity ID together with type, and optionally sub-entity, identify the counted object.
     */
    @NotNull
    @Indexed
    long getEntityId();
    void setEntityId(long entityId);

    @NotNull
    @Indexed
    String getParamEntityType();
    void setParamEntityType(String paramEntityType);

    /**
     * @return Number of parameters that are associated with the entity
     */
    @NotNull
    int getParameterSize();
    /**
     * Stored as int; a count, so it is expected to be non-negative, though nothing here checks
     * that.
     */
    void setParameterSize(int parameterSize);

    /**
     * @return Number of iterations associated with the entity
     */
    @NotNull
    int getIterationSize();
    void setIterationSize(int iterationSize);

    /**
     * Nullable; null when the entity has no sub-entity.
     */
    Long getSubEntityId();
    void setSubEntityId(Long subEntityId);

}
