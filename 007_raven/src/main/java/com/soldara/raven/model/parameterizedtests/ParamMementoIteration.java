/*
 * Active Objects join row, with an auto-incremented long key, linking a TestRunIteration to one
 * recorded parameter value.
 */
package com.soldara.raven.model.parameterizedtests;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * Models the relation between a test run iteration and its parameter values.
 */
@Table("ParamMemIteration")
public interface ParamMementoIteration extends RawEntity<Long> {

    String ID = "ID";
    String PARAM_MEMENTO_ID = "PARAM_MEMENTO_ID";
    String ITERATION_ID = "ITERATION_ID";

    @AutoIncrement
    @NotNull
    @PrimaryKey(ID)
    long getID();

    /**
     * The memento is held as a plain indexed long, not an entity reference, so callers must load
     * the ParamMemento themselves using PARAM_MEMENTO_ID.
     */
    @NotNull
    @Indexed
    long getParamMementoId();
    void setParamMementoId(long paramMementoId);

    @NotNull
    TestRunIteration getIteration();
    void setIteration(TestRunIteration iteration);

}
