package com.soldara.raven.rest.internal.ravencustomfield;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.util.OperationResult;

import java.util.List;

/**
 * Checks the steps submitted by the step edit dialog before they are saved.
 */
@RavenComponent
public interface StepEditDialogValidator {

    /**
     * Fails with one message per step whose called test is missing or is not a test.
     */
    OperationResult<String> validateSteps(List<InternalTestStepValueBean> steps);

    /**
     * As {@link #validateSteps}, and also fails for a step that would make the test call itself, directly or
     * through the tests calling it.
     */
    OperationResult<String> validateForTest(long testId, List<InternalTestStepValueBean> steps);

    /**
     * Checks the values of the dialog's step fields against their field types, and the called tests of its call
     * steps as {@link #validateForTest} does.
     */
    OperationResult<String> validateFieldValues(TestStepFieldValuesBean fieldValues);
}
