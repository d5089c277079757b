// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.operand;

/**
 * The right-hand side of a terminal clause.
 */
public interface Operand {
    String getName();

    String getDisplayString();
}
