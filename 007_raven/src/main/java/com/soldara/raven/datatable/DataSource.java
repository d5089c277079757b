package com.soldara.raven.datatable;

/**
 * A source of data table rows of type T, identified by keys of type K.
 */
public interface DataSource<T, K> {

    /**
     * The page of rows among the given ones that the options select (search, filters, sort, page).
     */
    DataTableResult<T> searchIssues(DataTableOptions options, Iterable<K> ids);

    /**
     * Like {@link #searchIssues}, further restricted by a JQL query.
     */
    DataTableResult<T> searchIssuesWithJql(DataTableOptions options, Iterable<K> ids, String jqlSuffix);
}
