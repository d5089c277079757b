/*
 * Abstract base that extends the importer's ImporterProcessSupport.Database and passes usage
 * tracking and plugin access straight to its constructor, adding no behaviour of its own.
 */
package com.soldara.wrapper;

import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.plugin.PluginAccessor;

public abstract class ImportProcessDbWrapper extends ImporterProcessSupport.Database {

    public ImportProcessDbWrapper(UsageTrackingService usageTrackingService,
                                  PluginAccessor pluginAccessor)
    {
        super(usageTrackingService, pluginAccessor);
    }

}
