// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.util;

import com.atlassian.jira.jql.operand.QueryLiteral;

/**
 * Turns a literal into its indexed value.
 */
public interface IndexValueConverter {
    String convertToIndexValue(QueryLiteral rawValue);
}
