// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl.rest).
package com.atlassian.jira.issue.customfields.impl.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.RestFieldOperationsHandler;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

/**
 * Base of the REST edit handlers of custom fields.
 */
public abstract class AbstractCustomFieldOperationsHandler<T> implements RestFieldOperationsHandler {

    protected final CustomField field;
    protected final I18nHelper i18nHelper;

    public AbstractCustomFieldOperationsHandler(CustomField field, I18nHelper i18nHelper) {
        this.field = field;
        this.i18nHelper = i18nHelper;
    }

    protected abstract T handleSetOperation(IssueContext issueCtx, Issue issue, T currentFieldValue, JsonData operationValue,
            ErrorCollection errors);

    protected abstract void finaliseOperation(T finalValue, IssueInputParameters parameters, ErrorCollection errors);

    protected abstract T getInitialCreateValue(IssueContext issueCtx);

    protected abstract T getInitialValue(Issue issue, ErrorCollection errors);
}
