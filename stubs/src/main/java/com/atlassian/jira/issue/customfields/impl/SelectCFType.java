// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfo;
import com.atlassian.jira.issue.fields.rest.FieldTypeInfoContext;
import com.atlassian.jira.issue.fields.rest.RestAwareCustomFieldType;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.fields.rest.json.JsonTypeBuilder;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A single select field: the value is one option, stored by its id; in JSON, the option's value and id.
 */
public class SelectCFType extends AbstractSingleFieldType<Option> implements RestAwareCustomFieldType {

    protected final OptionsManager optionsManager;
    protected final JiraBaseUrls jiraBaseUrls;

    public SelectCFType(CustomFieldValuePersister customFieldValuePersister, OptionsManager optionsManager,
            GenericConfigManager genericConfigManager, JiraBaseUrls jiraBaseUrls) {
        super(customFieldValuePersister, genericConfigManager);
        this.optionsManager = optionsManager;
        this.jiraBaseUrls = jiraBaseUrls;
    }

    protected PersistenceFieldType getDatabaseType() {
        return PersistenceFieldType.TYPE_LIMITED_TEXT;
    }

    protected Object getDbValueFromObject(Option customFieldObject) {
        return customFieldObject == null ? null : String.valueOf(customFieldObject.getOptionId());
    }

    protected Option getObjectFromDbValue(Object databaseValue) throws FieldValidationException {
        return getSingularObjectFromString(String.valueOf(databaseValue));
    }

    public String getStringFromSingularObject(Option singularObject) {
        return singularObject == null ? null : String.valueOf(singularObject.getOptionId());
    }

    public Option getSingularObjectFromString(String string) throws FieldValidationException {
        if (string == null || string.isEmpty()) {
            return null;
        }
        try {
            return optionsManager.findByOptionId(Long.valueOf(string));
        } catch (NumberFormatException e) {
            throw new FieldValidationException("Value '" + string + "' is not a valid option id");
        }
    }

    public String getChangelogValue(com.atlassian.jira.issue.fields.CustomField field, Option value) {
        return value == null ? "" : value.getValue();
    }

    /**
     * No allowed values and no URL in this stub; Jira lists the field configuration's options as
     * allowed values.
     */
    public FieldTypeInfo getFieldTypeInfo(FieldTypeInfoContext fieldTypeInfoContext) {
        return new FieldTypeInfo(null, null);
    }

    public JsonType getJsonSchema(CustomField customField) {
        return JsonTypeBuilder.custom("option", getKey(), customField.getIdAsLong());
    }

    public FieldJsonRepresentation getJsonFromIssue(CustomField field, Issue issue, boolean renderedVersionRequested,
            FieldLayoutItem fieldLayoutItem) {
        Option option = getValueFromIssue(field, issue);
        if (option == null) {
            return new FieldJsonRepresentation(new JsonData(null));
        }
        // Only value and id: Jira's option JSON also carries a self link.
        Map<String, String> json = new LinkedHashMap<>();
        json.put("value", option.getValue());
        json.put("id", String.valueOf(option.getOptionId()));
        return new FieldJsonRepresentation(new JsonData(json));
    }
}
