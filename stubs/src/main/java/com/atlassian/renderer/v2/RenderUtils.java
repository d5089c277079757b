// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.components.HtmlEscaper;

public final class RenderUtils {

    private RenderUtils() {
    }

    /** An error message as HTML. */
    public static String error(String message) {
        return "<span class=\"error\">" + HtmlEscaper.escapeAll(message, false) + "</span>";
    }

    /** An error message as HTML, followed by the wiki markup that caused it when asked. */
    public static String error(RenderContext context, String message, String wikiContent, boolean showWikiContent) {
        String error = error(message);
        return showWikiContent && wikiContent != null ? error + " " + HtmlEscaper.escapeAll(wikiContent, false) : error;
    }
}
