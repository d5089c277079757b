// Stand-in for the Jira host API (com.atlassian.jira.web.action.issue).
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.issue.attachment.TemporaryAttachment;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the temporary attachments of a session by id.
 */
public class TemporaryAttachmentsMonitor {

    private final Map<Long, TemporaryAttachment> attachments = new HashMap<>();

    public void add(Long id, TemporaryAttachment temporaryAttachment) {
        attachments.put(id, temporaryAttachment);
    }

    public TemporaryAttachment getById(Long id) {
        return attachments.get(id);
    }
}
