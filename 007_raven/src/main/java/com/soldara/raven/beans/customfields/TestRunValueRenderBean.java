package com.soldara.raven.beans.customfields;

import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;

/**
 * A value to render for a test run, with the factory that supplies a wiki renderer.
 */
public class TestRunValueRenderBean extends ValueRenderBean {
    private WikiRendererFactory wikiRendererFactory;

    public WikiRendererFactory getWikiRendererFactory() {
        return wikiRendererFactory;
    }

    public TestRunValueRenderBean(CustomFieldValueBean value, WikiRendererFactory wikiRendererFactory) {
        super(value);
        this.wikiRendererFactory = wikiRendererFactory;
    }
}
