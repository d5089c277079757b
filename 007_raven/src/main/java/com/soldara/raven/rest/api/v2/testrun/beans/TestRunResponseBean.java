package com.soldara.raven.rest.api.v2.testrun.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The outcome of updating a test run: its id, the evidences added, the warnings and the step
 * results updated.
 */
@DoNotObfuscate
public class TestRunResponseBean {

    /**
     * An int id here, while the iteration response carries a long.
     */
    @JsonProperty
    private final int id;
    /**
     * The added evidences are listed as Integer values, one per evidence.
     */
    @JsonProperty
    private final List<Integer> addedEvidences;
    @JsonProperty
    private final List<String> warnings;
    @JsonProperty
    private final List<TestStepResultResponseBean> testSteps;

    /**
     * All lists are kept as passed and may be null. Unlike TestRunIterationResponseBean, there is
     * no default empty warnings list.
     */
    public TestRunResponseBean(int id, List<Integer> addedEvidences, List<String> warnings,
                               List<TestStepResultResponseBean> testSteps) {
        this.id = id;
        this.addedEvidences = addedEvidences;
        this.warnings = warnings;
        this.testSteps = testSteps;
    }

    public int getId() {
        return id;
    }

    public List<Integer> getAddedEvidences() {
        return addedEvidences;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public List<TestStepResultResponseBean> getTestSteps() {
        return testSteps;
    }
}
