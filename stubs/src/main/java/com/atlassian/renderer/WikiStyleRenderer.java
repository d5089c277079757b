// Stand-in for the Atlassian wiki renderer API (com.atlassian.renderer).
package com.atlassian.renderer;

/**
 * Turns wiki markup into XHTML.
 */
public interface WikiStyleRenderer {

    String convertWikiToXHtml(RenderContext context, String wiki);
}
