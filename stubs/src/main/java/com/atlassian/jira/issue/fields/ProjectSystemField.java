// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

/**
 * The project system field.
 */
public interface ProjectSystemField extends OrderableField, NavigableField {
}
