package com.soldara.raven.appmigration;

import com.soldara.raven.appmigration.model.MigrationDataType;

/**
 * The data of one export batch with its index, number of objects and data type.
 */
public class ExportContext<T> {

    private final int batch;
    private final T data;
    private final int count;
    private final MigrationDataType dataType;

    public ExportContext(int batch, T data, int count, MigrationDataType dataType) {
        this.batch = batch;
        this.data = data;
        this.count = count;
        this.dataType = dataType;
    }

    public int getBatch() {
        return batch;
    }

    public T getData() {
        return data;
    }

    public int getCount() {
        return count;
    }

    public MigrationDataType getDataType() {
        return dataType;
    }

    public BatchEntry getBatchEntry() {
        // Returns a new entry on each call, carrying this context's type, index and count.
        return new BatchEntry(dataType, batch, count);
    }
}
