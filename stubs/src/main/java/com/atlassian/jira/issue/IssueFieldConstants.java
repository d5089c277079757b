// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ids of the host's system fields.
 */
public final class IssueFieldConstants {

    public static final String SUMMARY = "summary";
    public static final String ASSIGNEE = "assignee";
    public static final String REPORTER = "reporter";
    public static final String PRIORITY = "priority";
    public static final String ISSUE_KEY = "issuekey";

    private static final Map<String, String> FIELD_IDS_TO_LABELS = new LinkedHashMap<>();

    static {
        for (String id : new String[] {SUMMARY, ASSIGNEE, REPORTER, PRIORITY, ISSUE_KEY}) {
            FIELD_IDS_TO_LABELS.put(id, "issue.field." + id);
        }
    }

    private IssueFieldConstants() {
    }

    public static Map<String, String> getFieldIdsToLabels() {
        return java.util.Collections.unmodifiableMap(FIELD_IDS_TO_LABELS);
    }

    /**
     * The status category key of a status id; the stand-in knows no categories.
     */
    public static String getStatusFromId(Integer statusId) {
        return "";
    }
}
