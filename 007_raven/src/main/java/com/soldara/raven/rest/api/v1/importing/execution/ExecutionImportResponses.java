/*
 * Turns an ImportExecutionResult into a JAX-RS response. buildResponse first fills an
 * ExecutionImportResultBean through the private helpers, then picks the status from the result's
 * errors and whether a test execution issue exists. Error paths return only the serialized error
 * collection, while successful paths return the filled bean. Warnings change only what is logged,
 * not the response. Everything is static and keeps no shared state.
 */
package com.soldara.raven.rest.api.v1.importing.execution;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.WarningCollection;
import com.google.common.collect.Lists;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.IssueOperationService;
import com.soldara.raven.service.impl.result.ExecutionImportResultBean;
import com.soldara.raven.service.impl.result.ImportExecutionResult;
import com.soldara.raven.service.impl.result.TestExecIssueBean;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestExecutionImportBean;
import com.soldara.raven.service.ravenissueimport.importresultbeans.TestRunImportResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionImportResponses {

    private final static Logger logger = LoggerFactory.getLogger(ExecutionImportResponses.class);

    /**
     * Blocks instantiation, since every member is static.
     */
    private ExecutionImportResponses(){}

    /**
     * <p>Here the response is build based on the result of the import and the http response status
     * is generated as follows:</p>
     *
     * <ul>
     *     <li><b>200</b> if import was successful and it got no errors</li>
     *     <li><b>400</b> if import got errors and there is no test execution issue</li>
     *     <li>otherwise the status of the worst error reason, or <b>200</b> if there is none</li>
     * </ul>
     * <p>If the status code is <b>200</b>, there is the possibility of getting warnings.</p>
     */
    public static Response buildResponse(ImportExecutionResult result) {
        // The bean is built before the status is chosen because both 200 paths return it; error
        // responses carry only the error JSON, so the bean is discarded there.
        ExecutionImportResultBean resultBean = new ExecutionImportResultBean();
        resultBean.setInfoMessages(result.getInfoMessages());
        resultBean.setTestExecIssue(buildTestExecIssue(result));
        resultBean.setTestIssues(findTestIssue(result));
        // Test run results are filled in only when the result has warnings and stay null
        // otherwise.
        resultBean.setTestRunImportResults(getTestRunImportResults(result));
        // Receives the test import's flattened error messages, or null when there are none.
        resultBean.setTestImportResults(collectErrorMessages(result));

        if (result.hasErrors()) {
            // Serialized once so the same JSON serves both the debug log and the error body.
            String errors = new ErrorMessageBean(result.getErrorCollection()).toJson();

            logger.debug("Import execution result finished with errors: {}", errors);

            if (result.getTestExecution() == null) {
                return ResponseHelper.buildErrorResponse(Response.Status.BAD_REQUEST,
                        MediaType.APPLICATION_JSON_TYPE, errors);
            } else {
                // getWorstReason picks the most severe reason attached to the errors. It yields
                // null when errors carry no reason, and then the request still gets 200 with the
                // bean despite the errors.
                ErrorCollection.Reason reason  = ErrorCollection.Reason.getWorstReason(result.getErrorCollection().getReasons());
                if (reason == null) {
                    return Response.ok().entity(resultBean).type(MediaType.APPLICATION_JSON_TYPE).build();
                }
                // The reason's numeric status becomes the response status, so a reason carrying
                // 404 produces a 404 error response with the error JSON.
                return ResponseHelper.buildErrorResponse(Response.Status.fromStatusCode(reason.getHttpStatusCode()),
                        MediaType.APPLICATION_JSON_TYPE, errors);
            }
        }

        if (result.hasWarnings()) {
            // Warnings are formatted only for the debug log; the response body is identical to the
            // no-warning case.
            String warnings = formatWarnings(result.getWarningCollection());

            logger.debug("Import execution result completed with warnings: {}", warnings);

            return Response.ok(resultBean).build();
        }
        logger.debug("Import execution result completed successfully.");

        return Response.ok(resultBean).build();
    }

    @Nullable
    private static List<String> collectErrorMessages(ImportExecutionResult result) {
        // Null when there is no test import result, when its collection has no errors, or when
        // flattening yields an empty list. Null is kept out of the bean rather than sent as an
        // empty list.
        return result.getTestImportResult()
                .map(IssueOperationService.OperationResult::getErrorCollection)
                .filter(ErrorCollection::hasAnyErrors)
                .map(ExecutionImportResponses::toErrorList)
                .filter(CollectionUtils::isNotEmpty)
                .orElse(null);
    }

    private static TestExecIssueBean buildTestExecIssue(ImportExecutionResult result) {
        // Null when the result has no test execution issue, leaving that field of the bean empty.
        return Optional.ofNullable(result.getTestExecution())
                .map(ExecutionImportResponses::buildTestExecIssueBean).orElse(null);
    }

    private static TestExecIssueBean buildTestExecIssueBean(Issue testExecution) {
        // JiraBaseUrls is looked up from OSGi on every call. The self link is the base URL
        // followed by /rest/api/2/issue/ and the numeric id, so id 10001 ends in
        // /rest/api/2/issue/10001.
        JiraBaseUrls jiraBaseUrls = ComponentAccessor.getOSGiComponentInstanceOfType(JiraBaseUrls.class);
        String id = testExecution.getId().toString();
        String key = testExecution.getKey();
        String selfLink = jiraBaseUrls.baseUrl() + "/rest/api/2/issue/" + id;
        return new TestExecIssueBean(id, key, selfLink);
    }


    /**
     * The test execution import is returned only when it has tests; an absent import or one
     * without tests gives null.
     */
    private static TestExecutionImportBean findTestIssue(ImportExecutionResult result) {
        return result.getTestExecutionImport()
                .filter(TestExecutionImportBean::hasTests)
                .orElse(null);
    }

    private static List<TestRunImportResult> getTestRunImportResults(ImportExecutionResult result) {
        if(result.hasWarnings())
            return  result.getTestRunImport().getTestRunImportResults();
        return null;
    }


    private static String formatErrors(ErrorCollection errorCollection) {
        StringBuilder errorsStringBuilder = new StringBuilder();
        for (String error : errorCollection.getErrorMessages()) {
            errorsStringBuilder.append(error).append("\n");
        }
        for (Map.Entry<String, String> entry : errorCollection.getErrors().entrySet()) {
            errorsStringBuilder.append(entry.getKey()).append(": ")
                    .append(entry.getValue()).append("\n");
        }
        return errorsStringBuilder.toString();
    }

    /**
     * General messages come first, then each field error as "key: value", so field summary with
     * message required becomes "summary: required". The returned list cannot be modified.
     */
    private static List<String> toErrorList(@Nonnull ErrorCollection errorCollection) {
        List<String> errorList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(errorCollection.getErrorMessages())) {
            errorList.addAll(errorCollection.getErrorMessages());
        }

        if (MapUtils.isNotEmpty(errorCollection.getErrors())) {
            errorCollection.getErrors().forEach((key, value) -> errorList.add(key + ": " + value));
        }

        return Collections.unmodifiableList(errorList);
    }

    /**
     * Each warning is followed by a newline, so two warnings give two lines and an empty
     * collection gives an empty string.
     */
    private static String formatWarnings(WarningCollection warningCollection) {
        StringBuilder warningsStringBuilder = new StringBuilder();
        for (String warning : warningCollection.getWarnings()) {
            warningsStringBuilder.append(warning).append("\n");
        }
        return warningsStringBuilder.toString();
    }

}
