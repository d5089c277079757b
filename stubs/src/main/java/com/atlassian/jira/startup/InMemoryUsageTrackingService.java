// Stand-in for the Jira Importers plug-in: usage tracking of the in-memory host.
package com.atlassian.jira.startup;

import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;

/**
 * Tracks nothing: the stand-in host sends no usage data, and the importer pages only take the service.
 */
public class InMemoryUsageTrackingService implements UsageTrackingService {
}
