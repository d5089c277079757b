package com.soldara.raven.appmigration.model;

/**
 * Iteration count and parameters per iteration of a migrated test run.
 */
public class MigrationDatasetStats {

    private final int iterationCount;
    private final int parametersPerIteration;

    /**
     * Neither count is checked, so zero or negative values are kept as given.
     */
    public MigrationDatasetStats(int iterationCount, int parametersPerIteration) {
        this.iterationCount = iterationCount;
        this.parametersPerIteration = parametersPerIteration;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public int getParametersPerIteration() {
        return parametersPerIteration;
    }
}
