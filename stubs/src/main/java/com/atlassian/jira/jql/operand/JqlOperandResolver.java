// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.operand;

import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;
import java.util.List;

/**
 * Turns operands into literal values.
 */
public interface JqlOperandResolver {
    List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, Operand operand, TerminalClause terminalClause);

    boolean isEmptyOperand(Operand operand);
}
