// Stand-in for the Jira host API (com.atlassian.jira.config.util).
package com.atlassian.jira.config.util;

/**
 * Holds the attachment settings.
 */
public interface AttachmentConfigStore
{
    AttachmentConfig getConfig();
}
