package com.soldara.raven.appmigration.export;

import com.soldara.raven.appmigration.ProjectExportContext;
import com.soldara.raven.appmigration.model.MigrationDataType;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Writes the exported objects of one data type of a project into zipped JSON batches.
 */
public class MigrationWriter implements Closeable {

    private final ZipExportWriter zipWriter;

    public MigrationWriter(MigrationDataType dataType, ProjectExportContext projectContext) {
        this.zipWriter = new ZipExportWriter(projectContext, dataType);
    }

    /**
     * Writes one object, or each object of a list.
     */
    public void write(Object data) {
        // A List is passed through so its elements are written one by one. Anything else, null
        // included, becomes a one-element list.
        zipWriter.addObjects(data instanceof List ? data : Collections.singletonList(data));
    }

    @Override
    public void close() throws IOException {
        zipWriter.close();
    }
}
