// Stand-in for the Jira host API (com.atlassian.jira.plugin.projectpanel.impl).
package com.atlassian.jira.plugin.projectpanel.impl;

import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.project.browse.BrowseContext;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProjectTabPanel
{
    protected ProjectTabPanelModuleDescriptor descriptor;

    public void init(ProjectTabPanelModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public String getHtml(BrowseContext browseContext)
    {
        return descriptor.getHtml("view", createVelocityParams(browseContext));
    }

    public abstract boolean showPanel(BrowseContext browseContext);

    protected Map<String, Object> createVelocityParams(BrowseContext browseContext)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("project", browseContext.getProject());
        return params;
    }
}
