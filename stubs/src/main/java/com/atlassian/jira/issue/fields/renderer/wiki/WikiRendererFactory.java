// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.renderer.wiki).
package com.atlassian.jira.issue.fields.renderer.wiki;

import com.atlassian.renderer.WikiStyleRenderer;

/**
 * Gives the wiki renderer of the host.
 */
public class WikiRendererFactory {

    private WikiStyleRenderer wikiRenderer;

    public WikiRendererFactory() {
    }

    /**
     * Never set here, so this always gives null, unlike the host's factory.
     */
    public WikiStyleRenderer getWikiRenderer() {
        return wikiRenderer;
    }
}
