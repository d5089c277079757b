// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;

public class IssueIdValidator implements ClauseValidator {
    private final SupportedOperatorsValidator supportedOperatorsValidator =
            new SupportedOperatorsValidator(OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY);

    /**
     * Checks operators only; Jira also checks the issues exist.
     */
    public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {
        return supportedOperatorsValidator.validate(searcher, terminalClause);
    }
}
