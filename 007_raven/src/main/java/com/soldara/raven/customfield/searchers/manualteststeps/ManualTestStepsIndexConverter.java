package com.soldara.raven.customfield.searchers.manualteststeps;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.IndexValueConverter;

/**
 * Turns a JQL literal searched in the manual test steps into the text looked up in their index:
 * the text as typed, or the number written out; the query handler parses it.
 */
public class ManualTestStepsIndexConverter implements IndexValueConverter {

    /**
     * Null for an empty literal.
     */
    @Override
    public String convertToIndexValue(QueryLiteral rawValue) {
        if (rawValue == null || rawValue.isEmpty()) {
            return null;
        }
        // A non-empty literal holds either a string or a number. For example, the number 42 is
        // looked up as "42".
        return rawValue.getStringValue() != null ? rawValue.getStringValue() : rawValue.getLongValue().toString();
    }
}
