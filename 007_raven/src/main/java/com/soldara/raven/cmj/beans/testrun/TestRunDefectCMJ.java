/*
 * Ties one defect, identified by its long defectId, to a test run, together with an appId string.
 * Jackson 1 and 2 fill it through the no-argument constructor and the annotated fields.
 */
package com.soldara.raven.cmj.beans.testrun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

@DoNotObfuscate
public class TestRunDefectCMJ {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long defectId;

    /**
     * The testStepResultId field is boxed, so a defect linked to no step result can carry null,
     * which an int could not.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private Integer testStepResultId;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String appId;

    public TestRunDefectCMJ(){ }

    public TestRunDefectCMJ(long defectId, Integer testStepResultId, String appId) {
        this.defectId = defectId;
        this.testStepResultId = testStepResultId;
        this.appId = appId;
    }

    public long getDefectId() {
        return defectId;
    }

    public Integer getTestStepResultId() {
        return testStepResultId;
    }

    public String getAppId() {
        return appId;
    }
}
