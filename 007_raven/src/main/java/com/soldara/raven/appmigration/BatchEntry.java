package com.soldara.raven.appmigration;

import com.soldara.raven.appmigration.model.MigrationDataType;

/**
 * One written batch of exported objects: its data type, index and number of objects.
 */
public class BatchEntry {

    private final MigrationDataType dataType;
    /**
     * The index of this batch within its data type. The count is what registerBatch adds to the
     * exported total of that type.
     */
    private final int batch;
    private final int count;

    public BatchEntry(MigrationDataType dataType, int batch, int count) {
        this.dataType = dataType;
        this.batch = batch;
        this.count = count;
    }

    public MigrationDataType getDataType() {
        return dataType;
    }

    public int getBatch() {
        return batch;
    }

    public int getCount() {
        return count;
    }
}
