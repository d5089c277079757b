/*
 * Gives importer setup pages in this package a base type that inherits everything from the
 * importer's AbstractSetupPage and only forwards the three services its constructor needs.
 */
package com.soldara.wrapper;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.plugin.PluginAccessor;

public abstract class AbstractSetupPageWrapper extends AbstractSetupPage {

    public AbstractSetupPageWrapper(UsageTrackingService usageTrackingService,
                                    PluginAccessor pluginAccessor,
                                    EventPublisher eventPublisher)
    {
        super(usageTrackingService, pluginAccessor, eventPublisher);
    }

}
