// Stand-in for the Jira host API (com.atlassian.jira.issue.index).
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.task.context.Context;

import java.util.Collection;

/**
 * The host's issue indexing.
 */
public interface IssueIndexingService {

    void reIndex(Issue issue, IssueIndexingParams issueIndexingParams) throws IndexException;

    long reIndexIssueObjects(Collection<? extends Issue> issueObjects, IssueIndexingParams issueIndexingParams)
            throws IndexException;

    long reIndexIssueObjects(Collection<? extends Issue> issueObjects, Context context,
            IssueIndexingParams issueIndexingParams) throws IndexException;
}
