package com.soldara.raven.customfield.bean;

import com.atlassian.jira.issue.Issue;

/**
 * The test and the group whose status bundle is being merged.
 */
public class GroupContext {

    private final Issue issue;
    private final String group;

    /**
     * Both values are kept as given. Neither is checked for null.
     */
    public GroupContext(Issue issue, String group) {
        this.issue = issue;
        this.group = group;
    }

    public Issue getIssue() {
        return issue;
    }

    public String getGroup() {
        return group;
    }
}
