package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;

/**
 * The validation result stored for a test run.
 */
@RavenComponent
public interface TestRunValidationResultsRepository {

    /**
     * Creates or replaces the validation result of the test run.
     */
    void updateResult(int testRunId, TestRunValidationResultsRepositoryImpl.ValidationStatus status, String data);
}
