// Stand-in for the Jira host API (com.atlassian.jira.rest.v2.issue).
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.operation.IssueOperations;

/**
 * The operation context of the issue create screen.
 */
public class CreateIssueOperationContext
{
    public IssueOperation getIssueOperation()
    {
        return IssueOperations.CREATE_ISSUE_OPERATION;
    }
}
