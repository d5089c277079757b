// Stand-in for the Jira host API (com.atlassian.jira.issue.changehistory.metadata).
package com.atlassian.jira.issue.changehistory.metadata;

/**
 * Extra data stored with a change group.
 */
public class HistoryMetadata {

    private final String type;
    private final String description;

    public HistoryMetadata(String type, String description) {
        this.type = type;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
