// Stand-in for the Jira host API (com.atlassian.jira.issue.managers).
package com.atlassian.jira.issue.managers;

import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.plugin.PluginAccessor;

/**
 * Finds the field renderers that plug-ins provide.
 */
public class DefaultRendererManager {

    private final PluginAccessor pluginAccessor;

    public DefaultRendererManager(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public JiraRendererPlugin getRendererForField(FieldLayoutItem fieldLayoutItem) {
        String rendererType = fieldLayoutItem == null ? null : fieldLayoutItem.getRendererType();
        for (JiraRendererPlugin renderer : pluginAccessor.getEnabledModulesByClass(JiraRendererPlugin.class)) {
            if (rendererType == null || rendererType.equals(renderer.getRendererType())) {
                return renderer;
            }
        }
        return null;
    }
}
