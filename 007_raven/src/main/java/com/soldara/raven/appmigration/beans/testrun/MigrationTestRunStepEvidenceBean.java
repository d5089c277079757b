/*
 * Describes one evidence file of a test-run step, with id, filename, size and created time all
 * held as strings for JSON output.
 */
package com.soldara.raven.appmigration.beans.testrun;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunStepEvidenceBean {
    @JsonProperty
    private final String id;
    
    @JsonProperty
    private final String filename;
    
    @JsonProperty
    private final String size;
    
    @JsonProperty
    private final String created;
    
    @JsonProperty
    private final boolean inXray;

    public MigrationTestRunStepEvidenceBean(String id, String filename, String size, String created) {
        this.id = id;
        this.filename = filename;
        this.size = size;
        this.created = created;
        // inXray is not a constructor argument, so every instance reports true, and Jackson writes
        // it under the key inXray.
        this.inXray = true;
    }

    
    public String getId() {
        return this.id;
    }

    
    public String getFilename() {
        return this.filename;
    }

    
    public String getSize() {
        return this.size;
    }

    
    public String getCreated() {
        return this.created;
    }
    
    
    public boolean getInXray() {
        return this.inXray;
    }
}
