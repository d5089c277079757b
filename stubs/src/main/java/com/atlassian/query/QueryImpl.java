// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.OrderByImpl;
import java.util.Collections;

public class QueryImpl implements Query {
    private final Clause whereClause;
    private final OrderBy orderByClause;
    private final String queryString;

    public QueryImpl(Clause whereClause, OrderBy orderByClause, String queryString) {
        this.whereClause = whereClause;
        this.orderByClause = orderByClause == null ? new OrderByImpl(Collections.emptyList()) : orderByClause;
        this.queryString = queryString;
    }

    public Clause getWhereClause() {
        return whereClause;
    }

    public OrderBy getOrderByClause() {
        return orderByClause;
    }

    public String getQueryString() {
        return queryString;
    }

    @Override
    public String toString() {
        return queryString;
    }
}
