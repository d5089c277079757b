/*
 * Immutable JSON payload naming one attachment by id and file name.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationAttachmentBean {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String filename;

    @JsonProperty
    private final boolean inXray;

    /**
     * Only id and filename are taken. inXray is set to true for every instance, so it always
     * serializes as true.
     */
    public MigrationAttachmentBean(String id, String filename) {
        this.id = id;
        this.filename = filename;
        this.inXray = true;
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isInXray() {
        return inXray;
    }
}
