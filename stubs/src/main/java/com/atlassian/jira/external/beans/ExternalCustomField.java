// Stand-in for the Jira host API (com.atlassian.jira.external.beans).
package com.atlassian.jira.external.beans;

public class ExternalCustomField
{
    private final String id;
    private final String name;
    private final String typeKey;

    public ExternalCustomField(String id, String name, String typeKey)
    {
        this.id = id;
        this.name = name;
        this.typeKey = typeKey;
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
}
