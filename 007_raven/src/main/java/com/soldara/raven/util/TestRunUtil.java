package com.soldara.raven.util;

import com.soldara.raven.model.TestRun;

public class TestRunUtil {

    private TestRunUtil() {
    }

    /**
     * Check if a given test run has started. Tests which have not started do not have an associated memento entity.
     * There just are testruns that are ready to be executed...
     */
    public static boolean hasStarted(TestRun testRun) {
        return !hasNotStarted(testRun);
    }

    /**
     * A run without a memento has not started; testRun must not be null.
     */
    public static boolean hasNotStarted(TestRun testRun) {
        return testRun.getTestMemento() == null;
        }
}
