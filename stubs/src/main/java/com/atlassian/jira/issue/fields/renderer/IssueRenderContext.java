// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.renderer).
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

/**
 * The issue a text is rendered for.
 */
public class IssueRenderContext {

    private final Issue issue;

    public IssueRenderContext(Issue issue) {
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }
}
