// Stand-in for the Jira host API (com.atlassian.jira.issue.label).
package com.atlassian.jira.issue.label;

/**
 * Helps views of labels.
 */
public interface LabelUtil {
}
