/*
 * Holds an issue key and a project key as a pair, which the attachment service takes for its
 * hybrid and prefixed attachment lookups.
 */
package com.soldara.wrapper;

import com.atlassian.jira.issue.Issue;

public class AttachmentDirectoryKey {
    private String issueKey;
    private String projectKey;

    public AttachmentDirectoryKey(String issueKey, String projectKey) {
        this.issueKey = issueKey;
        this.projectKey = projectKey;
    }

    /**
     * Takes the project's original key rather than its current key, and reads the project from the
     * issue, so the issue must have one.
     */
    public AttachmentDirectoryKey(Issue issue) {
        this.issueKey = issue.getKey();
        this.projectKey = issue.getProjectObject().getOriginalKey();
    }

    public String getIssueKey() {
        return issueKey;
    }

    public String getProjectKey() {
        return projectKey;
    }
}
