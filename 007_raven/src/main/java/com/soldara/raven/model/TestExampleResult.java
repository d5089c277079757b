package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;

/**
 * Result of one example (one row of a scenario outline's examples) in a Cucumber test run.
 */
public interface TestExampleResult extends Entity {

    /**
     * The run this example belongs to.
     */
    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    /**
     * The imported result this example was read from.
     */
    TestRunResult getTestRunResult();
    void setTestRunResult(TestRunResult testRunResult);

    int getStatus();
    void setStatus(int status);

    int getTestExampleRank();
    void setTestExampleRank(int testExampleRank);

    int getTestExampleTableIndex();
    void setTestExampleTableIndex(int testExampleTableIndex);

    /**
     * The example's values as a JSON array of strings.
     */
    @StringLength(StringLength.UNLIMITED)
    String getTestExampleRow();
    /**
     * An unlimited length gives a text column with no length cap, so long rows are not cut.
     */
    @StringLength(StringLength.UNLIMITED)
    void setTestExampleRow(String testExampleRow);

    /**
     * Duration in nanoseconds.
     */
    long getDuration();
    void setDuration(long duration);

    /**
     * Found through TestExampleStep.getTestExampleResult; renaming that getter breaks this
     * relation.
     */
    @OneToMany(reverse = "getTestExampleResult")
    TestExampleStep[] getTestExampleSteps();
}
