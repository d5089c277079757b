// Stand-in for the Jira host API (com.atlassian.jira.config.properties).
package com.atlassian.jira.config.properties;

public interface APKeys
{
    String JIRA_BASEURL = "jira.baseurl";
}
