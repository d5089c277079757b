// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SupportedOperatorsValidator implements ClauseValidator {
    private final Set<Operator> supportedOperators = new HashSet<>();

    @SafeVarargs
    public SupportedOperatorsValidator(Collection<Operator>... supportedOperatorSets) {
        for (Collection<Operator> operators : supportedOperatorSets) {
            supportedOperators.addAll(operators);
        }
    }

    public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        Operator operator = terminalClause.getOperator();
        // The message is fixed English here; Jira words it for the searcher's locale.
        if (!supportedOperators.contains(operator)) {
            messages.addErrorMessage("The operator '" + operator.getDisplayString() + "' is not supported by the '"
                    + terminalClause.getName() + "' field.");
        }
        return messages;
    }
}
