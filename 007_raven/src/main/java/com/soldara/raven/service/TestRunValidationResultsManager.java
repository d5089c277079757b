package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.testruninitalisation.TestRunValidationResults;
import com.soldara.raven.model.TestRun;

/**
 * Stores the validation results of test runs (found when a run is checked against its test).
 */
@RavenComponent
public interface TestRunValidationResultsManager {
    /**
     * The stored results of the run; empty results when none are stored.
     */
    TestRunValidationResults getResults(TestRun testRun);

    /**
     * Same as {@link #getResults(TestRun)}.
     */
    TestRunValidationResults getValidationResults(TestRun testRun);

    /**
     * Replaces the stored results of the run.
     */
    void saveResults(TestRun testRun, TestRunValidationResults results);

    /**
     * Adds the results to those stored for the run, the new ones winning.
     */
    void mergeResults(TestRun testRun, TestRunValidationResults results);
}
