// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;

/**
 * Validates a clause.
 */
public interface ClauseValidator {
    MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause);
}
