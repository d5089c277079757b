package com.soldara.raven.model;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * One imported automated result (a context) of a test run.
 */
public interface TestRunResult extends Entity {

    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    /**
     * The name of the context this result was imported for.
     */
    String getTestResultName();
    void setTestResultName(String testResultName);

    /**
     * The position of this result among the results of its run.
     */
    int getTestResultRank();
    void setTestResultRank(int testResultRank);

    int getTestResultStatus();
    void setTestResultStatus(int testResultStatus);

    /**
     * Duration in nanoseconds.
     */
    long getTestResultDuration();
    void setTestResultDuration(long testResultDuration);

    /**
     * An unlimited text column, so the whole imported log is kept.
     */
    @StringLength(StringLength.UNLIMITED)
    String getTestResultLog();
    @StringLength(StringLength.UNLIMITED)
    void setTestResultLog(String testResultLog);
}
