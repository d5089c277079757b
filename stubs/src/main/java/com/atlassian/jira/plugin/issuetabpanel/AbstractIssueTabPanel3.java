// Stand-in for the Jira host API (com.atlassian.jira.plugin.issuetabpanel).
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.List;

public abstract class AbstractIssueTabPanel3
{
    protected IssueTabPanelModuleDescriptor descriptor;

    public void init(IssueTabPanelModuleDescriptor descriptor)
    {
        this.descriptor = descriptor;
    }

    public abstract List<IssueAction> getActions(GetActionsRequest request);

    public abstract boolean showPanel(ShowPanelRequest request);
}
