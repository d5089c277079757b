// Stand-in for the Jira host API (com.atlassian.jira.issue.comments).
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

/**
 * A comment of an issue.
 */
public interface Comment {

    Long getId();

    Issue getIssue();

    String getBody();

    Date getCreated();

    ApplicationUser getAuthorApplicationUser();

    String getAuthorFullName();

    ProjectRole getRoleLevel();
}
