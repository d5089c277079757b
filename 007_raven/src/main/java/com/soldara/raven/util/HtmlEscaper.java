package com.soldara.raven.util;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Text made safe to put into HTML: escaped as plain text, or rendered from wiki markup by the host's renderer.
 */
public final class HtmlEscaper
{
    private HtmlEscaper()
    {
    }

    public static String escape(String text)
    {
        // Null stays null rather than becoming an empty string.
        return text == null ? null : StringEscapeUtils.escapeHtml4(text);
    }

    /**
     * The wiki markup rendered in the issue's context.
     */
    public static String escape(String wiki, IssueRenderContext context)
    {
        // Rendered, not escaped; the output is as safe as the host renderer makes it.
        return render(wiki, context);
    }

    public static String render(String wiki, IssueRenderContext context)
    {
        return TextUtils.renderWikiFieldToHTML(wiki, context);
    }
}
