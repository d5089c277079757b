// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest).
package com.atlassian.jira.issue.fields.rest;

import java.util.Collection;

/**
 * What values a field takes, for the REST editmeta.
 */
public class FieldTypeInfo {

    private final Collection<?> allowedValues;
    private final String autoCompleteUrl;

    public FieldTypeInfo(Collection<?> allowedValues, String autoCompleteUrl) {
        this.allowedValues = allowedValues;
        this.autoCompleteUrl = autoCompleteUrl;
    }

    public Collection<?> getAllowedValues() {
        return allowedValues;
    }

    public String getAutoCompleteUrl() {
        return autoCompleteUrl;
    }
}
