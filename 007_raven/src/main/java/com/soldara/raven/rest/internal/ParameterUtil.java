package com.soldara.raven.rest.internal;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.rest.helpers.GadgetTitleParameter;
import com.soldara.raven.rest.internal.chart.ChartPriorityException;

import java.util.Optional;

/**
 * Parses and validates the query parameters of the report and chart resources.
 */
@RavenComponent
public interface ParameterUtil {

    /**
     * The priority with the given id or name; empty for a blank value.
     *
     * @throws ChartPriorityException when no priority matches
     */
    Optional<Priority> findPriority(String priority) throws ChartPriorityException;

    /**
     * Same as findPriority.
     */
    Optional<Priority> parsePriority(String priority) throws ChartPriorityException;

    /**
     * Empty for a blank key, and also when no project has the key.
     */
    Optional<Project> findProject(String projectKey);

    /**
     * The version with the given id; empty for a null id.
     *
     * @throws ChartPriorityException when no version has the id
     */
    Optional<Version> getVersion(Long versionId) throws ChartPriorityException;

    /**
     * The issue with the given key, which must be of the given type; empty for a blank key.
     *
     * @throws ChartPriorityException when the issue is missing or of another type
     */
    Optional<Issue> getIssue(String issueKey, RavenIssueType issueType) throws ChartPriorityException;

    /**
     * Empty when the name matches no scope.
     */
    Optional<GadgetTitleParameter> parseExecScope(String execScope);

    /**
     * A positive number of results; empty when missing or not a positive number.
     */
    Optional<Integer> parseNumberResults(String numberResults);

    /**
     * The issue key for a key or an issue id.
     */
    String resolveIssueKey(String issueKeyOrId);

    /**
     * Same as resolveIssueKey.
     */
    String toIssueKey(String issueKeyOrId);

    /**
     * An error on the parameter when the execution scope is the test plan scope and the key names
     * no test plan.
     */
    Optional<ValidationError> validateExecScope(String parameterName, String execScope, String testPlanKey);

    /**
     * Same as validateExecScope.
     */
    Optional<ValidationError> validateExecutionScope(String parameterName, String execScope, String testPlanKey);

    Optional<ValidationError> validateScopeParameter(String parameterName, String execScope, String testPlanKey);

    /**
     * A literal null as the third argument is ambiguous between this overload and the Long one and
     * will not compile. Cast the null to String or Long.
     */
    Optional<ValidationError> validateParameter(String parameterName, String execScope, String testPlanKey);

    /**
     * An error on the parameter when the execution scope is the version scope and the id names no
     * version.
     */
    Optional<ValidationError> validateParameter(String parameterName, String execScope, Long versionId);

    /**
     * An error on the parameter when the saved filter id is missing, not a number or names no
     * filter.
     */
    Optional<ValidationError> validateParameter(String parameterName, String savedFilterId);

    /**
     * An error on the parameter when the key is blank or names no issue.
     */
    Optional<ValidationError> validateIssueKey(String parameterName, String issueKey);
}
