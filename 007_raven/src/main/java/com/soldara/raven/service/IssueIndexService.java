package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.task.context.Context;
import com.soldara.raven.RavenComponent;

import java.util.Collection;

/**
 * Reindexes issues in the host's search index after Raven changed data that its fields show.
 */
@RavenComponent
public interface IssueIndexService {
    /**
     * The flags choose whether comments and change history are indexed along with the issue.
     */
    void reindexIssue(Issue issue, boolean includeComments, boolean includeChangeHistory);

    /**
     * Same as {@link #reindexIssue}.
     */
    void reindex(Issue issue, boolean includeComments, boolean includeChangeHistory);

    /**
     * Reindexes the issues; the elements are issues or issue ids.
     */
    void reindexIssues(Collection<?> issuesOrIds);

    /**
     * Context is the host's task context, used to report progress over the batch.
     */
    void reindexIssues(Collection<Issue> issues, Context context, boolean includeComments, boolean includeChangeHistory);
}
