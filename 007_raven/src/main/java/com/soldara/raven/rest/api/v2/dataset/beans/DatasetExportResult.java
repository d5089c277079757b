package com.soldara.raven.rest.api.v2.dataset.beans;

/**
 * An exported dataset file: its name and content.
 */
public class DatasetExportResult {

    private final String fileName;
    private final byte[] content;

    public DatasetExportResult(String fileName, byte[] content) {
        this.fileName = fileName;
        // The array is kept and returned as passed, not copied.
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContent() {
        return content;
    }
}
