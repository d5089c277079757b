// Stand-in for the Jira host API (com.atlassian.jira.issue.link).
package com.atlassian.jira.issue.link;

/**
 * A link from an issue to something outside the host.
 */
public class RemoteIssueLink {

    public static final String APPLICATION_TYPE_JIRA = "com.atlassian.jira";
    public static final String APPLICATION_TYPE_CONFLUENCE = "com.atlassian.confluence";

    private final Long id;
    private final Long issueId;
    private final String globalId;
    private final String title;
    private final String summary;
    private final String url;
    private final String iconUrl;
    private final String iconTitle;
    private final String relationship;
    private final String applicationType;
    private final String applicationName;

    public RemoteIssueLink(Long id, Long issueId, String globalId, String title, String summary, String url,
            String iconUrl, String iconTitle, String relationship, String applicationType, String applicationName) {
        this.id = id;
        this.issueId = issueId;
        this.globalId = globalId;
        this.title = title;
        this.summary = summary;
        this.url = url;
        this.iconUrl = iconUrl;
        this.iconTitle = iconTitle;
        this.relationship = relationship;
        this.applicationType = applicationType;
        this.applicationName = applicationName;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconTitle() {
        return iconTitle;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
