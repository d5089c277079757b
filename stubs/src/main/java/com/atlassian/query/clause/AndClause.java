// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Clauses that must all hold.
 */
public class AndClause implements Clause {
    private final List<Clause> clauses;

    public AndClause(Collection<? extends Clause> clauses) {
        this.clauses = new ArrayList<>(clauses);
    }

    public String getName() {
        return "AND";
    }

    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public String toString() {
        return OrClause.join(clauses, " AND ");
    }
}
