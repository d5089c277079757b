package com.soldara.raven.service.modulartests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.util.OperationResult;

import java.util.Optional;
import java.util.Set;

/**
 * Calls of tests from test steps, and the datasets given to the called tests.
 */
@RavenComponent
public interface ModularTestsManager {
    /**
     * The tests whose steps call the test.
     */
    Set<Long> getCallingTestIds(long testId);

    /**
     * The tests called by the steps of the test.
     */
    Set<Long> getCalledTestIds(long testId);

    /**
     * Creating the row is left to the repository, and its Optional is passed on as is.
     */
    Optional<TestCall> createTestCall(long callingTestId, long calledTestId);

    Optional<TestCall> findTestCall(long testCallId);

    /**
     * Fails when no called test is given or no call is found. Otherwise it points the step's call
     * at the called test.
     */
    OperationResult<String> saveTestCall(TestStep step, TestCallBean testCallBean);

    /**
     * A null dataset is a success that changes nothing.
     */
    OperationResult<String> saveDataset(long testCallId, DatasetRestBean dataset);

    /**
     * Gives the target call the dataset of the source call.
     */
    OperationResult<String> copyTestCall(TestCall source, TestCall target);

    /**
     * Also clears the call's dataset before the call row is deleted.
     */
    void deleteTestCall(int testCallId);
}
