package com.soldara.raven.parameterizedtest.dataset.bean;

/**
 * The number of iterations and of parameters of a dataset.
 */
public class DatasetIterationCount {

    /**
     * A shared zero value: no iterations and no parameters.
     */
    public static final DatasetIterationCount EMPTY = new DatasetIterationCount(0, 0);

    private final int count;
    private final int parameterCount;

    public DatasetIterationCount(int count, int parameterCount) {
        this.count = count;
        this.parameterCount = parameterCount;
    }

    /** The number of iterations. */
    public int getCount() {
        return count;
    }

    /**
     * Counted apart from iterations: 3 parameters over 5 iterations gives a count of 5 and a
     * parameter count of 3.
     */
    public int getParameterCount() {
        return parameterCount;
    }
}
