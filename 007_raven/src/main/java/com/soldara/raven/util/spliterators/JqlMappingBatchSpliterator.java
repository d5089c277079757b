/*
 * Fetches Jira query results one page at a time and converts each issue to T with a mapper
 * supplied by the caller. getNextChunk builds a page-aligned filter from the inherited nextRow
 * position and the batch size, and runs the search as the fixed user. It then maps every issue in
 * search order and returns the page as an array. All four collaborators must be non-null at
 * construction and are reused for every page, and a search failure is rethrown as
 * ChunkProcessingException.
 */
package com.soldara.raven.util.spliterators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.soldara.wrapper.IssueSearcher;

import java.util.Spliterator;
import java.util.function.Function;

/**
 * A {@link java.util.Spliterator} that execute queries multiple times and splits their results in batches. By default batches
 * have a 1000 elements.
 * 
 *
 */

class JqlMappingBatchSpliterator<T> extends ArrayBasedBatchSpliterator<T> {

   private static final int BATCH_SIZE = 1000;

   private final IssueSearcher                   issueSearcher;
   private final Query                           query;
   private final ApplicationUser                 user;
   /**
    * Applied to each issue of a page. Because NONNULL is declared, the mapper should never return
    * null.
    */
   private final Function<Issue, T> issueMapper;

   public JqlMappingBatchSpliterator(IssueSearcher issueSearcher, ApplicationUser user, Query query, int batchSize,
                                     Function<Issue, T> issueMapper) {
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
      if (issueMapper == null) {
         throw new IllegalArgumentException("IssueMapper is null");
      }
      this.issueSearcher = issueSearcher;
      this.query = query;
      this.user = user;
      this.issueMapper = issueMapper;
   }

   /**
    * Uses the default page size of 1000 rows.
    */
   public JqlMappingBatchSpliterator(IssueSearcher searcher, ApplicationUser user, Query query, Function<Issue, T> function) {
      this(searcher, user, query, BATCH_SIZE, function);
   }

   @SuppressWarnings("unchecked")
   @Override
   T[] getNextChunk() {
      try {
         final PagerFilter filter = PagerFilter.newPageAlignedFilter(nextRow.get(), getBatchSize());

         // Stream.toArray() without a generator returns an Object[], so this cast is unchecked and
         // the array's runtime type stays Object[].
         return (T[]) issueSearcher.searchIssues(query, user, filter).stream().map(issueMapper::apply).toArray();
      } catch (SearchException e) {
         throw new ChunkProcessingException(e);
      }
   }
}
