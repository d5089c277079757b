// Stand-in for the Jira Importers plug-in API (com.atlassian.jira.plugins.importer.external.beans).
package com.atlassian.jira.plugins.importer.external.beans;

public class ExternalCustomFieldValue
{
    private final String fieldName;
    private final String fieldType;
    private final String searcherType;
    private final Object value;

    public ExternalCustomFieldValue(String fieldName, String fieldType, String searcherType, Object value)
    {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.searcherType = searcherType;
        this.value = value;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getFieldType()
    {
        return fieldType;
    }

    public String getSearcherType()
    {
        return searcherType;
    }

    public Object getValue()
    {
        return value;
    }
}
