// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

/**
 * A parsed or built JQL query: where clause, order by and its text.
 */
public interface Query {
    Clause getWhereClause();

    OrderBy getOrderByClause();

    String getQueryString();
}
