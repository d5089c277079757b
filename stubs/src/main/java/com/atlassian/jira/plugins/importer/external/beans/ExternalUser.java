// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.external.beans).
package com.atlassian.jira.plugins.importer.external.beans;

public class ExternalUser
{
    private final String name;

    public ExternalUser(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
