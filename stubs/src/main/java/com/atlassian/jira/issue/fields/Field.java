// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

/**
 * A field of issues.
 */
public interface Field {

    String getId();

    String getNameKey();

    String getName();
}
