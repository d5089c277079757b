// Stand-in for the Jira host: in-memory issue indexing.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingParams;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.task.context.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory search reads the issues of the issue manager as they are, so there is no index to rebuild: a
 * re-index checks that each issue is stored (a missing one fails with an {@link IndexException}), notes when it
 * was re-indexed, completes one task of the progress context per issue and counts the issues.
 */
public class InMemoryIssueIndexingService implements IssueIndexingService {

    private final IssueManager issueManager;
    private final Map<Long, Date> reindexed = new HashMap<>();

    public InMemoryIssueIndexingService(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    @Override
    public void reIndex(Issue issue, IssueIndexingParams issueIndexingParams) throws IndexException {
        reIndexIssueObjects(Collections.singletonList(issue), null, issueIndexingParams);
    }

    @Override
    public long reIndexIssueObjects(Collection<? extends Issue> issueObjects, IssueIndexingParams issueIndexingParams)
            throws IndexException {
        return reIndexIssueObjects(issueObjects, null, issueIndexingParams);
    }

    @Override
    public synchronized long reIndexIssueObjects(Collection<? extends Issue> issueObjects, Context context,
            IssueIndexingParams issueIndexingParams) throws IndexException {
        long count = 0;
        for (Issue issue : issueObjects) {
            Context.Task task = context == null ? null : context.start(issue);
            if (issue == null || issueManager.getIssueObject(issue.getId()) == null) {
                throw new IndexException("Cannot re-index an issue that is not stored: " + (issue == null ? null : issue.getKey()));
            }
            reindexed.put(issue.getId(), new Date());
            count++;
            if (task != null) {
                task.complete();
            }
        }
        return count;
    }

    /** Answers when the issue was last re-indexed, or null. */
    public synchronized Date getLastReindexed(Long issueId) {
        Date date = reindexed.get(issueId);
        return date == null ? null : new Date(date.getTime());
    }
}
