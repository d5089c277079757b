package com.soldara.raven.service.impl.result;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;

/**
 * The outcome of an import of execution results: the test execution written, and the errors met.
 */
public class ImportResult {
    private final ErrorCollection errorCollection;
    private Issue issue;

    /**
     * The issue starts null and stays so until setIssue is called.
     */
    public ImportResult(ErrorCollection errorCollection) {
        this.errorCollection = errorCollection;
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }
}
