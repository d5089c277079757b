package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.util.OperationResult;

/**
 * Saves the test step edit dialog.
 */
@RavenComponent
public interface StepEditDialogService {
    /**
     * One bean carries the field values of all the steps saved from the dialog.
     */
    OperationResult<String> updateTestSteps(Issue issue, TestStepFieldValuesBean testStepFieldValuesBeans);
}
