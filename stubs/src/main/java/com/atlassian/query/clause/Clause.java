// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.clause;

import java.util.List;

/**
 * A node of a query's where clause.
 */
public interface Clause {
    String getName();

    List<Clause> getClauses();
}
