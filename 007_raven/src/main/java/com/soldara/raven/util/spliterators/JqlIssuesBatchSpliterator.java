/*
 * Fetches Jira issues that match a query one page at a time so they can be streamed. Each
 * getNextChunk call asks the issue searcher, as the fixed user, for one page that starts at the
 * inherited nextRow position and holds batchSize rows, and returns that page as an array. The
 * searcher, user and query are checked once in the constructor and reused for every page.
 */
package com.soldara.raven.util.spliterators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.soldara.wrapper.IssueSearcher;

import java.util.Spliterator;

/**
 * A {@link java.util.Spliterator} that execute queries multiple times and splits their results in batches. By default batches
 * have a 1000 elements.
 * 
 *
 */

public class JqlIssuesBatchSpliterator extends ArrayBasedBatchSpliterator<Issue> {

   /**
    * Page size used by the three-argument constructor.
    */
   private static final int BATCH_SIZE = 1000;

   private final IssueSearcher issueSearcher;
   private final Query query;
   private final ApplicationUser user;

   public JqlIssuesBatchSpliterator(IssueSearcher issueSearcher, ApplicationUser user, Query query, int batchSize) {
      // The results are reported to the base class as ordered and non-null, and the base class
      // also receives the batch size.
      super(Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.ORDERED, batchSize);

      if (issueSearcher == null) {
         throw new IllegalArgumentException("issueSearcher is null");
      }
      if (query == null) {
         throw new IllegalArgumentException("Query is null");
      }
      if (user == null) {
         throw new IllegalArgumentException("ApplicationUser is null");
      }
      this.issueSearcher = issueSearcher;
      this.query = query;
      this.user = user;
   }

   public JqlIssuesBatchSpliterator(IssueSearcher searcher, ApplicationUser user, Query query) {
      this(searcher, user, query, BATCH_SIZE);
   }

   @Override
   Issue[] getNextChunk() {
      try {
         // Builds a page-aligned filter from the current nextRow value and the batch size.
         final PagerFilter filter = PagerFilter.newPageAlignedFilter(nextRow.get(), getBatchSize());
         return issueSearcher.searchIssues(query, user, filter).toArray(new Issue[0]);
      } catch (SearchException e) {
         // Spliterator methods cannot throw checked exceptions, so the SearchException is rethrown
         // unchecked.
         throw new ChunkProcessingException(e);
      }
   }
}
