package com.soldara.raven.util.spliterators;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Iterables;
import com.soldara.wrapper.IssueSearcher;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.java.ao.EntityManager;
import net.java.ao.Query;

import org.apache.commons.lang3.tuple.Pair;
import org.h2.mvstore.Cursor;
import org.h2.mvstore.MVMap;

/**
 * Provides static methods for returning Streams regarding:
 * JQL, Active Objects, ResultSets.
 * Later on it's highly recommended to add a specific method to handle
 * general SQL queries.
 * <p>
 * General purpose: Handles batching and provides a readable structure
 * to increase (at least try) code legibility.
 */
public final class DataAccessStreams {
  /**
   * Only static factories, so the class is never instantiated.
   */
  private DataAccessStreams() {}

  /**
   * Creates a Stream of specified items with broad space addressing,
   * allowing an extremely light memory usage for big datasets.
   * <p>
   * Spliterator will batch in the default set of 1000 elements pages.
   *
   *
   * @param ao          The activeObjects instance that shall be used to make the query.
   * @param clazz The class of AO_Entity that will be selected from.
   * @param aoQuery     A valid query to be used in order to filter the selection
   * @param <T>         Any AO_Entity class.
   * @return a Stream of T, representing a synchronized select statement
   * from the db.
   */
  public static <T> Stream<T> aoBatchStream(ActiveObjects ao, Class clazz, Query aoQuery) {
    // A raw spliterator is created, so the element type T is not checked against clazz and a
    // mismatch only surfaces when elements are used.
    return StreamSupport.stream(new ActiveObjectsBatchSpliterator(ao, clazz, aoQuery), false);
  }

  /**
   * Creates a Stream of specified items with broad space addressing,
   * allowing an extremely light memory usage for big datasets.
   * <p>
   * Spliterator will batch in the default set of 1000 elements pages.
   *
   *
   * @param em The entity manager to be used to perform the query.
   * @param clazz The class of AO_Entity that will be selected from.
   * @param aoQuery A valid query to be used in order to filter the selection
   * @param <T>   Any AO_Entity class.
   * @return a Stream of T, representing a synchronized select statement
   * from the db.
   */
  public static <T> Stream<T> aoBatchStream(EntityManager em, Class clazz, Query aoQuery) {
    return StreamSupport.stream(new ActiveObjectsBatchSpliterator(em, clazz, aoQuery), false);
  }

  /**
   * Creates a Stream of issues ids with broad space addressing,
   * allowing an extremely light memory usage for big datasets.
   * <p>
   * Spliterator will batch in the default set of 1000 elements pages.
   *
   * @param searcher A valid implementation of IssueSearcher
   * @param user A valid ApplicationUser representing the performer of the query.
   * @param q A valid Query object to be used to fetch data.
   * @param keys A collection of keys to be filtered by.
   * @return a Stream of Long (Issue ids), representing a synchronized search statement.
   */
  public static Stream<Long> jqlIdsBatchStream(IssueSearcher searcher, ApplicationUser user, com.atlassian.query.Query q, List<String> keys) {
    // Adds an issue-key restriction to the given query. All keys go into one query, so large key
    // lists should use the batched overload.
    final com.atlassian.query.Query query = JqlQueryBuilder
        .newBuilder(q)
        .where()
        .issue(keys.stream().toArray(String[]::new))
        .buildQuery();

    return jqlIdsBatchStream(searcher, user, query);
  }

  /**
   * Creates a Stream of issues ids with broad space addressing,
   * allowing an extremely light memory usage for big datasets.
   * <p>
   * Spliterator will batch in the default set of 1000 elements pages.
   *
   * @param searcher   A valid implementation of IssueSearcher
   * @param user       A valid ApplicationUser representing the performer of the query.
   * @param q          A valid Query object to be used to fetch data.
   * @param keys       A collection of keys to be filtered by.
   * @param batchSize  The amount of elements of keys to be filtered at each query.
   * @return a Stream of Long (Issue ids), representing a synchronized search statement.
   */
  public static Stream<Long> jqlIdsBatchStream(IssueSearcher searcher, ApplicationUser user, com.atlassian.query.Query q, List<String> keys, int batchSize) {
    // Guava splits the keys into sublists of batchSize, for example 2500 keys at 1000 per batch
    // gives three queries of 1000, 1000 and 500 keys, which are concatenated in order. An empty
    // key list runs no query at all.
    return StreamSupport.stream(Iterables.partition(keys, batchSize).spliterator(), false)
            .flatMap((List<String> key) -> DataAccessStreams.jqlIdsBatchStream(searcher, user, q, key));
  }

