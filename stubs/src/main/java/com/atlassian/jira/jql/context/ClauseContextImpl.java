// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.context;

public class ClauseContextImpl implements ClauseContext {
    private static final ClauseContext GLOBAL = new ClauseContextImpl();

    public static ClauseContext createGlobalClauseContext() {
        return GLOBAL;
    }
}
