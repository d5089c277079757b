// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.operand;

/**
 * The EMPTY operand of {@code is EMPTY} and {@code is not EMPTY}.
 */
public class EmptyOperand implements Operand {
    public static final String OPERAND_NAME = "EMPTY";
    public static final EmptyOperand EMPTY = new EmptyOperand();

    public String getName() {
        return OPERAND_NAME;
    }

    public String getDisplayString() {
        return OPERAND_NAME;
    }
}
