// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import java.util.ArrayList;
import java.util.List;

public class JqlOrderByBuilder {
    private final JqlQueryBuilder parent;
    private final List<SearchSort> sorts = new ArrayList<>();

    JqlOrderByBuilder(JqlQueryBuilder parent, OrderBy existing) {
        this.parent = parent;
        if (existing != null) {
            sorts.addAll(existing.getSearchSorts());
        }
    }

    public JqlOrderByBuilder add(String fieldName, SortOrder order) {
        sorts.add(new SearchSort(fieldName, order));
        return this;
    }

    public JqlOrderByBuilder addSortForFieldName(String fieldName, SortOrder order, boolean makePrimarySort) {
        if (makePrimarySort) {
            sorts.removeIf(s -> s.getField().equals(fieldName));
            sorts.add(0, new SearchSort(fieldName, order));
        } else {
            sorts.add(new SearchSort(fieldName, order));
        }
        return this;
    }

    public JqlOrderByBuilder issueKey(SortOrder order) {
        return add("key", order);
    }

    public JqlOrderByBuilder issueId(SortOrder order) {
        return add("id", order);
    }

    public JqlOrderByBuilder summary(SortOrder order) {
        return add("summary", order);
    }

    public JqlOrderByBuilder fixForVersion(SortOrder order) {
        return add("fixVersion", order);
    }

    public JqlOrderByBuilder createdDate(SortOrder order) {
        return add("created", order);
    }

    public OrderBy buildOrderBy() {
        return new OrderByImpl(sorts);
    }

    public Query buildQuery() {
        return parent.buildQuery();
    }
}
