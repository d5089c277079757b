/*
 * Holds one hook entry of an example test result, with keyword, name, duration, status, error and
 * embeddings; MigrationTestRunResultExampleBean keeps these in its hooks list. Its fields match
 * the background bean, but the constructor takes them in a different order, with embeddings last.
 */
package com.soldara.raven.appmigration.beans.testrun.example;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunExampleHookBean {
    @JsonProperty
    private final String keyword;
    
    @JsonProperty
    private final String name;
    
    @JsonProperty
    private final double duration;
    
    @JsonProperty
    private final String status;
    
    @JsonProperty
    private final String error;
    
    @JsonProperty
    private final List<MigrationTestRunExampleEmbeddingBean> embeddings;

    public MigrationTestRunExampleHookBean(String keyword, String name, double duration, String status, String error, List<MigrationTestRunExampleEmbeddingBean> embeddings) {
        this.keyword = keyword;
        this.name = name;
        this.duration = duration;
        this.status = status;
        this.error = error;
        // embeddings is stored as passed, not wrapped, so it stays mutable through the caller's
        // reference and may be null.
        this.embeddings = embeddings;
    }

    
    public String getKeyword() {
        return this.keyword;
    }

    
    public String getName() {
        return this.name;
    }

    
    public double getDuration() {
        return this.duration;
    }

    
    public String getStatus() {
        return this.status;
    }

    
    public String getError() {
        return this.error;
    }

    
    public List<MigrationTestRunExampleEmbeddingBean> getEmbeddings() {
        return this.embeddings;
    }
}
