package com.soldara.raven.renderer.wiki.link;

import com.atlassian.renderer.v2.components.HtmlEscaper;

/**
 * A link to an attachment, written out as an HTML anchor with the file name as its text.
 */
public class AttachmentLink {

    private final String fileName;
    private final String url;

    public AttachmentLink(String fileName, String url) {
        this.fileName = fileName;
        this.url = url;
    }

    @Override
    public String toString() {
        // Both the URL and the name are HTML-escaped, so quotes or angle brackets in them keep the
        // anchor well formed.
        return "<a href=\"" + HtmlEscaper.escapeAll(url, true) + "\">" + HtmlEscaper.escapeAll(fileName, true) + "</a>";
    }
}
