// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.rest.json.beans).
package com.atlassian.jira.issue.fields.rest.json.beans;

/**
 * A link of an issue in REST answers.
 */
public class IssueLinkJsonBean {

    private final String id;
    private final String type;
    private final String issueKey;
    private final boolean outward;

    public IssueLinkJsonBean(String id, String type, String issueKey, boolean outward) {
        this.id = id;
        this.type = type;
        this.issueKey = issueKey;
        this.outward = outward;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public boolean isOutward() {
        return outward;
    }
}
