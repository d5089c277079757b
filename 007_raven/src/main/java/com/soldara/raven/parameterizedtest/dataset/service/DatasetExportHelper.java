package com.soldara.raven.parameterizedtest.dataset.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.util.OperationResult;

import java.io.ByteArrayOutputStream;

/**
 * Writes a dataset as the CSV file that the dataset import reads back, and packs it into a zip.
 */
@RavenComponent
public interface DatasetExportHelper {

    /**
     * The CSV text: a header line with the parameter names (by rank), then one line per row, separated by commas.
     */
    ServiceResultBean<String> buildCsv(DatasetRestBean restBean);

    /**
     * A zip holding the CSV text as one entry named after the file (with the extension csv).
     */
    OperationResult<ByteArrayOutputStream> zip(String csv, String fileName);

    /**
     * The name of the exported file: the key of the issue that holds the dataset, then "-dataset.zip".
     */
    String getExportFileName(DatasetEntityType entityType, long entityId);
}
