// Stand-in for the Jira host API (com.atlassian.jira.issue.fields).
package com.atlassian.jira.issue.fields;

/**
 * The host's custom field object.
 */
public abstract class ImmutableCustomField implements CustomField {
}
