// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.util;

import java.util.Date;

/**
 * Reads dates written in JQL.
 */
public interface JqlDateSupport {
    boolean validate(String dateString);

    Date convertToDate(String dateString);
}
