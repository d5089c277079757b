package com.soldara.raven.parameterizedtest.dataset.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetRelations;

import java.util.Set;

/**
 * Finds the datasets that the datasets of test runs and of tests in test plans inherit from.
 */
@RavenComponent
public interface DatasetHierarchyHelper {

    /** For each test run, the dataset of its test in the test plan. */
    DatasetRelations getTestRunDatasets(Set<Long> testRunIds);

    /** For each test run, the dataset of its test. */
    DatasetRelations getTestDatasets(Set<Long> testRunIds);

    /** For each test in a test plan (test plan link), the dataset of the test. */
    DatasetRelations getTestPlanTestDatasets(Set<Long> testPlanTestLinkIds);
}
