// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

/**
 * Checks that an operator suits its operand.
 */
public interface OperatorUsageValidator {
    boolean check(ApplicationUser searcher, TerminalClause clause);
}
