// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.attachments;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.embedded.EmbeddedImage;
import com.atlassian.renderer.embedded.EmbeddedResource;

/**
 * Finds the attachments that wiki markup refers to.
 */
public interface RendererAttachmentManager {

    RendererAttachment getAttachment(RenderContext context, EmbeddedResource resource);

    RendererAttachment getThumbnail(RendererAttachment attachment, RenderContext context, EmbeddedImage image);

    boolean systemSupportsThumbnailing();
}
