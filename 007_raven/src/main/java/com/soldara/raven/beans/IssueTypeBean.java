package com.soldara.raven.beans;

import com.atlassian.jira.issue.issuetype.IssueType;

public class IssueTypeBean {
    private String id;
    private String name;
    private String iconUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Copies id, name and icon URL once; a null issueType throws NullPointerException.
     */
    public IssueTypeBean(IssueType issueType) {
        this.id = issueType.getId();
        this.name = issueType.getName();
        this.iconUrl = issueType.getIconUrl();
    }
}
