// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.imports.config).
package com.atlassian.jira.plugins.importer.imports.config;

public class ValueMappingEntry
{
    private final String name;
    private final String id;

    public ValueMappingEntry(String name, String id)
    {
        this.name = name;
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public String getId()
    {
        return id;
    }
}
