package com.soldara.raven.rest.api.helper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class RequestValidationHelperImpl implements RequestValidationHelper {

    private final ProjectManager projectManager;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final I18nHelper i18nHelper;

    public RequestValidationHelperImpl(ProjectManager projectManager, IssueManager issueManager,
                                       RavenIssueTypeService issueTypeService, I18nHelper i18nHelper) {
        this.projectManager = projectManager;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public ErrorCollection validateImportRequest(ExecutionResultBean executionResultBean, ImportRequest importRequest) {
        // Errors are collected rather than returned at the first one, so the caller sees every
        // problem of the request.
        ErrorCollection errors = new SimpleErrorCollection();
        // With no request there is nothing to check, and an empty collection means the request
        // passed.
        if (importRequest == null) {
            return errors;
        }

        String requestKey = importRequest.getTestExecutionKey();
        String resultsKey = executionResultBean == null ? null : executionResultBean.getTestExecutionKey();
        // A mismatch is only reported when both keys are given; a blank on either side is no
        // conflict. The keys are compared with case.
        if (StringUtils.isNoneBlank(requestKey, resultsKey) && !StringUtils.equals(requestKey, resultsKey)) {
            errors.addErrorMessage(i18nHelper.getText("import-execution.error.test-execution-key-mismatch", requestKey, resultsKey));
        }
        if (StringUtils.isNotBlank(requestKey)) {
            Issue testExecution = issueManager.getIssueObject(requestKey);
            // A missing issue and an issue that is not a test execution give the same not-found
            // message.
            if (testExecution == null || !issueTypeService.isExecutionIssue(testExecution)) {
                errors.addErrorMessage(i18nHelper.getText("import-execution.error.test-execution-not-found", requestKey));
            }
        }

        String projectKey = importRequest.getProjectKey();
        if (StringUtils.isNotBlank(projectKey) && projectManager.getProjectObjByKey(projectKey) == null) {
            errors.addErrorMessage(i18nHelper.getText("import-execution.error.project-not-found", projectKey));
        }

        // Blank plan keys are skipped; every other key that is not a test plan adds its own error.
        Optional.ofNullable(importRequest.getTestPlanKeys()).ifPresent(keys -> keys.stream()
                .filter(StringUtils::isNotBlank)
                .filter(key -> !issueTypeService.isTestPlan(issueManager.getIssueObject(key)))
                .forEach(key -> errors.addErrorMessage(i18nHelper.getText("import-execution.error.test-plan-not-found", key))));
        return errors;
    }
}
