/*
 * Renderer component that scans wiki text for image resource markup using ResourceMatch and
 * replaces each match according to the render context. When the context carries a raven embedded
 * resource renderer, the match is parsed into an EmbeddedImage, rendered by
 * AttachmentEmbeddedRenderer.renderResource, and stored inline in the rendered content store. Test
 * run and test step contexts delegate to RavenRendererImageUtil with the collaborators injected in
 * the constructor. Any other context leaves the markup unchanged, and the component runs only in
 * modes that render embedded objects.
 */
package com.soldara.raven.renderer.wiki;

import com.atlassian.jira.issue.attachment.TemporaryWebAttachmentManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.embedded.EmbeddedImage;
import com.atlassian.renderer.embedded.EmbeddedResource;
import com.atlassian.renderer.embedded.EmbeddedResourceParser;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.components.AbstractEmbeddedRendererComponent;
import com.opensymphony.util.TextUtils;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.renderer.wiki.matcher.ResourceMatch;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenTestRunWikiRendererService;
import com.soldara.raven.util.RavenRendererImageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class RavenImageRendererComponent extends AbstractEmbeddedRendererComponent {

    private static final Logger logger = LoggerFactory.getLogger(RavenImageRendererComponent.class);

    /**
     * Held only to be passed on to RavenRendererImageUtil for test run and test step contexts.
     */
    private final RavenTestRunWikiRendererService wikiRendererService;
    private final TestRunRepository testRunRepository;
    private final TemporaryWebAttachmentManager temporaryAttachmentManager;
    private final RavenTemporaryAttachmentsMonitorLocator monitorLocator;
    private final RavenAttachmentService attachmentService;


    public RavenImageRendererComponent(TestRunRepository testRunRepository, RavenTestRunWikiRendererService wikiRendererService,
                                       TemporaryWebAttachmentManager temporaryAttachmentManager, RavenTemporaryAttachmentsMonitorLocator monitorLocator,
                                       RavenAttachmentService attachmentService) {
        this.wikiRendererService = wikiRendererService;
        this.testRunRepository = testRunRepository;
        this.temporaryAttachmentManager = temporaryAttachmentManager;
        this.monitorLocator = monitorLocator;
        this.attachmentService = attachmentService;

    }

    @Override
    public boolean shouldRender(RenderMode mode) {
        return mode.renderEmbeddedObjects();
    }


    @Override
    public String render(String text, RenderContext context) {
        // Null or empty text yields an empty string.
        if (!TextUtils.stringSet(text))
            return "";

        final StringBuilder result = new StringBuilder(text.length());

        // Each pass appends the text before the match and the rendered match, then continues with
        // the remainder; text after the last match is appended unchanged.
        while (ResourceMatch.hasMatch(text)) {
            final ResourceMatch match = new ResourceMatch(text);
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

    private String renderResource(RenderContext context, ResourceMatch match) {
        // Order matters: a raven renderer in the context takes precedence over the test run and
        // test step checks.
        if (RavenRendererImageUtil.isRavenEmbeddedResourceRenderer(context)) {
            return renderInline(context, match);
        } else if (RavenRendererImageUtil.isTestRunContext(context)) {
            return RavenRendererImageUtil.getImageFromTestRunRenderContext(
                    context, match.getOriginalText(), testRunRepository, wikiRendererService);
        } else if (RavenRendererImageUtil.isTestStepContext(context)) {
            return RavenRendererImageUtil.getImageFromTestStepRenderContext(
                    context, match, temporaryAttachmentManager, monitorLocator, attachmentService);
        }

        return match.getOriginalText();
    }

    private String renderInline(RenderContext context, ResourceMatch match) {
        final String render = renderHtml(context, match);
        return context.getRenderedContentStore().addInline(render);
    }

    private String renderHtml(RenderContext context, ResourceMatch match) {
        EmbeddedResourceParser parser = new EmbeddedResourceParser(match.getResourceDetails());
        // findResource returns null for non-image markup, and renderResource on the renderer turns
        // that back into the original text.
        EmbeddedResource resource = findResource(context, parser, match.getResourceDetails());

        // Assumes the context's embedded renderer is an AttachmentEmbeddedRenderer; otherwise the
        // ClassCastException reaches the catch in render.
        AttachmentEmbeddedRenderer renderer = (AttachmentEmbeddedRenderer)context.getEmbeddedResourceRenderer();
        return renderer.renderResource(resource, context, match);
    }

    /**
     * Protected, so subclasses can recognise other resource types; only image markup produces a
     * resource here.
     */
    protected EmbeddedResource findResource(RenderContext context, EmbeddedResourceParser parser, String resourceDetails) {
        if(EmbeddedImage.matchesType(parser)) {
            return new EmbeddedImage(parser);
        }
        else {
            return null;
        }
    }
}
