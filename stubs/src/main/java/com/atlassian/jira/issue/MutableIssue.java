// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;

/**
 * An issue whose fields can be changed before it is stored.
 */
public interface MutableIssue extends Issue {

    void setAssignee(ApplicationUser assignee);

    void setCustomFieldValue(CustomField customField, Object value);

    void setIssueType(IssueType issueType);

    void setProjectId(Long projectId);

    void setKey(String key);

    void setSummary(String summary);

    void store();
}
