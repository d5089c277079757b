/*
 * Renderer component that finds attachment markup with AttachmentMatch and replaces each match.
 * When the context has a raven embedded resource renderer, the attachment is looked up through
 * RavenRendererImageUtil and rendered as a decorated link stored inline. Any other context sends
 * the match to RavenRendererImageUtil's test run image rendering. Matches whose attachment is not
 * found keep their original text, and the component runs only in modes that render embedded
 * objects.
 */
package com.soldara.raven.renderer.wiki;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.attachments.RendererAttachment;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.components.AbstractRendererComponent;
import com.atlassian.renderer.v2.components.link.LinkDecorator;
import com.opensymphony.util.TextUtils;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.renderer.wiki.link.AttachmentLink;
import com.soldara.raven.renderer.wiki.matcher.AttachmentMatch;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.RavenTestRunWikiRendererService;
import com.soldara.raven.util.RavenRendererImageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class TestRunAttachmentRendererComponent extends AbstractRendererComponent {

    private static final Logger logger = LoggerFactory.getLogger(TestRunAttachmentRendererComponent.class);
    private final RavenTestRunWikiRendererService wikiRendererService;
    private final TestRunRepository testRunRepository;

    public TestRunAttachmentRendererComponent(TestRunRepository testRunRepository, RavenTestRunWikiRendererService wikiRendererService) {
        this.wikiRendererService = wikiRendererService;
        this.testRunRepository = testRunRepository;
    }

    public boolean shouldRender(RenderMode mode) {
        return mode.renderEmbeddedObjects();
    }

    public String render(String text, RenderContext context) {
        if (!TextUtils.stringSet(text))
            return "";

        // Text containing this literal sequence anywhere is returned unrendered.
        if (text.contains("!$.()-:]@[^`_"))
            return text;

        final StringBuilder result = new StringBuilder(text.length());

        // Same scanning loop as the image component: the prefix, then the rendered match, then
        // continue with the remainder, finally appending the leftover text.
        while (AttachmentMatch.hasMatch(text)) {
            final AttachmentMatch match = new AttachmentMatch(text);
            result.append(match.getPrefix());
            try {
                result.append(renderResource(context, match));
                text = match.getRemainder();
            } catch (ClassCastException ex) {
                logger.debug("An exception occurred when trying to cast an object to RavenEmbeddedResourceRenderer.", ex);
            }
        }
        result.append(text);
        return result.toString();
    }

    private String renderResource(RenderContext context, AttachmentMatch match) {
        if (RavenRendererImageUtil.isRavenEmbeddedResourceRenderer(context)) {
            return renderAttachmentLink(context, match);
        } else {
            // Every non-raven context is treated as a test run context here, whereas the image
            // component also checks for test step contexts.
            return RavenRendererImageUtil.getImageFromTestRunRenderContext(
                    context, match.getOriginalText(), testRunRepository, wikiRendererService);
        }
    }

    private String renderAttachmentLink(RenderContext context, AttachmentMatch match) {
        // The attachment is resolved from the match's resource details; a null result keeps the
        // original markup.
        final RendererAttachment attachment = RavenRendererImageUtil.getAttachment(context, match.getResourceDetails());
        if (attachment != null) {
            final AttachmentLink link = new AttachmentLink(attachment.getFileName(), attachment.getSrc());
            // The link is built from the attachment's file name and src, and LinkDecorator renders
            // it as inline content.
            return context.getRenderedContentStore().addInline(new LinkDecorator(link));
        }

        return match.getOriginalText();
    }

}
