// Stand-in for the Jira host API (com.atlassian.jira.issue.context).
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

/**
 * A project and issue type pair that field configurations apply to.
 */
public interface IssueContext {

    IssueContext GLOBAL = new IssueContextImpl((Long) null, (String) null);

    Project getProjectObject();

    Long getProjectId();

    IssueType getIssueType();

    String getIssueTypeId();
}
