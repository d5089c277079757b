package com.soldara.raven.rest.api.v1.issue.response;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.rest.api.v1.imports.beans.IssueCreationResult;

/**
 * The outcome of creating or updating an issue through the issue service.
 */
public class IssueResponse extends IssueCreationResult {

    private IssueResponse(Issue issue, ErrorCollection errorCollection) {
        // No update data is kept, so getIssueUpdateBean returns null for every response of this
        // kind.
        super(issue, errorCollection, null);
    }

    public static IssueResponse fromIssue(Issue issue) {
        return new IssueResponse(issue, null);
    }

    /**
     * A null collection becomes an empty one, which makes the response valid with no issue.
     */
    public static IssueResponse fromErrors(ErrorCollection errorCollection) {
        return new IssueResponse(null, errorCollection);
    }
}
