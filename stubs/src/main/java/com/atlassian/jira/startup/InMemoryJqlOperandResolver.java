// Stand-in for the Jira host: the JQL operand resolver of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns operands into their literal values: a single value into itself, a list into the values of its items,
 * EMPTY into the empty literal and a function into the values the JQL function of that name (one of the
 * plug-in's {@code jql-function} modules, added by the launcher; names ignore case) answers, or null when no
 * function has that name.
 */
public class InMemoryJqlOperandResolver implements JqlOperandResolver {

    private final Map<String, JqlFunction> functions = new ConcurrentHashMap<>();

    /** Adds a JQL function module under its function name. */
    public void addFunction(JqlFunction function) {
        functions.put(function.getFunctionName().toLowerCase(Locale.ROOT), function);
    }

    /** The JQL function of the name, or null. */
    public JqlFunction getFunction(String name) {
        return name == null ? null : functions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, Operand operand, TerminalClause terminalClause) {
        if (operand instanceof SingleValueOperand) {
            SingleValueOperand single = (SingleValueOperand) operand;
            return Collections.singletonList(single.getLongValue() != null ? new QueryLiteral(operand, single.getLongValue())
                    : new QueryLiteral(operand, single.getStringValue()));
        }
        if (operand instanceof MultiValueOperand) {
            List<QueryLiteral> values = new ArrayList<>();
            for (Operand item : ((MultiValueOperand) operand).getValues()) {
                List<QueryLiteral> itemValues = getValues(queryCreationContext, item, terminalClause);
                if (itemValues != null) {
                    values.addAll(itemValues);
                }
            }
            return values;
        }
        if (operand instanceof FunctionOperand) {
            JqlFunction function = getFunction(operand.getName());
            return function == null ? null : function.getValues(queryCreationContext, (FunctionOperand) operand, terminalClause);
        }
        if (isEmptyOperand(operand)) {
            return Collections.singletonList(new QueryLiteral(operand));
        }
        return null;
    }

    @Override
    public boolean isEmptyOperand(Operand operand) {
        return operand instanceof EmptyOperand;
    }
}
