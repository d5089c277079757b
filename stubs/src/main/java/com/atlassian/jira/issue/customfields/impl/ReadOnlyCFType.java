// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.impl).
package com.atlassian.jira.issue.customfields.impl;

/**
 * A text field that users cannot edit.
 */
public abstract class ReadOnlyCFType extends AbstractCustomFieldType<String, String> {
}
