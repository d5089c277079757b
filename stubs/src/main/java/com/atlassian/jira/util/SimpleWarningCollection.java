// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleWarningCollection implements WarningCollection {
    private final List<String> warnings = new ArrayList<>();

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public Collection<String> getWarnings() {
        return warnings;
    }

    public boolean hasAnyWarnings() {
        return !warnings.isEmpty();
    }
}
