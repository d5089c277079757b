// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.util;

import com.atlassian.query.Query;

/**
 * Writes values and queries as JQL text.
 */
public interface JqlStringSupport {
    String encodeStringValue(String value);

    String encodeValue(String value);

    String generateJqlString(Query query);
}
