// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

public class QueryLiteral {
    private final Operand sourceOperand;
    private final String stringValue;
    private final Long longValue;

    public QueryLiteral() {
        this(null, null, null);
    }

    public QueryLiteral(Operand sourceOperand) {
        this(sourceOperand, null, null);
    }

    public QueryLiteral(Operand sourceOperand, String stringValue) {
        this(sourceOperand, stringValue, null);
    }

    public QueryLiteral(Operand sourceOperand, Long longValue) {
        this(sourceOperand, null, longValue);
    }

    private QueryLiteral(Operand sourceOperand, String stringValue, Long longValue) {
        this.sourceOperand = sourceOperand;
        this.stringValue = stringValue;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public boolean isEmpty() {
        return stringValue == null && longValue == null;
    }

    public String asString() {
        return stringValue != null ? stringValue : longValue != null ? longValue.toString() : null;
    }

    @Override
    public String toString() {
        return String.valueOf(asString());
    }
}
