package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * Copy of a test step taken for a test run.
 */
public interface TestStepMemento extends Entity {

    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    /**
     * Points to the live step, while the fields below keep its text as it was when the run was
     * created.
     */
    TestStep getTestStep();
    void setTestStep(TestStep testStep);

    /**
     * The step's position, copied at the time of the run.
     */
    int getIndex();
    void setIndex(int index);

    @StringLength(StringLength.UNLIMITED)
    String getStep();
    @StringLength(StringLength.UNLIMITED)
    void setStep(String step);

    @StringLength(StringLength.UNLIMITED)
    String getData();
    @StringLength(StringLength.UNLIMITED)
    void setData(String data);

    @StringLength(StringLength.UNLIMITED)
    String getExpectedResult();
    @StringLength(StringLength.UNLIMITED)
    void setExpectedResult(String expectedResult);

    /**
     * Id of the call memento when the step comes from a called test; null otherwise.
     */
    @Indexed
    Long getTestCallMementoId();
    void setTestCallMementoId(Long testCallMementoId);
}
