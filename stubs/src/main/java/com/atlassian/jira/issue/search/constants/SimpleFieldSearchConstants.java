// Stand-in for the Jira host API (com.atlassian.jira.issue.search.constants).
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;

/**
 * The search names of a system field.
 */
public final class SimpleFieldSearchConstants {

    private final String fieldId;
    private final ClauseNames jqlClauseNames;

    public SimpleFieldSearchConstants(String fieldId, ClauseNames jqlClauseNames) {
        this.fieldId = fieldId;
        this.jqlClauseNames = jqlClauseNames;
    }

    public String getFieldId() {
        return fieldId;
    }

    public ClauseNames getJqlClauseNames() {
        return jqlClauseNames;
    }
}
