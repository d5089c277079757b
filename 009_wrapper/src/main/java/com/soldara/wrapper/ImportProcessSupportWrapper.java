/*
 * Abstract base over the importer's ImporterProcessSupport; subclasses inherit its import process
 * handling, and the constructor only forwards the usage tracking and plugin accessor services.
 */
package com.soldara.wrapper;

import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.plugin.PluginAccessor;

public abstract class ImportProcessSupportWrapper extends ImporterProcessSupport {

    public ImportProcessSupportWrapper (UsageTrackingService usageTrackingService,
                                        PluginAccessor pluginAccessor)
    {
        super (usageTrackingService, pluginAccessor);
    }
}
