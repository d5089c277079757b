package com.soldara.raven.parameterizedtest.dataset.bean.factory;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.TestRunIterationsBean;

import java.util.List;

/**
 * Builds the beans of stored test run iterations.
 */
@RavenComponent
public interface TestRunIterationBeanFactory {

    /**
     * The iterations by rank, each with its recorded parameters, and the status bar of their statuses.
     */
    TestRunIterationsBean create(List<TestRunIteration> iterations);
}
