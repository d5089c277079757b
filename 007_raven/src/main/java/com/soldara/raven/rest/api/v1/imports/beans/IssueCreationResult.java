package com.soldara.raven.rest.api.v1.imports.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.soldara.raven.rest.internal.jira.IssueUpdateBean;

/**
 * An issue created, updated or found during an import, or the errors that prevented it, with the
 * update data given for it.
 */
public class IssueCreationResult implements IssueResponse {

    private final Issue issue;
    private final ErrorCollection errorCollection;
    private final IssueUpdateBean issueUpdateBean;

    /**
     * Protected so subclasses can pass errors in. The factories of this class never do.
     */
    protected IssueCreationResult(Issue issue, ErrorCollection errorCollection, IssueUpdateBean issueUpdateBean) {
        this.issue = issue;
        // A null error collection becomes an empty one, so isValid never meets null. A result
        // built only from an issue, or from no issue, counts as valid.
        this.errorCollection = errorCollection != null ? errorCollection : new SimpleErrorCollection();
        this.issueUpdateBean = issueUpdateBean;
    }

    public static IssueCreationResult withIssue(Issue issue, IssueUpdateBean issueUpdateBean) {
        return new IssueCreationResult(issue, null, issueUpdateBean);
    }

    /**
     * No issue exists yet; the update data is what it is to be created from.
     */
    public static IssueCreationResult withoutIssue(IssueUpdateBean issueUpdateBean) {
        return new IssueCreationResult(null, null, issueUpdateBean);
    }

    @Override
    public boolean isValid() {
        // Valid only means no errors. The issue may still be null, as withoutIssue gives.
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

    public IssueUpdateBean getIssueUpdateBean() {
        return issueUpdateBean;
    }
}
