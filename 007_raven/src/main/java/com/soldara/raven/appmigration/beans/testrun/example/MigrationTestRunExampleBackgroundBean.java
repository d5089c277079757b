/*
 * Holds one background section of an example test result: keyword, name, duration, status, error
 * text and embedded files. MigrationTestRunResultExampleBean collects these in its backgrounds
 * list, next to hooks and steps.
 */
package com.soldara.raven.appmigration.beans.testrun.example;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunExampleBackgroundBean {
    @JsonProperty
    private final List<MigrationTestRunExampleEmbeddingBean> embeddings;
    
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

    public MigrationTestRunExampleBackgroundBean(List<MigrationTestRunExampleEmbeddingBean> embeddings, String keyword, String name, double duration, String status, String error) {
        // Unlike the wrapped lists elsewhere in this package, embeddings is kept as the caller's
        // own list. Later changes to that list therefore appear in the output, and a null list is
        // stored as null instead of throwing.
        this.embeddings = embeddings;
        this.keyword = keyword;
        this.name = name;
        this.duration = duration;
        this.status = status;
        this.error = error;
    }

    
    public List<MigrationTestRunExampleEmbeddingBean> getEmbeddings() {
        return this.embeddings;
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
}
