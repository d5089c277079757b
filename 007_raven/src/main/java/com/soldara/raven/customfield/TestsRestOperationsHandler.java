/*
 * Turns REST set requests for the Tests field into submitted key lists. The current value is read
 * through the field itself, and a create starts from an empty list. A set replaces the value with
 * the keys parsed from the JSON, and finalisation writes the result as string values into the
 * issue input parameters.
 */
package com.soldara.raven.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.impl.rest.AbstractCustomFieldOperationsHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Handles REST operations for the Tests Custom Field.
 */
public class TestsRestOperationsHandler extends AbstractCustomFieldOperationsHandler<Collection<String>> {

    public TestsRestOperationsHandler(CustomField field, I18nHelper i18n) {
        super(field, i18n);
    }

    /* Returns the test set's test issue keys, may be empty */
    protected Collection<String> readFieldValue(Issue issue, ErrorCollection errorCollection) {
        return (Collection<String>) field.getValue(issue);
    }

    /* Returns an empty collection of test issue keys */
    protected Collection<String> emptyValue(IssueContext issueCtx) {
        return Collections.emptyList();
    }

    /* Adds the test issue keys to the IssueInputParameters */
    protected void applyToParameters(Collection<String> items, IssueInputParameters parameters, ErrorCollection errors) {
        // A null list, as produced by JSON null, is sent as an empty array of keys.
        parameters.addCustomFieldValue(field.getId(), items == null ? new String[0] : items.toArray(new String[0]));
    }

    protected Collection<String> parseJsonValue(IssueContext issueCtx, Issue issue, Collection<String> currentValue, JsonData jsonData,
                                                ErrorCollection errors) {
        // JSON null yields null, which applyToParameters turns into no keys.
        if (jsonData.isNull()) {
            return null;
        } else if (jsonData.isString() || jsonData.isObject() || jsonData.isArray()) {
            // Strings, objects and arrays are converted to a String array, with conversion
            // problems reported into errors; a null result gives an empty list. For ["T-1","T-2"]
            // the result is [T-1, T-2].
            String[] keys = jsonData.convertValue("Issue Keys", String[].class, errors);
            return keys == null ? Collections.<String>emptyList() : Arrays.asList(keys);
        } else {
            // Numbers and booleans give an empty list.
            return Collections.emptyList();
        }
    }

    @Override
    protected Collection<String> handleSetOperation(IssueContext issueCtx, Issue issue, Collection<String> currentValue, JsonData jsonData,
                                        ErrorCollection errors) {
        // The current value plays no part: a set replaces it outright.
        return parseJsonValue(issueCtx, issue, currentValue, jsonData, errors);
    }

    @Override
    protected void finaliseOperation(Collection<String> mutableBean, IssueInputParameters parameters, ErrorCollection errors) {
        applyToParameters(mutableBean, parameters, errors);
    }

    @Override
    protected Collection<String> getInitialCreateValue(IssueContext issueCtx) {
        return emptyValue(issueCtx);
    }

    @Override
    protected Collection<String> getInitialValue(Issue issue, ErrorCollection errors) {
        return readFieldValue(issue, errors);
    }

}