  /**
   * Creates a Stream of issues ids with broad space addressing,
   * allowing an extremely light memory usage for big datasets.
   * <p>
   * Spliterator will batch in the default set of 1000 elements pages.
   *
   * @param searcher A valid implementation of IssueSearcher
   * @param user A valid ApplicationUser representing the performer of the query.
   * @param q A valid Query object to be used to fetch data.
   * @return a Stream of IDs of Type Long, representing a synchronized search statement.
   */
  public static Stream<Long> jqlIdsBatchStream(IssueSearcher searcher, ApplicationUser user, com.atlassian.query.Query q) {
    return StreamSupport.stream(new JqlIdsBatchSpliterator(searcher, user, q), false);
  }

  /**
   * Creates a Stream of issues with broad space addressing,
   * allowing an extremely light memory usage for big datasets.
   * <p>
   * Spliterator will batch in the default set of 1000 elements pages.
   *
   * @param searcher A valid implementation of IssueSearcher
   * @param user     A valid ApplicationUser representing the performer of the query.
   * @param q        A valid Query object to be used to fetch data.
   * @return a Stream of Issues, representing a synchronized search statement.
   */
  public static Stream<Issue> jqlIssuesBatchStream(IssueSearcher searcher, ApplicationUser user, com.atlassian.query.Query q) {
    return StreamSupport.stream(new JqlIssuesBatchSpliterator(searcher, user, q), false);
  }

  /**
   * Creates a Stream of specified items with broad space addressing,
   * allowing an extremely light memory usage for big datasets.
   * <p>
   * Spliterator will batch in the default set of 1000 elements pages.
   *
   * @param searcher A valid implementation of IssueSearcher
   * @param user A valid ApplicationUser representing the performer of the query.
   * @param q A valid Query object to be used to fetch Issue data.
   * @param fn A valid Function to be applied on the resulting Issues.
   * @param <T>      The type the resulting Issues are mapped to.
   * @return a Stream of T, representing a synchronized search statement.
   */
  public static <T> Stream<T> jqlBatchStream(IssueSearcher searcher, ApplicationUser user, com.atlassian.query.Query q, Function<Issue, T> fn) {
    return StreamSupport.stream(new JqlMappingBatchSpliterator(searcher, user, q, fn), false);
  }

  /**
   * Creates a Stream of ResultSet with broad space addressing,
   * allowing an extremely light memory usage for big datasets.
   * <p>
   * (No need for batching -> 1 ResultSet is 1 batch, this method simply
   * wraps an 'in-order' stream implementation of a ResultSet).
   * <p>
   * Threadsafe primitive to generate a Stream of ResultSet.
   * In order to get the next element just call next() on ResultSet.
   *
   * @param resultSet The required ResultSet to be iterated on
   * @return a Stream of Result Sets
   */
  public static Stream<ResultSet> resultSetBatchStream(ResultSet resultSet) {
    // Sequential stream, because the elements are the same ResultSet advanced row by row.
    return StreamSupport.stream(new ResultSetBatchSpliterator(resultSet), false);
  }

  public static <K,V> Stream<Pair<K,V>> mvMapStream(Map<K,V> source) {
    // Only an H2 MVMap has a cursor. Any other Map is rejected with a ClassCastException that has
    // no message.
    if(source instanceof MVMap) {
      MVMap<K,V> mv = (MVMap<K,V>) source;
      return StreamSupport.stream(
              new Spliterators.AbstractSpliterator<Pair<K, V>>(Long.MAX_VALUE, Spliterator.ORDERED) {

                // The cursor starts at the first key, so iteration follows the map's key order.
                // The value for each key is read again with get when that key is visited.
                final AtomicReference<Cursor<K, V>> cursor = new AtomicReference<>(mv.cursor(mv.firstKey()));

                @Override
                public boolean tryAdvance(Consumer<? super Pair<K, V>> action) {
                  if(!(cursor.get().hasNext())) {
                    return false;
                  }

                  K k = cursor.get().next();
                  action.accept(Pair.of(k, mv.get(k)));
                  return true;
                }
              }, false);
    } else {
      // A null source also ends up here, because instanceof is false for null.
      throw new ClassCastException();
    }
  }

}
