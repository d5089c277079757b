// Stand-in for the Jira host API (com.atlassian.jira.issue.comments).
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

/**
 * Reads comments of issues.
 */
public interface CommentManager {

    List<Comment> getCommentsForUser(Issue issue, ApplicationUser user);
}
