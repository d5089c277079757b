// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl.rest).
package com.atlassian.jira.issue.customfields.impl.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

/**
 * REST edit handler of text custom fields.
 */
public class TextCustomFieldOperationsHandler extends AbstractCustomFieldOperationsHandler<String> {

    public TextCustomFieldOperationsHandler(CustomField field, I18nHelper i18nHelper) {
        super(field, i18nHelper);
    }

    protected String handleSetOperation(IssueContext issueCtx, Issue issue, String currentFieldValue, JsonData operationValue,
            ErrorCollection errors) {
        // Never reports non-string JSON, unlike Jira, which adds an error for it.
        return operationValue == null ? null : operationValue.asString();
    }

    protected void finaliseOperation(String finalValue, IssueInputParameters parameters, ErrorCollection errors) {
        parameters.addCustomFieldValue(field.getId(), finalValue);
    }

    protected String getInitialCreateValue(IssueContext issueCtx) {
        return null;
    }

    protected String getInitialValue(Issue issue, ErrorCollection errors) {
        return (String) field.getValue(issue);
    }
}
