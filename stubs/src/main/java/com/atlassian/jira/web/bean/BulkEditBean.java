// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The state of a bulk operation.
 */
public interface BulkEditBean {
    Map<String, ?> getActions();

    Map<String, Object> getFieldValues();

    Collection<IssueType> getIssueTypeObjects();

    List<Issue> getIssuesFromSearchRequest();

    String getOperationName();

    Collection<Long> getProjectIds();

    List<Issue> getSelectedIssues();

    void initSelectedIssues(Collection<Issue> issues);
}
