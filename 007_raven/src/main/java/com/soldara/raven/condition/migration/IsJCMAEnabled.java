/*
 * Shows a fragment only while the plugin whose key is held in JCMA_KEY is enabled, as reported by
 * the plugin accessor. Both the context and the init parameters are ignored.
 */
package com.soldara.raven.condition.migration;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.soldara.raven.RavenComponent;

import java.util.Map;

@RavenComponent
public class IsJCMAEnabled implements Condition {

    private static final String JCMA_KEY ="com.atlassian.jira.migration.jira-migration-plugin";

    private final PluginAccessor pluginAccessor;

    public IsJCMAEnabled(final PluginAccessor pluginAccessor) {
    	this.pluginAccessor = pluginAccessor;
    }


    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // Asked on every call, so enabling or disabling that plugin changes the result without
        // this condition being reloaded.
        return pluginAccessor.isPluginEnabled(JCMA_KEY);
    }
}
