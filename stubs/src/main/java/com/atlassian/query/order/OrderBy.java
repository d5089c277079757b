// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.order;

import java.util.List;

/**
 * The order by part of a query.
 */
public interface OrderBy {
    List<SearchSort> getSearchSorts();
}
