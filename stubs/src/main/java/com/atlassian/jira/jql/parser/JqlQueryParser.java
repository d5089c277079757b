// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;

/**
 * Parses JQL text.
 */
public interface JqlQueryParser {
    Query parseQuery(String jqlQuery) throws JqlParseException;
}
