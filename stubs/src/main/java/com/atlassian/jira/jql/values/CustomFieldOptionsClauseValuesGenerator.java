// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.values;

public class CustomFieldOptionsClauseValuesGenerator implements ClauseValuesGenerator {
}
