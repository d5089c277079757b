/*
 * Checks a test run for empty required custom fields through RavenFieldService and reports the
 * result in a Jira ErrorCollection. isValid reduces that collection to a boolean and logs the
 * errors at debug level.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.TestRunCustomFieldsValidationService;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRunCustomFieldsValidationServiceImpl implements TestRunCustomFieldsValidationService {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(TestRunCustomFieldsValidationServiceImpl.class);

    private final RavenFieldService fieldService;

    public TestRunCustomFieldsValidationServiceImpl(final RavenFieldService fieldService) {
        this.fieldService = fieldService;
    }

    @Override
    public ErrorCollection validateCustomFields(final TestRun testRun) {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        // A null run gives a single PRECONDITION_FAILED error and the field service is never
        // called.
        if (testRun == null) {
            errorCollection.addErrorMessage("Test Run is null", ErrorCollection.Reason.PRECONDITION_FAILED);
            return errorCollection;
        }

        Collection<?> emptyRequiredFields = fieldService.getEmptyRequiredFields(testRun);

        // One generic message is added however many fields are empty, and the field names are not
        // included.
        if (CollectionUtils.isNotEmpty(emptyRequiredFields)) {
            errorCollection.addErrorMessage("Test Run has empty required custom fields", ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return errorCollection;
    }

    @Override
    public boolean isValid(final TestRun testRun) {
        ErrorCollection errorCollection = validateCustomFields(testRun);
        // False for a null run or when any required field is empty; the details go only to the
        // debug log.
        if (errorCollection.hasAnyErrors()) {
            LOGGER.debug("There are errors found while validation the Test Run Custom Fields: {}", errorCollection);
            return false;
        }
        return true;
    }

}
