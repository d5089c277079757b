// Stand-in for the Jira host API (com.atlassian.jira.config.util).
package com.atlassian.jira.config.util;

import java.io.File;

/**
 * Gives the directories that attachments use.
 */
public interface AttachmentConfigManager
{
    File getTemporaryAttachmentDirectory();
}
