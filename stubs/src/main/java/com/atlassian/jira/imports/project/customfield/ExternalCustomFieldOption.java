// Stand-in for the Jira host API (com.atlassian.jira.imports.project.customfield).
package com.atlassian.jira.imports.project.customfield;

public class ExternalCustomFieldOption
{
    private final String id;
    private final String value;

    public ExternalCustomFieldOption(String id, String value)
    {
        this.id = id;
        this.value = value;
    }

    public String getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }
}
