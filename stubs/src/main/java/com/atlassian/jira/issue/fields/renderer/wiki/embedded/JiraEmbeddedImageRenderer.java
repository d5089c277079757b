// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.renderer.wiki.embedded).
package com.atlassian.jira.issue.fields.renderer.wiki.embedded;

import com.atlassian.renderer.attachments.RendererAttachmentManager;

/**
 * Renders embedded images from the host's attachments.
 */
public class JiraEmbeddedImageRenderer {

    private final RendererAttachmentManager attachmentManager;

    public JiraEmbeddedImageRenderer(RendererAttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }
}
