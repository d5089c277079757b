// Stand-in for the Jira host API (com.atlassian.jira.issue.search).
package com.atlassian.jira.issue.search;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The JQL names of a field: its primary name and the others.
 */
public final class ClauseNames {

    private final String primaryName;
    private final Set<String> jqlFieldNames;

    public ClauseNames(String primaryName, String... otherNames) {
        this.primaryName = primaryName;
        Set<String> names = new LinkedHashSet<>();
        names.add(primaryName);
        Collections.addAll(names, otherNames);
        this.jqlFieldNames = Collections.unmodifiableSet(names);
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public Set<String> getJqlFieldNames() {
        return jqlFieldNames;
    }
}
