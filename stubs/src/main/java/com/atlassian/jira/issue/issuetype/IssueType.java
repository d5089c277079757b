// Stand-in for the Jira host API (com.atlassian.jira.issue.issuetype).
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

/**
 * An issue type of the host.
 */
public interface IssueType extends IssueConstant {

    boolean isSubTask();

    String getIconUrlHtml();
}
