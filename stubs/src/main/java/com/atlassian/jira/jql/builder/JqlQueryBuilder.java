// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.order.OrderBy;

public class JqlQueryBuilder {
    private final JqlClauseBuilder where;
    private final JqlOrderByBuilder orderBy;

    private JqlQueryBuilder(Query query) {
        this.where = new DefaultJqlClauseBuilder(this, query == null ? null : query.getWhereClause());
        this.orderBy = new JqlOrderByBuilder(this, query == null ? null : query.getOrderByClause());
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder(null);
    }

    public static JqlQueryBuilder newBuilder(Query query) {
        return new JqlQueryBuilder(query);
    }

    public static JqlClauseBuilder newClauseBuilder() {
        return new DefaultJqlClauseBuilder(null, null);
    }

    public JqlClauseBuilder where() {
        return where;
    }

    public JqlOrderByBuilder orderBy() {
        return orderBy;
    }

    public Query buildQuery() {
        String whereJql = where.buildClause() == null ? "" : where.buildClause().toString();
        OrderBy order = orderBy.buildOrderBy();
        String orderJql = order.toString();
        String jql = whereJql.isEmpty() ? orderJql : orderJql.isEmpty() ? whereJql : whereJql + " " + orderJql;
        return new QueryImpl(where.buildClause(), order, jql);
    }
}
