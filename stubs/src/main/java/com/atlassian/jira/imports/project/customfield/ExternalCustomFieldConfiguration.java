// Stand-in for the Jira host API (com.atlassian.jira.imports.project.customfield).
package com.atlassian.jira.imports.project.customfield;

import com.atlassian.jira.external.beans.ExternalCustomField;

public class ExternalCustomFieldConfiguration
{
    private final ExternalCustomField customField;
    private final String constrainedProjectId;
    private final String fieldConfigId;

    public ExternalCustomFieldConfiguration(ExternalCustomField customField, String constrainedProjectId, String fieldConfigId)
    {
        this.customField = customField;
        this.constrainedProjectId = constrainedProjectId;
        this.fieldConfigId = fieldConfigId;
    }

    public ExternalCustomField getCustomField()
    {
        return customField;
    }

    public String getConstrainedProjectId()
    {
        return constrainedProjectId;
    }

    public String getFieldConfigId()
    {
        return fieldConfigId;
    }
}
