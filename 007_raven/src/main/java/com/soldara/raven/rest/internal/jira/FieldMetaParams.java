package com.soldara.raven.rest.internal.jira;

import com.atlassian.jira.issue.fields.rest.json.JsonType;

import java.util.Collection;

/**
 * The values that make up the create/edit meta of a field.
 */
public class FieldMetaParams {

    private final boolean required;
    /**
     * required is a primitive and always has a value, while hasDefaultValue is boxed and may be
     * null.
     */
    private final Boolean hasDefaultValue;
    private final JsonType jsonType;
    private final String fieldName;
    private final String fieldId;
    private final String autoCompleteUrl;
    private final Collection<String> operations;
    private final Collection<?> allowedValues;
    private final Object defaultValue;

    public FieldMetaParams(boolean required, Boolean hasDefaultValue, JsonType jsonType, String fieldName, String fieldId,
                           String autoCompleteUrl, Collection<String> operations, Collection<?> allowedValues,
                           Object defaultValue) {
        this.required = required;
        this.hasDefaultValue = hasDefaultValue;
        this.jsonType = jsonType;
        this.fieldName = fieldName;
        this.fieldId = fieldId;
        this.autoCompleteUrl = autoCompleteUrl;
        // The collections and the default value are kept as given, not copied, so later changes by
        // the caller show through the getters.
        this.operations = operations;
        this.allowedValues = allowedValues;
        this.defaultValue = defaultValue;
    }

    public boolean getRequired() {
        return required;
    }

    public Boolean getHasDefaultValue() {
        return hasDefaultValue;
    }

    public JsonType getJsonType() {
        return jsonType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getAutoCompleteUrl() {
        return autoCompleteUrl;
    }

    public Collection<String> getOperations() {
        return operations;
    }

    public Collection<?> getAllowedValues() {
        return allowedValues;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
