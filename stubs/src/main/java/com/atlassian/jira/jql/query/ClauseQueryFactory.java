// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.query;

import com.atlassian.query.clause.TerminalClause;

/**
 * Makes the index query of a clause.
 */
public interface ClauseQueryFactory {
    QueryFactoryResult getQuery(QueryCreationContext queryCreationContext, TerminalClause terminalClause);
}
