// Stand-in for the Jira host API (com.atlassian.jira.issue).
package com.atlassian.jira.issue;

/**
 * An issue key: project key and issue number.
 */
public final class IssueKey {

    private final String projectKey;
    private final long issueNumber;

    public IssueKey(String projectKey, long issueNumber) {
        this.projectKey = projectKey;
        this.issueNumber = issueNumber;
    }

    public static IssueKey from(String key) {
        int dash = key == null ? -1 : key.lastIndexOf('-');
        if (dash <= 0) {
            throw new IllegalArgumentException("Invalid issue key: " + key);
        }
        return new IssueKey(key.substring(0, dash), Long.parseLong(key.substring(dash + 1)));
    }

    public static String format(String projectKey, long issueNumber) {
        return projectKey + "-" + issueNumber;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public long getIssueNumber() {
        return issueNumber;
    }

    @Override
    public String toString() {
        return format(projectKey, issueNumber);
    }
}
