package com.soldara.raven.util.spliterators;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.soldara.wrapper.IssueSearcher;

import java.util.Spliterator;

/**
 * Handles the flat map operators of small row counts returned by a JQL query.
 * <p>
 * Package visibility constructor. It's strongly recommended to use
 * the DataAccessStreams when dealing with batched streams.
 *
 * @param <T> Must be a valid class of the data being returned by the search.
 */
public class JqlBatchSpliterator<T> extends ArrayBasedBatchSpliterator<T> {

    /**
     * The page size used when the three-argument constructor is called.
     */
    private static final int BATCH_SIZE = 1000;
    private final IssueSearcher issueSearcher;
    private final Query query;
    private final ApplicationUser user;

    /**
     * JQL Search batch Spliterator.
     *
     * @param issueSearcher  A valid IssueSearcher implementation.
     * @param query          A provided JQL Query to be used to fetch data.
     */
    private JqlBatchSpliterator(IssueSearcher issueSearcher, ApplicationUser user, Query query, int batchSize) {
        // The only other constructor is this private one, so every instance uses BATCH_SIZE.
        super(Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED, batchSize);

        if (issueSearcher == null) throw new NullPointerException("IssueSearcher is null");
        if (query == null) throw new NullPointerException("Query is null");
        if (user == null) throw new NullPointerException("ApplicationUser is null");

        this.issueSearcher = issueSearcher;
        this.query = query;
        this.user = user;
    }

    /**
     * JQL Search batch Spliterator.
     *
     * @param issueSearcher  A valid IssueSearcher implementation.
     * @param user           A valid Application User
     * @param query          A valid jql query.
     */
    JqlBatchSpliterator(IssueSearcher issueSearcher, ApplicationUser user, Query query) {
        this(issueSearcher, user, query, BATCH_SIZE);
    }

    @Override
    T[] getNextChunk() {
        try {
            // A page-aligned filter puts the start at a multiple of the page size. Since fetches
            // only happen at multiples of getBatchSize, the start stays nextRow. The cast is
            // unchecked, so T must match the search results' runtime type.
            return (T[]) issueSearcher.search(query, user, PagerFilter.newPageAlignedFilter(nextRow.get(), getBatchSize())).getResults().toArray();
        } catch (SearchException e) { throw new ChunkProcessingException(e); }
    }

}
