// Stand-in for the Jira host API (com.atlassian.jira.issue.customfields.converters).
package com.atlassian.jira.issue.customfields.converters;

/**
 * Turns numbers of number fields into text and back.
 */
public interface DoubleConverter {

    String getString(Double value);

    Double getDouble(String value);
}
