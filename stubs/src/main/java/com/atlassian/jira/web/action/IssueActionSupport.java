// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.action;

public class IssueActionSupport extends JiraWebActionSupport {
}
