// Stand-in for the Jira host API (com.atlassian.jira).
package com.atlassian.jira;

/**
 * The type of data a JQL clause or function works on.
 */
public interface JiraDataType
{
}
