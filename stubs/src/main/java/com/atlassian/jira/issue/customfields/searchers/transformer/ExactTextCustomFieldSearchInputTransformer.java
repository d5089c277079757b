// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.searchers.transformer).
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;

/**
 * Turns exact text input of a custom field searcher into JQL and back.
 */
public class ExactTextCustomFieldSearchInputTransformer implements SearchInputTransformer {

    private final CustomField field;
    private final ClauseNames clauseNames;
    private final String urlParameterName;
    private final CustomFieldInputHelper customFieldInputHelper;

    public ExactTextCustomFieldSearchInputTransformer(CustomField field, ClauseNames clauseNames, String urlParameterName,
            CustomFieldInputHelper customFieldInputHelper) {
        this.field = field;
        this.clauseNames = clauseNames;
        this.urlParameterName = urlParameterName;
        this.customFieldInputHelper = customFieldInputHelper;
    }
}
