/*
 * Carries a request to import test steps from one test key into another. It holds a replace flag,
 * the ranked steps to copy, a field mapping and an optional test version id. Jackson binds each
 * annotated field under its own name. Whenever a steps list is set, it is stored behind an
 * unmodifiable view, so callers cannot change it through this bean.
 */
package com.soldara.raven.beans;

import com.soldara.raven.rest.internal.ravencustomfield.beans.RankedTestStep;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ImportStepBean {
    @JsonProperty
    private boolean replaceSteps;

    @JsonProperty
    private String sourceTestKey;

    @JsonProperty
    private String targetTestKey;

    @JsonProperty
    private List<RankedTestStep> rankedTestSteps;

    @JsonProperty
    private FieldMappingBean fieldMappingBean;

    @JsonProperty
    private Integer testVersionId;

    public ImportStepBean() {}

    public ImportStepBean(boolean replaceSteps, String sourceTestKey, String targetTestKey, List<RankedTestStep> rankedTestSteps, FieldMappingBean fieldMappingBean, Integer testVersionId ) {
        this.replaceSteps = replaceSteps;
        this.sourceTestKey = sourceTestKey;
        this.targetTestKey = targetTestKey;
        // Collections.unmodifiableList throws NullPointerException for a null list, so both this
        // constructor and setRankedTestSteps need a non-null steps list. Only the getter allows
        // null.
        this.rankedTestSteps = Collections.unmodifiableList(rankedTestSteps);
        this.fieldMappingBean = fieldMappingBean;
        this.testVersionId = testVersionId;
    }

    public List<RankedTestStep> getRankedTestSteps() {
        // Wraps the list again on read and returns null when no list was set, for example on a
        // bean made by the no-argument constructor.
        return rankedTestSteps == null ? null : Collections.unmodifiableList(rankedTestSteps);
    }

    public void setRankedTestSteps(List<RankedTestStep> rankedTestSteps) {
        this.rankedTestSteps = Collections.unmodifiableList(rankedTestSteps);
    }

    public String getSourceTestKey() {
        return sourceTestKey;
    }

    public void setSourceTestKey(String sourceTestKey) {
        this.sourceTestKey = sourceTestKey;
    }

    public String getTargetTestKey() {
        return targetTestKey;
    }

    public void setTargetTestKey(String targetTestKey) {
        this.targetTestKey = targetTestKey;
    }

    public FieldMappingBean getFieldMappingBean() {
        return fieldMappingBean;
    }

    public void setFieldMappingBean(FieldMappingBean fieldMappingBean) {
        this.fieldMappingBean = fieldMappingBean;
    }

    public boolean getReplaceSteps() {
        return replaceSteps;
    }

    public void setReplaceSteps(boolean replaceSteps) {
        this.replaceSteps = replaceSteps;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    public void setTestVersionId(Integer testVersionId) {
        this.testVersionId = testVersionId;
    }
}
