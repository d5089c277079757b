// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.util.Collection;

/**
 * Warning messages of an operation.
 */
public interface WarningCollection {
    void addWarning(String warning);

    Collection<String> getWarnings();

    boolean hasAnyWarnings();
}
