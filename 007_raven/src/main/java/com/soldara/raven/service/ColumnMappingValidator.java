package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.ImportStepsTableBean;
import com.soldara.raven.beans.customfields.mapping.ColumnMappingValidationBean;

/**
 * Validates the column mapping of a test steps table import.
 */
@RavenComponent
public interface ColumnMappingValidator {
    /**
     * Returns the outcome as a bean. The test issue is passed with the import because the mapping
     * is checked against it.
     */
    ColumnMappingValidationBean validate(ImportStepsTableBean importStepsTableBean, Issue testIssue);
}
