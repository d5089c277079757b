// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.operand;

public class SingleValueOperand implements Operand {
    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue) {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getName() {
        return "SingleValueOperand";
    }

    public String getDisplayString() {
        return stringValue != null ? "\"" + stringValue + "\"" : String.valueOf(longValue);
    }
}
