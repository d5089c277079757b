// Stand-in for the Jira host API (com.atlassian.jira.issue.search.constants).
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The search names of the host's system fields.
 */
public final class SystemSearchConstants {

    private static final SimpleFieldSearchConstants ISSUE_KEY =
            new SimpleFieldSearchConstants("issuekey", new ClauseNames("issuekey", "key"));
    private static final SimpleFieldSearchConstants ISSUE_ID =
            new SimpleFieldSearchConstants("id", new ClauseNames("id"));

    private SystemSearchConstants() {
    }

    public static SimpleFieldSearchConstants forIssueKey() {
        return ISSUE_KEY;
    }

    public static SimpleFieldSearchConstants forIssueId() {
        return ISSUE_ID;
    }

    /**
     * Only key and id names here; Jira lists every system field's names.
     */
    public static Set<String> getSystemNames() {
        Set<String> names = new LinkedHashSet<>();
        names.addAll(ISSUE_KEY.getJqlClauseNames().getJqlFieldNames());
        names.addAll(ISSUE_ID.getJqlClauseNames().getJqlFieldNames());
        return Collections.unmodifiableSet(names);
    }
}
