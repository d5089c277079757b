package com.soldara.raven.parameterizedtest.util;

import java.util.Collection;

/**
 * Whether a test run is data-driven, that is, runs over the iterations of a dataset.
 */
public final class DataDrivenTestChecks {

    private DataDrivenTestChecks() {
    }

    /** True for a run with at least one iteration. */
    public static boolean isDataDriven(int iterationCount) {
        return iterationCount > 0;
    }

    /** True when the run has dataset parameters. */
    public static boolean isDataDriven(Collection<?> parameters) {
        return parameters != null && !parameters.isEmpty();
    }

    /**
     * A null collection counts as not data-driven.
     */
    public static boolean isNotDataDriven(Collection<?> parameters) {
        return !isDataDriven(parameters);
    }

    public static boolean hasMultipleIterations(int iterationCount) {
        return iterationCount > 1;
    }

    public static boolean hasSingleIteration(int iterationCount) {
        return iterationCount == 1;
    }

    /**
     * A negative count counts as empty, so this is the opposite of isDataDriven(int).
     */
    public static boolean isEmptyDataset(int iterationCount) {
        return iterationCount <= 0;
    }

    /** True for a dataset with neither parameters nor rows. */
    public static boolean isEmpty(Collection<?> parameters, Collection<?> rows) {
        return (parameters == null || parameters.isEmpty()) && (rows == null || rows.isEmpty());
    }
}
