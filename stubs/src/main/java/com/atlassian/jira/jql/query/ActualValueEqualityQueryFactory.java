// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.IndexValueConverter;
import java.util.ArrayList;
import java.util.List;

public class ActualValueEqualityQueryFactory extends AbstractEqualityQueryFactory {
    private final IndexValueConverter indexValueConverter;

    public ActualValueEqualityQueryFactory(IndexValueConverter indexValueConverter) {
        this.indexValueConverter = indexValueConverter;
    }

    protected List<String> getIndexValues(List<QueryLiteral> rawValues) {
        List<String> values = new ArrayList<>();
        for (QueryLiteral literal : rawValues) {
            String value = literal.isEmpty() ? null : indexValueConverter.convertToIndexValue(literal);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }
}
