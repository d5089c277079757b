// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.external.beans).
package com.atlassian.jira.plugins.importer.external.beans;

public class ExternalLink
{
    private final String name;
    private final String sourceId;
    private final String destinationId;

    public ExternalLink(String name, String sourceId, String destinationId)
    {
        this.name = name;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
    }

    public String getName()
    {
        return name;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    public String getDestinationId()
    {
        return destinationId;
    }
}
