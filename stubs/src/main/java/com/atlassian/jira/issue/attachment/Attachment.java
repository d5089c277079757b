// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;

/**
 * A file attached to an issue.
 */
public interface Attachment {

    Long getId();

    Issue getIssue();

    String getFilename();

    String getMimetype();

    Long getFilesize();

    Timestamp getCreated();

    String getAuthor();

    String getAuthorKey();

    ApplicationUser getAuthorObject();
}
