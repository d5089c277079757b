package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * One step (or hook) of an example result.
 */
public interface TestExampleStep extends Entity {

    /**
     * Named by the reverse of TestExampleResult.getTestExampleSteps; renaming it breaks that
     * relation.
     */
    TestExampleResult getTestExampleResult();
    void setTestExampleResult(TestExampleResult testExampleResult);

    int getRank();
    void setRank(int rank);

    /**
     * The ExampleStepType name: scenario, background or hook.
     */
    String getType();
    void setType(String type);

    String getKeyword();
    void setKeyword(String keyword);

    /**
     * An unlimited length, because step text is stored whole in a text column.
     */
    @StringLength(StringLength.UNLIMITED)
    String getName();
    @StringLength(StringLength.UNLIMITED)
    void setName(String name);

    int getStatus();
    void setStatus(int status);

    /**
     * Duration in nanoseconds.
     */
    long getDuration();
    void setDuration(long duration);

    /**
     * Same unlimited text column for the error log of the step.
     */
    @StringLength(StringLength.UNLIMITED)
    String getLogError();
    @StringLength(StringLength.UNLIMITED)
    void setLogError(String logError);
}
