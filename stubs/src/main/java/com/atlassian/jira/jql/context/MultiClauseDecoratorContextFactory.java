// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.context;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

public class MultiClauseDecoratorContextFactory implements ClauseContextFactory {
    private final ClauseContextFactory delegate;
    private final boolean validating;

    public MultiClauseDecoratorContextFactory(ClauseContextFactory delegate, boolean validating) {
        this.delegate = delegate;
        this.validating = validating;
    }

    /**
     * Only delegates; Jira merges multi-value contexts per value.
     */
    public ClauseContext getClauseContext(ApplicationUser searcher, TerminalClause terminalClause) {
        return delegate.getClauseContext(searcher, terminalClause);
    }

    public static class Factory {
        public ClauseContextFactory create(ClauseContextFactory delegate, boolean validating) {
            return new MultiClauseDecoratorContextFactory(delegate, validating);
        }
    }
}
