package com.soldara.raven.beans.factory;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestRunAffectingStatusBean;

import java.util.Optional;

/**
 * Returns an empty Optional, never null, for a null id as well as for a missing run.
 */
@RavenComponent
public interface TestRunAffectingStatusBeanFactory {

    /**
     * Builds the bean of the test run that decides a requirement's status in an environment; empty
     * when there is no such run or its issues no longer exist.
     */
    Optional<TestRunAffectingStatusBean> createTestRunAffectingStatusBean(Integer testRunId, String environment, String requirementKey);
}
