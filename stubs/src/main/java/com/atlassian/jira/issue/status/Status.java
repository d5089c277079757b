// Stand-in for the Jira host API (com.atlassian.jira.issue.status).
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.status.category.StatusCategory;

/**
 * A workflow status of the host.
 */
public interface Status extends IssueConstant {

    StatusCategory getStatusCategory();

    SimpleStatus getSimpleStatus();
}
