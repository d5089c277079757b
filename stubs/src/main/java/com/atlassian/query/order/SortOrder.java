// Stand-in for the Jira host API (com.atlassian.query).
package com.atlassian.query.order;

public enum SortOrder {
    ASC, DESC;

    public static SortOrder parseString(String value) {
        return value != null && value.trim().equalsIgnoreCase("desc") ? DESC : ASC;
    }
}
