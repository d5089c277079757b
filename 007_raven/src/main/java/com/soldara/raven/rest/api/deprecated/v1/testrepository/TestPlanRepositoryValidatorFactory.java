package com.soldara.raven.rest.api.deprecated.v1.testrepository;

import com.soldara.raven.RavenComponent;

import java.util.Optional;

/**
 * Creates the validators of the folder trees of test plans.
 */
@RavenComponent
public interface TestPlanRepositoryValidatorFactory {

    /**
     * The validator of the folder tree of the test plan with the key; empty when the key names no
     * test plan.
     */
    Optional<RepositoryValidator> createValidator(String key);
}
