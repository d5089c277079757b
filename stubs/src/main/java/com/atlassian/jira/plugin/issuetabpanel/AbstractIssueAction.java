// Stand-in for the Jira host API (com.atlassian.jira.plugin.issuetabpanel).
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIssueAction implements IssueAction
{
    protected final IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    @Override
    public String getHtml()
    {
        Map<String, Object> params = new HashMap<>();
        populateVelocityParams(params);
        return descriptor.getHtml("view", params);
    }

    @Override
    public boolean isDisplayActionAllTab()
    {
        return true;
    }

    protected abstract void populateVelocityParams(Map params);
}
