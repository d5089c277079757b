// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.persistence).
package com.atlassian.jira.issue.customfields.persistence;

/**
 * How a custom field value is stored.
 */
public enum PersistenceFieldType {
    TYPE_LIMITED_TEXT,
    TYPE_UNLIMITED_TEXT,
    TYPE_DECIMAL,
    TYPE_DATE
}
