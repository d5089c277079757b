package com.soldara.raven.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingParams;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.task.context.Context;
import com.soldara.raven.service.IssueIndexService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reindexes through the host's indexing service; index failures are logged, never thrown.
 */
public class IssueIndexServiceImpl implements IssueIndexService {
    private static final Logger logger = LoggerFactory.getLogger(IssueIndexServiceImpl.class);

    private final IssueIndexingService issueIndexingService;
    private final IssueManager issueManager;

    public IssueIndexServiceImpl(final IssueIndexingService issueIndexingService, final IssueManager issueManager) {
        this.issueIndexingService = issueIndexingService;
        this.issueManager = issueManager;
    }

    @Override
    public void reindexIssue(final Issue issue, final boolean includeComments, final boolean includeChangeHistory) {
        // A null issue is ignored rather than reported.
        if (issue == null) {
            return;
        }
        try {
            issueIndexingService.reIndex(issue, params(includeComments, includeChangeHistory));
        } catch (IndexException | RuntimeException e) {
            logger.error("Could not reindex issue {}", issue.getKey(), e);
        }
    }

    @Override
    public void reindex(final Issue issue, final boolean includeComments, final boolean includeChangeHistory) {
        reindexIssue(issue, includeComments, includeChangeHistory);
    }

    /**
     * Elements may be Issue objects, numeric ids or string keys. Any other element, and any id or
     * key that resolves to no issue, is dropped.
     */
    @Override
    public void reindexIssues(final Collection<?> issuesOrIds) {
        if (issuesOrIds == null || issuesOrIds.isEmpty()) {
            return;
        }
        final List<Issue> issues = issuesOrIds.stream()
                .map(this::toIssue)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Nothing is sent to the indexer when no element resolved to an issue.
        if (issues.isEmpty()) {
            return;
        }
        try {
            // Bulk reindexing never includes comments or change history.
            issueIndexingService.reIndexIssueObjects(issues, params(false, false));
        } catch (IndexException | RuntimeException e) {
            logger.error("Could not reindex {} issues", issues.size(), e);
        }
    }

    @Override
    public void reindexIssues(final Collection<Issue> issues, final Context context, final boolean includeComments,
            final boolean includeChangeHistory) {
        // A null or empty collection is a no-op, and the context is not used.
        if (issues == null || issues.isEmpty()) {
            return;
        }
        try {
            issueIndexingService.reIndexIssueObjects(issues, context, params(includeComments, includeChangeHistory));
        } catch (IndexException | RuntimeException e) {
            logger.error("Could not reindex {} issues", issues.size(), e);
        }
    }

    private Issue toIssue(final Object issueOrId) {
        if (issueOrId instanceof Issue) {
            return (Issue) issueOrId;
        }
        if (issueOrId instanceof Number) {
            return issueManager.getIssueObject(((Number) issueOrId).longValue());
        }
        if (issueOrId instanceof String) {
            return issueManager.getIssueObject((String) issueOrId);
        }
        return null;
    }

    private static IssueIndexingParams params(final boolean includeComments, final boolean includeChangeHistory) {
        return IssueIndexingParams.builder()
                .setComments(includeComments)
                .setChangeHistory(includeChangeHistory)
                .build();
    }
}
