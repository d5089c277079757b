// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.context;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

/**
 * Works out the context of a clause.
 */
public interface ClauseContextFactory {
    ClauseContext getClauseContext(ApplicationUser searcher, TerminalClause terminalClause);
}
