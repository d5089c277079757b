/*
 * Gives every JQL clause on the field a global context, ignoring both the user and the clause, so
 * searches on the field are never narrowed to a project or issue type.
 */
package com.soldara.raven.customfield.searchers.stringcollection;

import com.atlassian.jira.jql.context.ClauseContext;
import com.atlassian.jira.jql.context.ClauseContextFactory;
import com.atlassian.jira.jql.context.ClauseContextImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;

public class GlobalClauseContextFactory implements ClauseContextFactory
{
    public final ClauseContext getClauseContext(final ApplicationUser user, final TerminalClause terminalClause)
    {
        return ClauseContextImpl.createGlobalClauseContext();
    }
}
