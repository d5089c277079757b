package com.soldara.raven.service.executionresult.converter.framework;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.cucumber.FeatureBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import javax.annotation.Nonnull;

/**
 * Converts Cucumber features to an execution result.
 */
@RavenComponent
public interface CucumberExecutionResultBeanConverter {
    ExecutionResultBean convert(@Nonnull FeatureBean... featureBeans);
}
