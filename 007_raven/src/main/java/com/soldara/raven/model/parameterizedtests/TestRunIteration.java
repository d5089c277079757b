package com.soldara.raven.model.parameterizedtests;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * Models a run iteration of a test run.
 * If a test run has 3 iterations, 3 TestRunIteration will be associated.
 */
@Table("TestRunIteration")
public interface TestRunIteration extends RawEntity<Long> {

    String ID = "ID";
    String STATUS = "STATUS";
    String RANK = "RANK";
    String TEST_RUN_ID = "TEST_RUN_ID";

    @AutoIncrement
    @NotNull
    @PrimaryKey(ID)
    long getID();

    @NotNull
    int getStatus();
    void setStatus(int status);

    @NotNull
    int getRank();
    void setRank(int rank);

    /**
     * The run ID is an int, while TestCallMemento stores run IDs as long.
     */
    @NotNull
    int getTestRunId();
    void setTestRunId(int testRun);
}
