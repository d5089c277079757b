package com.soldara.raven.rest.internal.jira;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.ErrorCollection;

/**
 * The issue input parameters built from an issue update request, or the errors in the request.
 */
public class IssueInputParametersResult {

    /**
     * Both are kept even when errors were found, so callers check the error collection before they
     * use the parameters.
     */
    private final IssueInputParameters parameters;
    private final ErrorCollection errorCollection;

    public IssueInputParametersResult(IssueInputParameters parameters, ErrorCollection errorCollection) {
        this.parameters = parameters;
        this.errorCollection = errorCollection;
    }

    public IssueInputParameters getParameters() {
        return parameters;
    }

    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }
}
