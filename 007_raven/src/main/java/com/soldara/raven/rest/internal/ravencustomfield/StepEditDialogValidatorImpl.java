package com.soldara.raven.rest.internal.ravencustomfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.modulartests.TestCallBean;
import com.soldara.raven.customfield.CustomFieldBeanValidator;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.service.ErrorFieldTypeHelper;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.modulartests.ModularTestsManager;
import com.soldara.raven.util.OperationResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the field values and the called tests of the submitted steps; a step that calls no test passes the call
 * checks.
 */
public class StepEditDialogValidatorImpl implements StepEditDialogValidator {

    private static final Logger logger = LoggerFactory.getLogger(StepEditDialogValidatorImpl.class);

    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final ModularTestsManager modularTestsManager;
    private final CustomFieldBeanValidator customFieldBeanValidator;
    private final ErrorFieldTypeHelper errorFieldTypeHelper;

    public StepEditDialogValidatorImpl(IssueManager issueManager, RavenIssueTypeService issueTypeService,
                                       ModularTestsManager modularTestsManager,
                                       CustomFieldBeanValidator customFieldBeanValidator,
                                       ErrorFieldTypeHelper errorFieldTypeHelper) {
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.modularTestsManager = modularTestsManager;
        this.customFieldBeanValidator = customFieldBeanValidator;
        this.errorFieldTypeHelper = errorFieldTypeHelper;
    }

    @Override
    public OperationResult<String> validateSteps(List<InternalTestStepValueBean> steps) {
        // With no test given there is no loop to check, so only the existence and type of each
        // called test are checked.
        return validateCalls(steps, Collections.emptySet());
    }

    @Override
    public OperationResult<String> validateForTest(long testId, List<InternalTestStepValueBean> steps) {
        // A called test must not be this test or any test that reaches it through calls.
        return validateCalls(steps, findTestAndCallers(testId));
    }

    @Override
    public OperationResult<String> validateFieldValues(TestStepFieldValuesBean fieldValues) {
        // A null step list counts as no steps. The caller walk below still runs for the test.
        final List<FieldValuesBean> steps = fieldValues.getFieldValuesBeans() == null
                ? Collections.emptyList() : fieldValues.getFieldValuesBeans();

        // Keyed by the submitted value, which the error messages quote.
        final Multimap<Object, CustomFieldValueBean> values = ArrayListMultimap.create();
        for (FieldValuesBean step : steps) {
            if (step.getFields() != null) {
                // A null value is keyed as the empty string because the key is quoted in error
                // messages. Several fields with the same text share one key and are all kept.
                step.getFields().forEach(value -> values.put(Objects.toString(value.getValue(), ""), value));
            }
        }
        // Field errors are collected first, so they come before the call errors in the result.
        final List<String> errors = new ArrayList<>(errorFieldTypeHelper.getErrorMessages(
                customFieldBeanValidator.validate(values), CustomFieldConstants.NATIVE_NUMBER));

        final Set<Long> testAndCallers = findTestAndCallers(fieldValues.getTestId());
        for (FieldValuesBean step : steps) {
            // Steps are named by rank here, and by index in validateCalls.
            checkCall(step.getTestCallBean(), step.getRank(), testAndCallers).ifPresent(errors::add);
        }
        return toResult(fieldValues.getTestId(), errors);
    }

    private OperationResult<String> validateCalls(List<InternalTestStepValueBean> steps, Set<Long> testAndCallers) {
        // No steps means success with an empty message.
        if (steps == null || steps.isEmpty()) {
            return OperationResult.success("");
        }
        final List<String> errors = new ArrayList<>();
        for (InternalTestStepValueBean step : steps) {
            checkCall(step.getTestCallBean(), step.getIndex(), testAndCallers).ifPresent(errors::add);
        }
        return toResult(null, errors);
    }

    /**
     * The error of one call step, empty when the step calls no test or calls a test it may call.
     */
    private Optional<String> checkCall(TestCallBean testCall, Object stepIndex, Set<Long> testAndCallers) {
        // A step without a call is a plain step and always passes.
        if (testCall == null) {
            return Optional.empty();
        }
        // An index of 3 gives "Step 3"; a missing index gives "Step ?".
        final String stepName = "Step " + (stepIndex == null ? "?" : stepIndex.toString());
        final Long calledTestId = testCall.getIssueId();
        // The checks run in this order so that a missing issue is never asked for its type or key.
        // Only the first failing check is reported for each step.
        final Issue calledTest = calledTestId == null ? null : issueManager.getIssueObject(calledTestId);
        if (calledTest == null) {
            return Optional.of(stepName + " calls a test that does not exist");
        }
        if (!issueTypeService.isTest(calledTest)) {
            return Optional.of(stepName + " calls " + calledTest.getKey() + ", which is not a test");
        }
        // The set includes the test itself, so a step that calls its own test is caught here.
        if (testAndCallers.contains(calledTestId)) {
            return Optional.of(stepName + " calls " + calledTest.getKey() + ", which calls back the test");
        }
        return Optional.empty();
    }

    /**
     * The test and every test calling it, directly or through other tests: calling any of them makes a loop.
     */
    private Set<Long> findTestAndCallers(long testId) {
        // Breadth-first walk over callers. A test is queued only when it is first added to found,
        // so each test is expanded once and the walk ends even if existing calls form a cycle. If
        // A is called by B, and B is called by C and by A, the result is {A, B, C}.
        final Set<Long> found = new HashSet<>();
        final Deque<Long> pending = new ArrayDeque<>();
        found.add(testId);
        pending.add(testId);
        while (!pending.isEmpty()) {
            for (Long caller : modularTestsManager.getCallingTestIds(pending.poll())) {
                if (found.add(caller)) {
                    pending.add(caller);
                }
            }
        }
        return found;
    }

    /**
     * A failure carries every collected message; a success carries an empty string.
     */
    private OperationResult<String> toResult(Long testId, List<String> errors) {
        if (errors.isEmpty()) {
            return OperationResult.success("");
        }
        logger.debug("Invalid steps submitted for test {}: {}", testId, errors);
        return OperationResult.fail(errors);
    }
}
