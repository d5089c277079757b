package com.soldara.raven.model;

import com.soldara.raven.model.parameterizedtests.TestRunIteration;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * Result of one step in a test run, per iteration for data-driven runs.
 */
public interface TestStepResult extends Entity {

    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    /**
     * The live step; the memento below holds the step text this run saw.
     */
    TestStep getTestStep();
    void setTestStep(TestStep testStep);

    TestStepMemento getTestStepMemento();
    void setTestStepMemento(TestStepMemento testStepMemento);

    /**
     * Ties the result to one iteration for data-driven runs, which have a result per step and
     * iteration.
     */
    TestRunIteration getTestRunIteration();
    void setTestRunIteration(TestRunIteration testRunIteration);

    int getStatus();
    void setStatus(int status);

    @StringLength(StringLength.UNLIMITED)
    String getComment();
    @StringLength(StringLength.UNLIMITED)
    void setComment(String comment);

    @StringLength(StringLength.UNLIMITED)
    String getActualResult();
    @StringLength(StringLength.UNLIMITED)
    void setActualResult(String actualResult);
}
