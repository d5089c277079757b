// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.web).
package com.atlassian.jira.plugins.importer.web;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public abstract class AbstractSetupPage extends ImporterProcessSupport
{
    protected final EventPublisher eventPublisher;

    public AbstractSetupPage(UsageTrackingService usageTrackingService, WebInterfaceManager webInterfaceManager, PluginAccessor pluginAccessor,
            EventPublisher eventPublisher)
    {
        super(usageTrackingService, webInterfaceManager, pluginAccessor);
        this.eventPublisher = eventPublisher;
    }

    public AbstractSetupPage(UsageTrackingService usageTrackingService, PluginAccessor pluginAccessor, EventPublisher eventPublisher)
    {
        this(usageTrackingService, null, pluginAccessor, eventPublisher);
    }

    public MultiPartRequestWrapper getMultipart()
    {
        return ServletActionContext.getMultiPartRequest();
    }

    public boolean invalidInput()
    {
        return hasAnyErrors();
    }
}
