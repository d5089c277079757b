package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An attachment (evidence) of a migrated test run or step: id, file name, size in bytes and creation time in epoch milliseconds.
 */
@DoNotObfuscate
public class MigrationEvidenceBean {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String fileName;

    /**
     * The size and creation time are strings, not numbers: a 2048-byte file is "2048". Parse them
     * before doing arithmetic.
     */
    @JsonProperty
    private final String fileSize;

    @JsonProperty
    private final String created;

    public MigrationEvidenceBean(String id, String fileName, String fileSize, String created) {
        this.id = id;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getCreated() {
        return created;
    }
}
