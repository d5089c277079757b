/*
 * Validates and creates calls from one test issue to another. validateCall first rejects
 * self-calls and a target that already has 100 or more direct calls. It then walks the call graph
 * in two directions: findMaxCallDepth goes down through called tests from the source, catching
 * cycles and measuring the deepest chain, and collectCallErrors goes up through calling tests from
 * the target, starting at that depth. Both walks read the graph through getCalledTestIssues and
 * getCallingTestIssues, which first check that the issue exists and can be viewed. createTestCall
 * runs this check before inserting the call step and notifying the field service.
 */
package com.soldara.raven.service.modulartests.impl;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.exception.TestCallException;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.modulartests.factory.TestStepCallBeanFactory;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.repository.modulartests.TestCallRepository;
import com.soldara.raven.rest.internal.ravencustomfield.beans.CallingTestIssuesInfo;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.modulartests.ModularTestsManager;
import com.soldara.raven.service.modulartests.ModularTestsService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

public class ModularTestsServiceImpl implements ModularTestsService {

    /**
     * validateCall rejects a target whose stored direct calls number this many or more, so 99
     * passes and 100 fails.
     */
    public static final int MAX_DIRECT_CALL_STEPS = 100;
    /**
     * Passing this as the target id makes validateCall skip the direct-call limit check.
     */
    public static final long NO_TEST_CALL_ID = -1L;
    /**
     * Both walks fail once the depth they are given exceeds this, so depth 5 is allowed and depth
     * 6 is rejected.
     */
    public static final int MAX_CALL_DEPTH = 5;
    public static final int MAX_TOTAL_CALL_STEPS = 200;
    /**
     * findMaxCallDepth gives the source test this depth, so a source that calls nothing yields
     * depth 1.
     */
    public static final int INITIAL_CALL_DEPTH = 1;

    private final ModularTestsManager modularTestsManager;
    private final TestStepCallBeanFactory testStepCallBeanFactory;
    private final RavenFieldManager ravenFieldManager;
    private final PermissionService permissionService;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final TestCallRepository testCallRepository;

    public ModularTestsServiceImpl(ModularTestsManager modularTestsManager,
                                   TestStepCallBeanFactory testStepCallBeanFactory,
                                   RavenFieldManager ravenFieldManager, PermissionService permissionService,
                                   IssueManager issueManager,
                                   I18nHelper i18nHelper, TestCallRepository testCallRepository) {
        this.modularTestsManager = modularTestsManager;
        this.testStepCallBeanFactory = testStepCallBeanFactory;
        this.ravenFieldManager = ravenFieldManager;
        this.permissionService = permissionService;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.testCallRepository = testCallRepository;
    }


    @Override
    public ServiceResultBean<CallingTestIssuesInfo> getCallingTestIssues(long testId) {

        MutableIssue callingIssue = this.issueManager.getIssueObject(testId);

        // A missing issue yields 404, which both graph walks treat as a dead end; the 401 below
        // makes them throw TestCallException instead.
        if (callingIssue == null) {
            return ServiceResultBean.error(i18nHelper.getText("view-issue-test-section.steps.keynotfound", testId), Response.Status.NOT_FOUND.getStatusCode());
        }

        if (!this.permissionService.hasViewPermission(callingIssue)) {
            return ServiceResultBean.error(i18nHelper.getText("admin.errors.issues.no.permission.to.view"), Response.Status.UNAUTHORIZED.getStatusCode());
        }

        // Ids of the tests that call testId, wrapped in the same bean type that
        // getCalledTestIssues uses for the opposite direction.
        Set<Long> callingIssues = this.modularTestsManager.getCallingTestIds(testId);
        CallingTestIssuesInfo callingTestIssuesInfo = new CallingTestIssuesInfo(callingIssues);

        return ServiceResultBean.success(callingTestIssuesInfo);
    }

    @Override
    public ServiceResultBean<CallingTestIssuesInfo> getCalledTestIssues(long testId) {

        MutableIssue calledTestIssue = this.issueManager.getIssueObject(testId);

        if (calledTestIssue == null) {
            return ServiceResultBean.error(i18nHelper.getText("view-issue-test-section.steps.keynotfound", testId), Response.Status.NOT_FOUND.getStatusCode());
        }

        if (!this.permissionService.hasViewPermission(calledTestIssue)) {
            return ServiceResultBean.error(i18nHelper.getText("admin.errors.issues.no.permission.to.view"), Response.Status.UNAUTHORIZED.getStatusCode());
        }

        // Ids of the tests that testId calls; callers read them back through getCallingIssues.
        Set<Long> callingIssues = this.modularTestsManager.getCalledTestIds(testId);
        CallingTestIssuesInfo callingTestIssuesInfo = new CallingTestIssuesInfo(callingIssues);

        return ServiceResultBean.success(callingTestIssuesInfo);
    }


    @Override
    public int countTestCalls(long testId) {
        return this.testCallRepository.countTestCalls(testId);
    }


