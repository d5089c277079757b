package com.soldara.raven.util.spliterators;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.soldara.wrapper.IssueSearcher;

import java.util.List;
import java.util.Spliterator;

/**
 * The same paging scheme as JqlBatchSpliterator, but only ids are fetched, not whole issues.
 */
class JqlIdsBatchSpliterator extends ArrayBasedBatchSpliterator<Long> {


    private static final int BATCH_SIZE = 1000;
    private final IssueSearcher issueSearcher;
    private final Query query;
    private final ApplicationUser user;

    /**
     * JQL Search batch Spliterator.
     *
     * @param issueSearcher A valid IssueSearcher implementation.
     * @param query         A provided JQL Query to be used to fetch data.
     */
    public JqlIdsBatchSpliterator(IssueSearcher issueSearcher, ApplicationUser user, Query query, int batchSize) {
        super(Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED, batchSize);

        // Null arguments fail with IllegalArgumentException here, but with NullPointerException in
        // JqlBatchSpliterator.
        if (issueSearcher == null) throw new IllegalArgumentException("issueSearcher is null");
        if (query == null) throw new IllegalArgumentException("Query is null");
        if (user == null) throw new IllegalArgumentException("ApplicationUser is null");

        this.issueSearcher = issueSearcher;
        this.query = query;
        this.user = user;
    }

    /**
     * JQL Search batch Spliterator.
     *
     * @param issueSearcher A valid IssueSearcher implementation.
     * @param user          A valid Application User
     * @param query         A valid jql query.
     */
    public JqlIdsBatchSpliterator(IssueSearcher issueSearcher, ApplicationUser user, Query query) {
        this(issueSearcher, user, query, BATCH_SIZE);
    }

    @Override
    Long[] getNextChunk() {
        try {
            // nextRow is a multiple of the batch size whenever this runs, so a page-aligned start
            // keeps the offset exact, for example 2000 with pages of 1000.
            PagerFilter pagerFilter = PagerFilter.newPageAlignedFilter(nextRow.get(), getBatchSize());

            List<Long> ids = issueSearcher.searchIssueIds(query, user, pagerFilter);

            return ids.toArray(new Long[]{});

        } catch (SearchException e) {
            throw new ChunkProcessingException(e);
        }
    }

}
