// Stand-in for the Jira host API (com.atlassian.jira.jql).
package com.atlassian.jira.jql.resolver;

import java.util.List;

/**
 * Gives the indexed values of a raw value.
 */
public interface IndexInfoResolver<T> {
    List<String> getIndexedValues(String rawValue);

    List<String> getIndexedValues(Long rawValue);
}
