// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {
    private final Set<String> errors = new LinkedHashSet<>();
    private final Set<String> warnings = new LinkedHashSet<>();

    public void addErrorMessage(String message) {
        errors.add(message);
    }

    public void addWarningMessage(String message) {
        warnings.add(message);
    }

    public Set<String> getErrorMessages() {
        return errors;
    }

    public Set<String> getWarningMessages() {
        return warnings;
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    public boolean hasAnyWarnings() {
        return !warnings.isEmpty();
    }
}
