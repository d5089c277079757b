package com.soldara.raven.renderer.wiki;

import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.soldara.raven.util.RavenRendererImageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The host's wiki renderer, bound to a set of Raven attachments: each render puts their ids into the form token of
 * the render context, after the token already there, so that the Raven renderer components resolve the images of
 * the text to these attachments (see {@link RavenRendererImageUtil#isTestStepContext(RenderContext)}).
 */
public class RavenAttachmentsWikiRendererFactory extends WikiRendererFactory
{
    private final List<Integer> attachmentIds;

    public RavenAttachmentsWikiRendererFactory(Collection<Integer> attachmentIds)
    {
        // Copied, so later changes to the caller's collection do not change the ids rendered.
        this.attachmentIds = new ArrayList<>(attachmentIds);
    }

    /**
     * Null when the host gives no wiki renderer; callers then render in the context of the issue.
     */
    @Override
    public WikiStyleRenderer getWikiRenderer()
    {
        final WikiStyleRenderer hostRenderer = super.getWikiRenderer();
        if (hostRenderer == null) {
            return null;
        }
        return new WikiStyleRenderer()
        {
            @Override
            public String convertWikiToXHtml(RenderContext context, String wiki)
            {
                // The context passed in is changed and keeps the longer token after the call, so
                // rendering twice with it appends the ids twice.
                context.addParam(RavenRendererImageUtil.FORM_TOKEN_PARAM_NAME,
                        withAttachmentIds(context.getParam(RavenRendererImageUtil.FORM_TOKEN_PARAM_NAME)));
                return hostRenderer.convertWikiToXHtml(context, wiki);
            }
        };
    }

    /**
     * For example, token "abc" and ids 1 and 2 give "abc__RAVEN_ATTACHMENT_IDS=1;2__".
     */
    private String withAttachmentIds(Object formToken)
    {
        // A missing token gives the ids part alone. No ids give the prefix directly followed by
        // the suffix.
        return (formToken == null ? "" : formToken.toString())
                + RavenRendererImageUtil.RAVEN_ATTACHMENT_TOKEN_PREFIX
                + attachmentIds.stream().map(String::valueOf).collect(Collectors.joining(";"))
                + RavenRendererImageUtil.RAVEN_ATTACHMENT_TOKEN_SUFFIX;
    }
}
