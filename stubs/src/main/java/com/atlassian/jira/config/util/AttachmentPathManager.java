// Stand-in for the Jira host API (com.atlassian.jira.config.util).
package com.atlassian.jira.config.util;

/**
 * Gives the directory where attachments are stored.
 */
public interface AttachmentPathManager
{
    String getAttachmentPath();

    String getDefaultAttachmentPath();
}
