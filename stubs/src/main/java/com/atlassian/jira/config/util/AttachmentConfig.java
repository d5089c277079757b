// Stand-in for the Jira host API (com.atlassian.jira.config.util).
package com.atlassian.jira.config.util;

import com.atlassian.dc.filestore.api.FileStore;

import java.util.Optional;

/**
 * The attachment settings.
 */
public interface AttachmentConfig
{
    Optional<FileStore.Path> getAttachmentPath();

    boolean isAttachmentsEnabled();
}
