package com.soldara.raven.rest.api.v2.testrun.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.api.beans.testrun.UpdateTestStepResultBean;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The changes to one iteration of a data-driven test run: its status and step results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class UpdateTestRunIteration {

    /**
     * Filled by Jackson through the annotated fields. Unknown properties are ignored, and an
     * absent status or steps stays null.
     */
    @JsonProperty
    private String status;
    @JsonProperty
    private List<UpdateTestStepResultBean> steps;

    public String getStatus() {
        return status;
    }

    public List<UpdateTestStepResultBean> getSteps() {
        return steps;
    }
}
