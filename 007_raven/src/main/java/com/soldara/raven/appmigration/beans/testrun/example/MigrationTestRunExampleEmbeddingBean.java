/*
 * Names one embedded file of an example result by filename, MIME type and id, as used by the hook,
 * background and step beans.
 */
package com.soldara.raven.appmigration.beans.testrun.example;

import com.soldara.raven.DoNotObfuscate;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunExampleEmbeddingBean {
    @JsonProperty
    private final String filename;
    
    @JsonProperty
    private final String mime_type;
    
    @JsonProperty
    private final String data;
    
    @JsonProperty
    private final String id;

    public MigrationTestRunExampleEmbeddingBean(String filename, String mime_type, String id) {
        this.filename = filename;
        this.mime_type = mime_type;
        // data is fixed to the empty string for every instance, so the JSON always carries a data
        // key but no file content from this bean.
        this.data = "";
        this.id = id;
    }

    
    public String getFilename() {
        return this.filename;
    }

    
    public String getMime_type() {
        return this.mime_type;
    }

    
    public String getData() {
        return this.data;
    }

    
    public String getId() {
        return this.id;
    }
}
