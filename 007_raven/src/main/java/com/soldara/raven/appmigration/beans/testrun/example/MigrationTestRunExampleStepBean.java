/*
 * Holds one step of an example test result: keyword, name, duration, status, error, embedded files
 * and table rows, where each row is a MigrationTestRunExampleStepRowBean of cell strings.
 * MigrationTestRunResultExampleBean collects these in its steps list.
 */
package com.soldara.raven.appmigration.beans.testrun.example;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
public class MigrationTestRunExampleStepBean {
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
    
    @JsonProperty
    private final List<MigrationTestRunExampleStepRowBean> rows;

    public MigrationTestRunExampleStepBean(List<MigrationTestRunExampleEmbeddingBean> embeddings, String keyword, String name, double duration, String status, String error, List<MigrationTestRunExampleStepRowBean> rows) {
        // embeddings is kept as the caller's list, mutable and possibly null, while rows below is
        // wrapped read-only.
        this.embeddings = embeddings;
        this.keyword = keyword;
        this.name = name;
        this.duration = duration;
        this.status = status;
        this.error = error;
        // rows must not be null, because Collections.unmodifiableList throws NullPointerException
        // on null, so a step with no table needs an empty list. The caller's list is not copied.
        this.rows = Collections.unmodifiableList(rows);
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

    
    public List<MigrationTestRunExampleStepRowBean> getRows() {
        return this.rows;
    }
}
