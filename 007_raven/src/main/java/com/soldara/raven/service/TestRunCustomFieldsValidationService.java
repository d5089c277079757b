package com.soldara.raven.service;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;

/**
 * Validates test run custom field values.
 */
@RavenComponent
public interface TestRunCustomFieldsValidationService {
    /**
     * Returns all the errors; isValid gives only the yes or no.
     */
    ErrorCollection validateCustomFields(TestRun testRun);

    boolean isValid(TestRun testRun);
}
