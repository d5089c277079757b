// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

/**
 * A clause of one field, an operator and an operand.
 */
public interface TerminalClause extends Clause {
    Operand getOperand();

    Operator getOperator();
}
