// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.tracking).
package com.atlassian.jira.plugins.importer.tracking;

/**
 * Records how the importers are used.
 */
public interface UsageTrackingService
{
}
