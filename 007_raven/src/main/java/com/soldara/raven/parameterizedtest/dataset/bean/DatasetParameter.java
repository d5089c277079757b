package com.soldara.raven.parameterizedtest.dataset.bean;

/**
 * The value of one parameter in one row (iteration) of a test run's dataset, as recorded for the run.
 * The id is that of the stored record (-1 when not stored).
 */
public class DatasetParameter {

    /**
     * -1 until the value is stored, for example when built with the three-argument constructor.
     */
    private final long id;
    private final String name;
    private final String value;
    private final int rowIndex;

    /**
     * For a value not yet stored: the id is -1.
     */
    public DatasetParameter(String name, String value, int rowIndex) {
        this(-1, name, value, rowIndex);
    }

    public DatasetParameter(long id, String name, String value, int rowIndex) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The parameter name. */
    public String getKey() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Same as getRowIndex: the row index is the iteration's index.
     */
    public int getIterationIndex() {
        return rowIndex;
    }
}
