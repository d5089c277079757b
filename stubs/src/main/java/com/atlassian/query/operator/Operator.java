// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.operator;

public enum Operator {
    LIKE("~"), NOT_LIKE("!~"), EQUALS("="), NOT_EQUALS("!="), IN("in"), NOT_IN("not in"), IS("is"), IS_NOT("is not"),
    LESS_THAN("<"), LESS_THAN_EQUALS("<="), GREATER_THAN(">"), GREATER_THAN_EQUALS(">=");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
