// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.validator.OperatorUsageValidator;
import com.atlassian.query.clause.TerminalClause;

public class ValidatingDecoratorQueryFactory implements ClauseQueryFactory {
    private final OperatorUsageValidator operatorUsageValidator;
    private final ClauseQueryFactory delegate;

    public ValidatingDecoratorQueryFactory(OperatorUsageValidator operatorUsageValidator, ClauseQueryFactory delegate) {
        this.operatorUsageValidator = operatorUsageValidator;
        this.delegate = delegate;
    }

    public QueryFactoryResult getQuery(QueryCreationContext queryCreationContext, TerminalClause terminalClause) {
        if (!operatorUsageValidator.check(queryCreationContext.getApplicationUser(), terminalClause)) {
            return QueryFactoryResult.createFalseResult();
        }
        return delegate.getQuery(queryCreationContext, terminalClause);
    }
}
