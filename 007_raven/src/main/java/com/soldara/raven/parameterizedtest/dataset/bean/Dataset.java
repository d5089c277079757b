package com.soldara.raven.parameterizedtest.dataset.bean;

/**
 * A dataset with its number of iterations.
 */
public class Dataset {

    private final DatasetIterationCount iterationCount;
    private final DatasetBean content;

    public Dataset(DatasetIterationCount iterationCount, DatasetBean content) {
        this.iterationCount = iterationCount;
        this.content = content;
    }

    public DatasetBean getContent() {
        return content;
    }

    public DatasetBean getDatasetBean() {
        return content;
    }

    /** The number of iterations (rows) of the dataset. */
    public int getRowCount() {
        // Taken from the iteration count, not from the content's rows, which hold the parameters.
        return iterationCount.getCount();
    }

    /** True for a dataset without parameters. */
    public boolean isEmpty() {
        // Looks only at the content's rows, so the iteration count plays no part.
        return content.getRows().isEmpty();
    }
}
