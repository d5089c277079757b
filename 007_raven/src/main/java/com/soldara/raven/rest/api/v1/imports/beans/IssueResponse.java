package com.soldara.raven.rest.api.v1.imports.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;

/**
 * The outcome of creating or finding an issue during an import: the issue, or the errors.
 */
public interface IssueResponse {

    /**
     * In the shown implementations, true exactly when there are no errors. The issue may still be
     * null.
     */
    boolean isValid();

    Issue getIssue();

    ErrorCollection getErrorCollection();
}
