// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.util.Set;

/**
 * Error and warning messages of a validation.
 */
public interface MessageSet {
    void addErrorMessage(String message);

    void addWarningMessage(String message);

    Set<String> getErrorMessages();

    Set<String> getWarningMessages();

    boolean hasAnyErrors();

    boolean hasAnyWarnings();
}
