package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.ExampleStepBean;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestExampleStep;

import java.util.Collection;
import java.util.Map;

/**
 * The steps of the example results; a step's status is given by the status name.
 */
@RavenComponent
public interface TestExampleStepRepository {

    /**
     * Creates one step row under the example result. The step's status name is stored as the id of
     * the status with that name.
     */
    TestExampleStep create(TestExampleResult testExampleResult, ExampleStepBean step);

    /**
     * The same as create.
     */
    TestExampleStep createTestExampleStep(TestExampleResult testExampleResult, ExampleStepBean step);

    /**
     * Creates the steps of an example result of the test run; steps that could not be created are
     * left out of the map.
     */
    Map<ExampleStepBean, TestExampleStep> createSteps(int testRunId, TestExampleResult testExampleResult,
            Collection<ExampleStepBean> steps);

    /**
     * Writes the step's changed fields.
     */
    void save(TestExampleStep testExampleStep);
}
