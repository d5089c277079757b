package com.soldara.raven.rest.api.v2.testrun.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.UpdateTestRunCustomFields;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.rest.api.beans.testrun.TestExampleResultBean;
import com.soldara.raven.rest.api.beans.testrun.UpdateTestStepResultBean;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The changes to a test run in an update request of the v2 API: status, defects, evidences,
 * comment, step and example results, assignee, custom fields and iteration statuses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class UpdateTestRunBeanV2 {

    @JsonProperty
    private String status;
    @JsonProperty
    private CollectionBean<String, String> defects;
    @JsonProperty
    private CollectionBean<EvidenceBean, Integer> evidences;
    @JsonProperty
    private String comment;
    @JsonProperty
    private List<UpdateTestStepResultBean> steps;
    @JsonProperty
    private List<TestExampleResultBean> examples;
    @JsonProperty
    private String assignee;
    /**
     * Each element has a wildcard value type, so callers read the values without a compile-time
     * type.
     */
    @JsonProperty
    private List<UpdateTestRunCustomFields<?>> customFields;
    /**
     * The iterations are read as IterationStatusBean elements, not as UpdateTestRunIteration.
     */
    @JsonProperty
    private List<IterationStatusBean> iterations;

    public String getStatus() {
        return status;
    }

    public CollectionBean<String, String> getDefects() {
        return defects;
    }

    public CollectionBean<EvidenceBean, Integer> getEvidences() {
        return evidences;
    }

    public String getComment() {
        return comment;
    }

    public List<UpdateTestStepResultBean> getSteps() {
        return steps;
    }

    public List<TestExampleResultBean> getExamples() {
        return examples;
    }

    public String getAssignee() {
        return assignee;
    }

    public List<UpdateTestRunCustomFields<?>> getCustomFields() {
        return customFields;
    }

    public List<IterationStatusBean> getIterations() {
        return iterations;
    }
}
