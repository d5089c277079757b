// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.resolver.IndexInfoResolver;
import java.util.ArrayList;
import java.util.List;

public class EqualityQueryFactory<T> extends AbstractEqualityQueryFactory {
    private final IndexInfoResolver<T> indexInfoResolver;

    public EqualityQueryFactory(IndexInfoResolver<T> indexInfoResolver) {
        this.indexInfoResolver = indexInfoResolver;
    }

    protected List<String> getIndexValues(List<QueryLiteral> rawValues) {
        List<String> values = new ArrayList<>();
        for (QueryLiteral literal : rawValues) {
            if (literal.getStringValue() != null) {
                values.addAll(indexInfoResolver.getIndexedValues(literal.getStringValue()));
            } else if (literal.getLongValue() != null) {
                values.addAll(indexInfoResolver.getIndexedValues(literal.getLongValue()));
            }
        }
        return values;
    }
}
