package com.soldara.raven.rest.api.v2.dataset.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultResponseBean;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The outcome of updating an iteration: its id, the step results updated and any warnings.
 */
@DoNotObfuscate
public class TestRunIterationResponseBean {

    @JsonProperty
    private final long id;
    @JsonProperty
    private final List<TestStepResultResponseBean> testSteps;
    @JsonProperty
    private final List<String> warnings;

    public TestRunIterationResponseBean(long id, List<TestStepResultResponseBean> testSteps) {
        // This constructor gives an empty, immutable warnings list instead of null. The other
        // constructor stores whatever it is passed.
        this(id, testSteps, Collections.emptyList());
    }

    public TestRunIterationResponseBean(long id, List<TestStepResultResponseBean> testSteps, List<String> warnings) {
        this.id = id;
        // The lists are kept as passed, not copied. The id is a long here, while the test run
        // response uses an int.
        this.testSteps = testSteps;
        this.warnings = warnings;
    }

    public long getId() {
        return id;
    }

    public List<TestStepResultResponseBean> getTestSteps() {
        return testSteps;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
