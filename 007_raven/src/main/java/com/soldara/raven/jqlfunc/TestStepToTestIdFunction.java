package com.soldara.raven.jqlfunc;

import com.google.common.base.Function;
import com.soldara.raven.model.TestStep;

/**
 * Gives the id of the Test issue that owns a step.
 */
class TestStepToTestIdFunction implements Function<TestStep, Long> {

    TestStepToTestIdFunction(ManualTestsWithoutSteps function) {
    }

    @Override
    public Long apply(TestStep testStep) {
        // The step refers to its owning Test issue by id, which is returned unchanged.
        return testStep.getIssue();
    }
}
