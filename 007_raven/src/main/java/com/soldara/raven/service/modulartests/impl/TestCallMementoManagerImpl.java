/*
 * Maintains the test call mementos stored for test runs. Expanding or merging steps runs the
 * ModularTestRunStepExpander inside a transaction that is committed only when its validation
 * succeeds. buildTestCallMementoInfo loads the mementos referenced by step mementos and pairs each
 * with its resolved dataset parameters. detectChanges compares a run's saved validation result
 * with a fresh one from the expander to tell whether the test definition no longer matches the
 * run.
 */
package com.soldara.raven.service.modulartests.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.TransactionSupport;
import com.soldara.raven.beans.modulartests.TestCallMementoInfo;
import com.soldara.raven.beans.modulartests.factory.TestStepCallBeanFactory;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.repository.modulartests.TestCallMementoRepository;
import com.soldara.raven.repository.modulartests.TestCallRepository;
import com.soldara.raven.service.TestRunValidationResultsManager;
import com.soldara.raven.service.modulartests.ModularTestRunStepExpander;
import com.soldara.raven.service.modulartests.TestCallMementoManager;
import com.soldara.raven.service.modulartests.TestCallParamResolver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCallMementoManagerImpl implements TestCallMementoManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestCallMementoManagerImpl.class);

    private final TransactionSupport transactionSupport;
    private final TestCallMementoRepository testCallMementoRepository;
    private final TestCallRepository testCallRepository;
    private final TestStepCallBeanFactory testStepCallBeanFactory;
    private final TestCallParamResolver testCallParamResolver;
    private final ModularTestRunStepExpander modularTestRunStepExpander;
    private final TestRunValidationResultsManager testRunValidationResultsManager;

    public TestCallMementoManagerImpl(final TestCallMementoRepository testCallMementoRepository,
                                      final TestCallRepository testCallRepository,
                                      final TestStepCallBeanFactory testStepCallBeanFactory,
                                      final TestCallParamResolver testCallParamResolver,
                                      final ModularTestRunStepExpander modularTestRunStepExpander,
                                      final TestRunValidationResultsManager testRunValidationResultsManager) {
        this.testCallMementoRepository = testCallMementoRepository;
        this.testCallRepository = testCallRepository;
        this.testStepCallBeanFactory = testStepCallBeanFactory;
        this.testCallParamResolver = testCallParamResolver;
        this.modularTestRunStepExpander = modularTestRunStepExpander;
        this.testRunValidationResultsManager = testRunValidationResultsManager;
        // TransactionSupport is taken from ComponentAccessor at construction time, not from the
        // constructor arguments.
        this.transactionSupport = ComponentAccessor.getComponent(TransactionSupport.class);
    }

    @Override
    public TestCallValidationResult expandStepMementos(final TestRun testRun, final List<TestStep> nestedSteps) {
        // The transaction wraps expandSteps. On an unsuccessful result the writes are rolled back
        // and that result is returned; on success the transaction is committed and a new success
        // result is returned in place of the expander's.
        final long startTime = System.nanoTime();
        final Transaction transaction = transactionSupport.begin();
        try {
            LOGGER.debug("Started expanding list of step mementos for test run with id {}", testRun.getID());

            final TestCallValidationResult validationResult = modularTestRunStepExpander.expandSteps(testRun, nestedSteps);

            if (validationResult.isUnsuccessful()) {
                LOGGER.debug("Saving expanded step mementos list failed for test run {}, rolling back.", testRun.getID());
                transaction.rollback();
                return validationResult;
            }
            transaction.commit();
        } finally {
            // Rolls back when an exception escaped before commit; the elapsed-time log runs on
            // every path, including failures.
            transaction.finallyRollbackIfNotCommitted();
            LOGGER.debug("     ~^~^~^~^ #### Finished saving step mementos for test run {}. Elapsed Time: {}",
                    testRun.getID(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        }
        return TestCallValidationResult.success();
    }

    @Override
    public TestCallValidationResult mergeStepMementos(final TestRun testRun, final List<TestStep> nestedSteps) {
        // Same transaction pattern as expandStepMementos, but wrapped around expandAndSaveSteps.
        final long startTime = System.nanoTime();
        final Transaction transaction = transactionSupport.begin();

        try {
            LOGGER.debug("Started merging list of step mementos for test run with id {}", testRun.getID());

            final TestCallValidationResult validationResult = modularTestRunStepExpander.expandAndSaveSteps(testRun, nestedSteps);

            if (validationResult.isUnsuccessful()) {
                LOGGER.debug("Merging expanded step mementos list failed for test run {}, rolling back.", testRun.getID());
                transaction.rollback();
                return validationResult;
            }
            transaction.commit();

        } finally {
            transaction.finallyRollbackIfNotCommitted();
            LOGGER.debug("     ~^~^~^~^ #### Finished merging step mementos for test run {}. Elapsed Time: {}",
                    testRun.getID(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        }
        return TestCallValidationResult.success();
    }

    @Override
    public TestCallMementoInfo buildTestCallMementoInfo(final List<TestStepMemento> stepMementos, final List<DatasetParameter> parameters) {
        // Only the mementos referenced by the given step mementos are loaded; if there are none,
        // the empty info is returned.
        final List<TestCallMemento> testCallMementos = getTestCallMementos(stepMementos);
        if (CollectionUtils.isEmpty(testCallMementos)) {
            return TestCallMementoInfo.empty();
        }
        final Map parentStepIdToCallBeanInfo = testStepCallBeanFactory.createStepCallTestRunPageBeans(testCallMementos);
        // Each memento's parameters are the run's parameters merged by TestCallParamResolver with
        // those of the call and its parents; toMap throws IllegalStateException if two mementos
        // share an id.
        final Map<Long, List<DatasetParameter>> testCallMementoIdToDatasetParams = testCallMementos.stream()
                .collect(Collectors.toMap(TestCallMemento::getID, testCallMemento -> testCallParamResolver.resolveParams(testCallMemento, parameters)));

        return new TestCallMementoInfo(parentStepIdToCallBeanInfo, testCallMementoIdToDatasetParams);
    }

    private List<TestCallMemento> getTestCallMementos(final List<TestStepMemento> stepMementos) {
        // Steps with a null memento id are left out, and the set removes repeats, so each memento
        // is requested once.
        final Set<Long> testCallMementoIds = stepMementos.stream()
                .map(TestStepMemento::getTestCallMementoId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        return testCallMementoRepository.findByIds(testCallMementoIds);
    }

    @Override
    public void deleteTestCallMementos(final Set<Integer> testRunTestIds) {
        testCallMementoRepository.delete(testRunTestIds);
    }

    @Override
    public boolean hasTestCallMementos(final TestRun testRun) {
        // A run without a test issue id is rejected with IllegalArgumentException.
        final long testIssueId = Optional.ofNullable(testRun.getTestIssueId())
                .orElseThrow(() -> new IllegalArgumentException("Test Run Test Issue Id not found"));

        // True when the test definition has any test call or the run has any stored call memento;
        // the memento count is queried only when the definition has no calls.
        return testCallRepository.countTestCalls(testIssueId) > 0
                || testCallMementoRepository.countByTestRunId(testRun.getID()) > 0;
    }

    @Override
    public boolean detectChanges(final TestRun testRun) {
        // A null run fails fast with NullPointerException.
        Objects.requireNonNull(testRun);
        final long startTime = System.nanoTime();
        LOGGER.debug("Started detecting changes for test run {}", testRun.getID());
        // A saved result that failed is compared with a fresh validateExpansion by fail reason;
        // when nothing is saved or the saved result succeeded, detectStepChanges decides. The map
        // step yields an Optional holding false rather than an empty one, so orElseGet runs only
        // in the second case.
        boolean hasChanges = getValidationResult(testRun)
                .filter(TestCallValidationResult::isUnsuccessful)
                .map(validationResult -> hasFailReasonChanged(testRun, validationResult))
                .orElseGet(() -> hasValidationChanges(testRun));
        LOGGER.debug("     ~^~^~^~^ #### Finished detecting changes for test run {}. Elapsed Time: {}",
                testRun.getID(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        return hasChanges;
    }

    @Override
    public TestCallMemento getTestCallMemento(final long id) {
        // Throws IllegalArgumentException when no memento has this id.
        return testCallMementoRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Test call memento not found for id " + id));
    }

    @Override
    public List<DatasetParameter> getTestCallParams(final long id) {
        return testCallMementoRepository.getParams(id);
    }

    @Override
    public List<Long> getTestCallParentIds(final long id) {
        // An unknown id gives an empty list rather than an exception.
        return testCallMementoRepository.findById(id)
                .map(testCallMementoRepository::getParentCallIds)
                .orElse(Collections.emptyList());
    }

    private boolean hasFailReasonChanged(final TestRun testRun, final TestCallValidationResult validationResult) {
        return isValidationChanged(validationResult, modularTestRunStepExpander.validateExpansion(testRun));
    }

    private boolean hasValidationChanges(final TestRun testRun) {
        final TestCallValidationResult validationResults = modularTestRunStepExpander.detectStepChanges(testRun);
        // Either a failed validation or any reported step change counts as a change.
        return validationResults.isUnsuccessful() || validationResults.hasChanges();
    }

    private Optional<TestCallValidationResult> getValidationResult(final TestRun testRun) {
        return testRunValidationResultsManager.getValidationResults(testRun).getTestCallValidationResult();
    }

    /**
     * Example: a saved reason with no new reason gives true, no reason on either side gives false,
     * and reasons on both sides are compared with !=.
     */
    private boolean isValidationChanged(final TestCallValidationResult savedValidationResults, final TestCallValidationResult newValidationResults) {
        final Optional<?> savedFailReason = savedValidationResults.getFailReason();
        final Optional<?> newFailReason = newValidationResults.getFailReason();

        if (newFailReason.isPresent() && savedFailReason.isPresent()) {
            return logChanges(newFailReason.get() != savedFailReason.get());
        }

        // Reached when at most one side has a reason, so this is true exactly when one side has
        // one.
        return logChanges(newFailReason.isPresent() || savedFailReason.isPresent());
    }

    /**
     * Logs at debug level only when there is a change, then returns the flag unchanged.
     */
    private boolean logChanges(final boolean hasChanges) {
        if (hasChanges) {
            LOGGER.debug("Changes detect in test call validations in test definition against test run mementos");
        }
        return hasChanges;
    }
}
