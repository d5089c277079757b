package com.soldara.raven.model.modulartests;

import javax.annotation.Nullable;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/** Represents a snapshot of the test call relationships of a nested test run.
  * For example: if a steps like "Call test C" occurs in Test A (which has Run R1),
  * a TestCall like "A -> C" is created. This test call is used as a basis for a
  * TestCallMemento, which will later refer back to Run R1 and will hold information about the step call.
  * This supports traceability of what test was called in which run.
  *
  * There may be multiple TestCallMemento's for one TestCall,
  * since a test B could be called in different ways by test A, by using different
  * parameters when calling test B.
  */
@Table("TestCallMemento")
@Preload
public interface TestCallMemento extends RawEntity<Long> {

    /**
     * The table is named "TestCallMemento" explicitly, so renaming the interface does not change
     * the schema.
     */
    String ID = "ID";
    String TEST_RUN_ID = "TEST_RUN_ID";
    String CALLED_ISSUE_ID = "CALLED_ISSUE_ID";
    String TEST_CALL_ID = "TEST_CALL_ID";
    String ANCESTOR_TEST_CALL_MEM_ID = "ANCESTOR_TEST_CALL_MEM_ID";


    @AutoIncrement
    @NotNull
    @PrimaryKey(ID)
    long getID();

    /**
     * Indexed so all mementos of one run can be fetched at once.
     */
    @NotNull
    @Indexed
    long getTestRunId();

    void setTestRunId(long testRunId);

    /* May be null when there is no underlying test call (e.g root test, which calls no other test) */
    @Nullable
    @Indexed
    TestCall getTestCall();

    void setTestCall(TestCall testCall);


    long getCalledIssueId();

    void setCalledIssueId(long calledIssueId);

    /**
     * Nullable Long refers to the parent memento's ID, which chains nested calls into a tree; null
     * marks the top.
     */
    @Nullable
    Long getAncestorTestCallMemId();
    void setAncestorTestCallMemId(Long ancestor);
}
