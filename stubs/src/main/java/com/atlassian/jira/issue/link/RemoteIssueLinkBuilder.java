// Stand-in for the Jira host API (com.atlassian.jira.issue.link).
package com.atlassian.jira.issue.link;

/**
 * Builds remote issue links.
 */
public class RemoteIssueLinkBuilder {

    private Long id;
    private Long issueId;
    private String globalId;
    private String title;
    private String url;
    private String relationship;
    private String applicationType;
    private String applicationName;
    private String summary;
    private String iconUrl;
    private String iconTitle;

    public RemoteIssueLinkBuilder id(Long id) {
        this.id = id;
        return this;
    }

    public RemoteIssueLinkBuilder issueId(Long issueId) {
        this.issueId = issueId;
        return this;
    }

    public RemoteIssueLinkBuilder globalId(String globalId) {
        this.globalId = globalId;
        return this;
    }

    public RemoteIssueLinkBuilder title(String title) {
        this.title = title;
        return this;
    }

    public RemoteIssueLinkBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RemoteIssueLinkBuilder relationship(String relationship) {
        this.relationship = relationship;
        return this;
    }

    public RemoteIssueLinkBuilder applicationType(String applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public RemoteIssueLinkBuilder applicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public RemoteIssueLinkBuilder summary(String summary) {
        this.summary = summary;
        return this;
    }

    public RemoteIssueLinkBuilder iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public RemoteIssueLinkBuilder iconTitle(String iconTitle) {
        this.iconTitle = iconTitle;
        return this;
    }

    public RemoteIssueLink build() {
        return new RemoteIssueLink(id, issueId, globalId, title, summary, url, iconUrl, iconTitle, relationship,
                applicationType, applicationName);
    }
}
