// Stand-in for the Jira host API (com.atlassian.jira.issue.attachment).
package com.atlassian.jira.issue.attachment;

import java.util.Collection;

/**
 * Reads temporary web attachments.
 */
public interface TemporaryWebAttachmentManager {

    Collection<TemporaryWebAttachment> getTemporaryWebAttachmentsByFormToken(String formToken);
}