    @Override
    public ServiceResultBean<Integer> validateCallChain(long sourceTestId, long targetTestId) {
        // Always applies the direct-call limit; createTestCall passes the called test as the
        // source and the caller as the target.
        return validateCall(sourceTestId, targetTestId, true);
    }

    @Override
    public ServiceResultBean<Integer> validateCall(long sourceTestId, long targetTestId, boolean checkStepLimit) {
        //Checks for obvious error of call itself
        if (sourceTestId == targetTestId) {
            // A test calling itself is rejected before any repository lookup.
            return ServiceResultBean.error(i18nHelper.getText("raven.modular-tests.test-call.same-test.error"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        //Checks if limiting exceeding 100 test steps on direct test calls
        if (checkStepLimit && targetTestId != NO_TEST_CALL_ID) {
            // Counts the direct calls stored for the target, which from createTestCall is the
            // caller issue that gains the new step.
            List<TestCall> testCalls = this.testCallRepository.getDirectTestCalls(targetTestId);
            if (testCalls.size() >= MAX_DIRECT_CALL_STEPS) {
                return ServiceResultBean.error(i18nHelper.getText("raven.modular-tests.test-call.more-than-100-direct-call-test-steps.error", MAX_DIRECT_CALL_STEPS), ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }

        //Find the max call depth, and also checks for circular dependencies
        Set<Long> visitedTestIds = new HashSet<Long>();
        // A fresh visited set is used for each validation; the walk copies it for every branch, so
        // it only ever holds the current path.
        ServiceResultBean<Integer> maxCallDepthResult = findMaxCallDepth(sourceTestId, targetTestId, INITIAL_CALL_DEPTH, visitedTestIds);

        if (maxCallDepthResult.hasErrors()) {
            // Several branches can report the same message, such as the max-depth error, so the
            // messages are put into a set to drop duplicates.
            maxCallDepthResult.getErrorCollection().setErrorMessages(new HashSet<String>(maxCallDepthResult.getErrorCollection().getErrorMessages()));
            return maxCallDepthResult;
        }

        //Checks for max call depth
        ServiceResultBean<Integer> collectCallErrorsResult = collectCallErrors(targetTestId, maxCallDepthResult.getResult(), new HashSet<Long>());

        // The upward walk starts at the downward maximum, so the whole chain through the new call
        // is measured; for example, 3 levels below plus one caller above gives depth 4.
        if (collectCallErrorsResult.hasErrors()) {
            collectCallErrorsResult.getErrorCollection().setErrorMessages(new HashSet<String>(collectCallErrorsResult.getErrorCollection().getErrorMessages()));
        }

        // On success the result holds the deepest downward depth, because collectCallErrors
        // returns the depth it was given.
        return collectCallErrorsResult;
    }

    /**
     * Depth-first walk down the tests that sourceTestId calls. It returns an error if targetTestId
     * is reached, which would form a cycle once the new call exists, or if the depth passes
     * MAX_CALL_DEPTH; otherwise it returns the greatest depth reached. Example: A calls B and B
     * calls C, so validating X calling A gives A=1, B=2, C=3, and the result is 3.
     */
    @NotNull
    private ServiceResultBean<Integer> findMaxCallDepth(long sourceTestId, long targetTestId, int callDepth, Set<Long> visitedTestIds) {

        // A test already on this path returns the current depth, so a cycle that does not involve
        // the target ends here instead of recursing forever.
        if (visitedTestIds.contains(sourceTestId)) {
            return ServiceResultBean.success(callDepth);
        } else {
            visitedTestIds.add(sourceTestId);
        }

        // Reaching the target from the source means the target would end up calling itself through
        // the new call.
        if (sourceTestId == targetTestId) {
            return ServiceResultBean.error(i18nHelper.getText("raven.modular-tests.test-call.circular-dependency.error"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (callDepth > MAX_CALL_DEPTH) {
            return ServiceResultBean.error(i18nHelper.getText("raven.modular-tests.test-call.max-depth-surpassed.error", MAX_CALL_DEPTH), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        ServiceResultBean<CallingTestIssuesInfo> calledTestIssuesResult = getCalledTestIssues(sourceTestId);

        if (calledTestIssuesResult.hasErrors()) {
            // A missing test counts as a leaf, while any other lookup failure, such as missing
            // view permission, aborts the whole validation with an exception.
            if (calledTestIssuesResult.getHttpStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                return ServiceResultBean.success(callDepth);
            }

            throw new TestCallException("Error getting call issues: " + joinErrorMessages(calledTestIssuesResult));
        }

        CallingTestIssuesInfo callingTestIssuesInfo = calledTestIssuesResult.getResult();
        Set<Long> calledTestIssues = callingTestIssuesInfo.getCallingIssues();

        if (calledTestIssues.isEmpty()) {
            return ServiceResultBean.success(callDepth);
        }

        // Each child gets its own copy of the visited set and a depth one more than its parent's,
        // so a test reachable through two branches is walked in both.
        return calledTestIssues.stream()
                .map(calledTestIssue -> findMaxCallDepth(calledTestIssue, targetTestId, callDepth + 1, new HashSet<Long>(visitedTestIds)))
                .reduce((serviceResult1, serviceResult2) -> {
                    // Merging changes the first result's errors in place: once any branch has an
                    // error, the combined result is an error holding every branch's messages;
                    // otherwise the larger depth wins.
                    serviceResult1.getErrorCollection().addErrorCollection(serviceResult2.getErrorCollection());

                    if (serviceResult1.hasErrors()) {
                        return ServiceResultBean.error(serviceResult1.getErrorCollection());
                    }

                    return ServiceResultBean.success(Integer.max(serviceResult1.getResult(), serviceResult2.getResult()));
                })
                .orElse(ServiceResultBean.error(i18nHelper.getText("raven-modular-tests.validation-error"), ErrorCollection.Reason.SERVER_ERROR));
    }

    /**
     * Walks up through the tests that call testId, adding one per level, and collects an error
     * from every branch whose depth exceeds MAX_CALL_DEPTH. There is no check against a target
     * here, only the visited set for the current path. On success it returns the depth it was
     * given, not the deepest one reached.
     */
    private ServiceResultBean<Integer> collectCallErrors(long testId, int callDepth, Set<Long> visitedTestIds) {
        if (visitedTestIds.contains(testId)) {
            return ServiceResultBean.success(callDepth);
        } else {
            visitedTestIds.add(testId);
        }

        if (callDepth > MAX_CALL_DEPTH) {
            return ServiceResultBean.error(i18nHelper.getText("raven.modular-tests.test-call.max-depth-surpassed.error", MAX_CALL_DEPTH), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        ServiceResultBean<CallingTestIssuesInfo> callingTestIssuesResult = getCallingTestIssues(testId);

        if (callingTestIssuesResult.hasErrors()) {
            if (callingTestIssuesResult.getHttpStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                return ServiceResultBean.success(callDepth);
            }

            throw new TestCallException("Error getting call issues: " + joinErrorMessages(callingTestIssuesResult));
        }

        CallingTestIssuesInfo callingTestIssuesInfo = callingTestIssuesResult.getResult();
        // These are the callers of testId, read through the bean's getCallingIssues.
        Set<Long> calledTestIssues = callingTestIssuesInfo.getCallingIssues();

        if (calledTestIssues.isEmpty()) {
            return ServiceResultBean.success(callDepth);
        }

        SimpleErrorCollection errorCollection = new SimpleErrorCollection();

        // Error messages from all caller branches are flattened into one collection, and
        // successful branches are dropped.
        calledTestIssues.stream()
                .map(calledTestIssue -> collectCallErrors(calledTestIssue, callDepth + 1, new HashSet<Long>(visitedTestIds)))
                .filter(ServiceResultBean::hasErrors)
                .map(ServiceResultImpl::getErrorCollection)
                .map(ErrorCollection::getErrorMessages)
                .flatMap(Collection::stream)
                .forEach(errorCollection::addErrorMessage);

        if (errorCollection.hasAnyErrors()) {
            return ServiceResultBean.error(errorCollection);
        }

        return ServiceResultBean.success(callDepth);
    }

    private String joinErrorMessages(ServiceResultBean<CallingTestIssuesInfo> calledTestIssuesResult) {
        // Joins the messages with commas to build the TestCallException text.
        return String.join(", ", calledTestIssuesResult.getErrorCollection().getErrorMessages());
    }

    @Override
    public ServiceResultBean<Integer> createTestCall(Issue fromTestIssue, Issue toTestIssue, int stepPosition, int testVersionId) {
        // The called test is the source and the caller is the target, so the downward walk starts
        // at toTestIssue and fails if it reaches fromTestIssue.
        ServiceResultBean<Integer> validateCreateCallResult = validateCallChain(toTestIssue.getId(), fromTestIssue.getId());

        if (validateCreateCallResult.hasErrors()) {
            return ServiceResultBean.error(validateCreateCallResult.getErrorCollection());
        }

        FieldValuesBean testCall = this.testStepCallBeanFactory.createStepCallInsertionBean(stepPosition, fromTestIssue.getId(), toTestIssue.getId(), testVersionId);
        // Fetched from the OSGi container on each call rather than held as a field.
        RavenFieldService ravenFieldService = ComponentAccessor.getOSGiComponentInstanceOfType(RavenFieldService.class);

        // When the manager yields a step id, the field service is told the values were saved and
        // the id is returned; an empty result becomes a server error naming the caller issue id.
        return ravenFieldManager.createTestStep(testCall, fromTestIssue.getId())
                .peek(stepId -> ravenFieldService.onFieldValuesSaved(fromTestIssue, stepId, testCall.getTestVersionId()))
                .map(ServiceResultBean::success)
                .orElse(ServiceResultBean.error(i18nHelper.getText("raven.modular-tests.test-call.create-test-call.error", fromTestIssue.getId()), ErrorCollection.Reason.SERVER_ERROR));
    }

}
