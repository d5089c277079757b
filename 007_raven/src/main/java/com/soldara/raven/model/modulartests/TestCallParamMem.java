package com.soldara.raven.model.modulartests;

import com.soldara.raven.model.parameterizedtests.ParamMemento;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * DB model representing the many-to-many relationship between {@link TestCallMemento} and
 * {@link com.soldara.raven.model.parameterizedtests.ParamMemento}.
 * A test call params, those that are used when calling a called issue.
 * For example: if a test calls other test passing "a=1" and "b=2" params, the relation should be the following:
 * <p>
 * (root test)
 * |
 * (call test call memento)- -> (param memento #1) "a":"1"
 * (call test call memento)- -> (param memento #2) "b":"2"
 */
@Preload
@Table("TestCallParamMem")
public interface TestCallParamMem extends RawEntity<Long> {

    /**
     * The column constants name the foreign key columns Active Objects derives from the reference
     * getters.
     */
    String ID = "ID";
    String TEST_CALL_MEM = "TEST_CALL_MEM_ID";
    String PARAM_MEMENTO = "PARAM_MEMENTO_ID";

    @AutoIncrement
    @NotNull
    @PrimaryKey(ID)
    long getID();

    /**
     * Both sides are required and indexed so the params of a call can be joined in either
     * direction.
     */
    @NotNull
    @Indexed
    TestCallMemento getTestCallMem();
    void setTestCallMem(TestCallMemento testCallMemento);

    @NotNull
    @Indexed
    ParamMemento getParamMemento();
    void setParamMemento(ParamMemento testStepParamMemento);
}
