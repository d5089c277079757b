// Stand-in for the Jira host API (com.atlassian.jira.issue.worklog).
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

/**
 * Time logged on an issue.
 */
public interface Worklog {

    Long getId();

    String getAuthorKey();

    ApplicationUser getAuthorObject();

    String getComment();

    Date getCreated();

    Date getStartDate();

    Long getTimeSpent();
}
