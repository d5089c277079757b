// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.embedded;

import com.atlassian.renderer.attachments.RendererAttachmentManager;

import java.util.HashMap;

/**
 * Renders embedded resources through the renderer registered for each resource class.
 */
public class DefaultEmbeddedResourceRenderer implements EmbeddedResourceRenderer {

    protected RendererAttachmentManager attachmentManager;
    protected HashMap renderMap;

    public DefaultEmbeddedResourceRenderer() {
    }

    public DefaultEmbeddedResourceRenderer(RendererAttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    /** The renderers by resource class; subclasses add theirs. */
    protected HashMap getRenderMap() {
        // Always empty here, unlike the library's, which holds renderers.
        return new HashMap();
    }
}
