// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

import com.atlassian.jira.web.action.issue.TemporaryAttachmentsMonitor;

/**
 * Finds the temporary attachments of the current session.
 */
public interface TemporaryAttachmentsMonitorLocator {

    TemporaryAttachmentsMonitor get(boolean create);
}
