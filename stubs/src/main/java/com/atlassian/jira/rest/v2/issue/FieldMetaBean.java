// Stand-in for the Jira host API (com.atlassian.jira.rest.v2.issue).
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.fields.rest.json.JsonType;

import java.util.Collection;

/**
 * The description of a field in the create and edit meta data.
 */
public class FieldMetaBean
{
    private final boolean required;
    private final Boolean hasDefaultValue;
    private final JsonType schema;
    private final String name;
    private final String key;
    private final String autoCompleteUrl;
    private final Collection<?> operations;
    private final Collection<?> allowedValues;
    private final Object defaultValue;

    public FieldMetaBean(boolean required, Boolean hasDefaultValue, JsonType schema, String name, String key, String autoCompleteUrl,
            Collection<?> operations, Collection<?> allowedValues, Object defaultValue)
    {
        this.required = required;
        this.hasDefaultValue = hasDefaultValue;
        this.schema = schema;
        this.name = name;
        this.key = key;
        this.autoCompleteUrl = autoCompleteUrl;
        this.operations = operations;
        this.allowedValues = allowedValues;
        this.defaultValue = defaultValue;
    }

    public boolean isRequired()
    {
        return required;
    }

    public Boolean getHasDefaultValue()
    {
        return hasDefaultValue;
    }

    public JsonType getSchema()
    {
        return schema;
    }

    public String getName()
    {
        return name;
    }

    public String getKey()
    {
        return key;
    }

    public String getAutoCompleteUrl()
    {
        return autoCompleteUrl;
    }

    public Collection<?> getOperations()
    {
        return operations;
    }

    public Collection<?> getAllowedValues()
    {
        return allowedValues;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }
}
