package com.soldara.raven.service.modulartests.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.repository.modulartests.TestCallRepository;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;
import com.soldara.raven.service.modulartests.ModularTestsManager;
import com.soldara.raven.util.OperationResult;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Test calls are TestCall rows (calling test to called test); the dataset given to a called test is
 * the dataset of the call (CALLED_STEP, keyed by the call id).
 */
public class ModularTestsManagerImpl implements ModularTestsManager {
    private final ActiveObjects activeObjects;
    private final TestCallRepository testCallRepository;
    private final TestStepRepository testStepRepository;

    public ModularTestsManagerImpl(ActiveObjects activeObjects, TestCallRepository testCallRepository,
                                   TestStepRepository testStepRepository) {
        this.activeObjects = activeObjects;
        this.testCallRepository = testCallRepository;
        this.testStepRepository = testStepRepository;
    }

    @Override
    public Set<Long> getCallingTestIds(long testId) {
        // Calling tests are the parent side of calls whose child is this test. LinkedHashSet keeps
        // query order and lists a test that calls this one from several steps only once.
        return Arrays.stream(activeObjects.find(TestCall.class, TestCall.COLUMN_CHILD_TEST_ISSUE_ID + " = ?", testId))
                .map(TestCall::getParentTestIssueId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<Long> getCalledTestIds(long testId) {
        // Called tests are the child side. A test called from several steps is listed once, in
        // repository order.
        return testCallRepository.findCallsByTestId(testId).stream()
                .map(TestCall::getChildTestIssueId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Optional<TestCall> createTestCall(long callingTestId, long calledTestId) {
        return testCallRepository.create(callingTestId, calledTestId);
    }

    @Override
    public Optional<TestCall> findTestCall(long testCallId) {
        return testCallRepository.findById(testCallId);
    }

    @Override
    public OperationResult<String> saveTestCall(TestStep step, TestCallBean testCallBean) {
        if (testCallBean == null || testCallBean.getIssueId() == null) {
            return OperationResult.fail("No called test given for step " + step.getID());
        }
        // The call already on the step wins. The id in the bean is looked up only when the step
        // has no call.
        final Optional<TestCall> testCall = Optional.ofNullable(step.getTestCall())
                .map(Optional::of)
                .orElseGet(() -> findTestCall(testCallBean.getTestCallId()));
        if (!testCall.isPresent()) {
            return OperationResult.fail("Test call " + testCallBean.getTestCallId() + " not found");
        }
        // Only the called test changes here; the call's dataset is left as it is.
        testCall.get().setChildTestIssueId(testCallBean.getIssueId());
        testCall.get().save();
        // A call found by id is linked to the step here. A call already on the step is not linked
        // again.
        if (step.getTestCall() == null) {
            testStepRepository.setTestCall(step, testCall.get());
        }
        return OperationResult.success("");
    }

    @Override
    public OperationResult<String> saveDataset(long testCallId, DatasetRestBean dataset) {
        if (dataset == null) {
            // No dataset given means nothing to change, not a failure.
            return OperationResult.success("");
        }
        return toOperationResult(datasetService().updateDataset(testCallId, DatasetEntityType.CALLED_STEP, dataset));
    }

    @Override
    public OperationResult<String> copyTestCall(TestCall source, TestCall target) {
        // Only the dataset is copied; the target keeps its own called test.
        return toOperationResult(datasetService().copyDataset(
                DatasetKey.of(source.getID(), DatasetEntityType.CALLED_STEP),
                DatasetKey.of(target.getID(), DatasetEntityType.CALLED_STEP)));
    }

    @Override
    public void deleteTestCall(int testCallId) {
        // The dataset keyed by the call id is cleared first, then the row is deleted by id. An id
        // with no row deletes nothing.
        datasetService().clearDataset(testCallId, DatasetEntityType.CALLED_STEP);
        activeObjects.deleteWithSQL(TestCall.class, TestCall.COLUMN_ID + " = ?", testCallId);
    }

    private static OperationResult<String> toOperationResult(ServiceResultBean<?> result) {
        // Service errors become a failure holding all their error messages. Any result value is
        // dropped, and success carries an empty string.
        return result.hasErrors()
                ? OperationResult.fail(result.getErrorCollection().getErrorMessages())
                : OperationResult.success("");
    }

    /**
     * Looked up on use: the dataset service depends, through the test runs, on this manager.
     */
    private static DatasetService datasetService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(DatasetService.class);
    }
}
