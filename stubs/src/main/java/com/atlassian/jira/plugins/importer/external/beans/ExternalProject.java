// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.external.beans).
package com.atlassian.jira.plugins.importer.external.beans;

public class ExternalProject
{
    private String name;
    private String key;
    private String url;
    private String description;
    private String externalName;
    private String type;
    private Long jiraId;

    public ExternalProject(String name, String key)
    {
        this.name = name;
        this.key = key;
    }

    public ExternalProject(String name, String key, String url, String description)
    {
        this(name, key);
        this.url = url;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public String getKey()
    {
        return key;
    }

    public String getUrl()
    {
        return url;
    }

    public String getDescription()
    {
        return description;
    }

    public String getExternalName()
    {
        return externalName;
    }

    public void setExternalName(String externalName)
    {
        this.externalName = externalName;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public Long getJiraId()
    {
        return jiraId;
    }

    public void setJiraId(Long jiraId)
    {
        this.jiraId = jiraId;
    }
}
