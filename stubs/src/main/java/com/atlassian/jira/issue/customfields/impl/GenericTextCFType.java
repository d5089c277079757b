// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.security.JiraAuthenticationContext;

/**
 * Base of text custom field types: the value is the text itself.
 */
public class GenericTextCFType extends AbstractSingleFieldType<String> {

    /**
     * Held but never used here: this stub does not check text length, unlike Jira, which rejects
     * text over the configured character limit.
     */
    protected final TextFieldCharacterLengthValidator textFieldCharacterLengthValidator;
    protected final JiraAuthenticationContext jiraAuthenticationContext;

    public GenericTextCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager,
            TextFieldCharacterLengthValidator textFieldCharacterLengthValidator,
            JiraAuthenticationContext jiraAuthenticationContext) {
        super(customFieldValuePersister, genericConfigManager);
        this.textFieldCharacterLengthValidator = textFieldCharacterLengthValidator;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    protected PersistenceFieldType getDatabaseType() {
        return PersistenceFieldType.TYPE_LIMITED_TEXT;
    }

    protected Object getDbValueFromObject(String customFieldObject) {
        return customFieldObject;
    }

    protected String getObjectFromDbValue(Object databaseValue) throws FieldValidationException {
        return (String) databaseValue;
    }

    public String getStringFromSingularObject(String singularObject) {
        return singularObject;
    }

    public String getSingularObjectFromString(String string) throws FieldValidationException {
        return string;
    }
}
