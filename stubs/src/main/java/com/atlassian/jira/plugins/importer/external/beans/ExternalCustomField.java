// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.external.beans).
package com.atlassian.jira.plugins.importer.external.beans;

public class ExternalCustomField
{
    private final String id;
    private final String name;
    private final String typeKey;
    private final String searcherKey;

    public ExternalCustomField(String id, String name, String typeKey, String searcherKey)
    {
        this.id = id;
        this.name = name;
        this.typeKey = typeKey;
        this.searcherKey = searcherKey;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getTypeKey()
    {
        return typeKey;
    }

    public String getSearcherKey()
    {
        return searcherKey;
    }
}
