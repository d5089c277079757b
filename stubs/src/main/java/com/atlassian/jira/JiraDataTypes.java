// Stand-in for the Jira host API (com.atlassian.jira).
package com.atlassian.jira;

public final class JiraDataTypes
{
    public static final JiraDataType ISSUE = new JiraDataType() { };
    public static final JiraDataType OPTION = new JiraDataType() { };
    public static final JiraDataType TEXT = new JiraDataType() { };

    private JiraDataTypes()
    {
    }
}
