// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

/**
 * A field that issues can be searched by.
 */
public interface SearchableField extends Field {
}
