// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Clauses of which one must hold.
 */
public class OrClause implements Clause {
    private final List<Clause> clauses;

    public OrClause(Collection<? extends Clause> clauses) {
        this.clauses = new ArrayList<>(clauses);
    }

    public String getName() {
        return "OR";
    }

    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public String toString() {
        return join(clauses, " OR ");
    }

    /** Writes the clauses as JQL joined by the operator, a joined clause in brackets. */
    static String join(List<Clause> clauses, String operator) {
        return clauses.stream().map(c -> {
            if (c instanceof TerminalClause) {
                TerminalClause t = (TerminalClause) c;
                return t.getName() + " " + t.getOperator().getDisplayString() + " " + t.getOperand().getDisplayString();
            }
            return c instanceof AndClause || c instanceof OrClause ? "(" + c + ")" : String.valueOf(c);
        }).collect(Collectors.joining(operator));
    }
}
