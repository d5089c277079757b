// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

/**
 * A field that can be put on screens.
 */
public interface OrderableField<V> extends Field {
}
