package com.soldara.raven.rest.api.v1.imports.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * A test created, updated or found by an import, with the test version its run uses, or the errors.
 */
public class TestAssemblyResult implements IssueResponse {

    private final Issue issue;
    private final ErrorCollection errorCollection;
    private final Integer testVersionId;

    private TestAssemblyResult(Issue issue, ErrorCollection errorCollection, Integer testVersionId) {
        this.issue = issue;
        // A null error collection becomes an empty one, so a result from fromIssue is always
        // valid.
        this.errorCollection = errorCollection != null ? errorCollection : new SimpleErrorCollection();
        this.testVersionId = testVersionId;
    }

    public static TestAssemblyResult fromIssue(Issue issue, Integer testVersionId) {
        return new TestAssemblyResult(issue, null, testVersionId);
    }

    /**
     * Keeps the issue and errors the creation result returns, so this result is invalid whenever
     * that one was. Its issue may then be null.
     */
    public static TestAssemblyResult fromCreationResult(IssueResponse result, Integer testVersionId) {
        return new TestAssemblyResult(result.getIssue(), result.getErrorCollection(), testVersionId);
    }

    @Override
    public boolean isValid() {
        return !errorCollection.hasAnyErrors();
    }

    @Override
    public Issue getIssue() {
        return issue;
    }

    @Override
    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }
}
