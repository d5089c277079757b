package com.soldara.raven.issue.link.beans;

/**
 * An issue of a linked remote Jira, as read through its application link: its ids, key, summary, status and
 * issue type icon, and the link to it.
 */
public class RemoteIssueLinkBean2
{
    /**
     * Two ids: the remote link's own and the issue's in the remote Jira.
     */
    private final Long id;
    private final Long issueId;
    private final String key;
    private final String summary;
    private final String status;
    private final String statusColor;
    private final String iconUrl;
    private final String iconTitle;
    private final String title;
    private final String url;
    private final boolean resolved;

    /**
     * Many arguments share a type, so swapping two of them, like id and issueId or title and url,
     * still compiles.
     */
    public RemoteIssueLinkBean2(Long id, Long issueId, String key, String summary, String status, String statusColor,
            String iconUrl, String iconTitle, String title, String url, boolean resolved)
    {
        this.id = id;
        this.issueId = issueId;
        this.key = key;
        this.summary = summary;
        this.status = status;
        this.statusColor = statusColor;
        this.iconUrl = iconUrl;
        this.iconTitle = iconTitle;
        this.title = title;
        this.url = url;
        this.resolved = resolved;
    }

    /**
     * The id of the remote link.
     */
    public Long getId()
    {
        return id;
    }

    /**
     * The id of the issue in the remote Jira.
     */
    public Long getIssueId()
    {
        return issueId;
    }

    public String getKey()
    {
        return key;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getStatus()
    {
        return status;
    }

    public String getStatusColor()
    {
        return statusColor;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public String getIconTitle()
    {
        return iconTitle;
    }

    public String getTitle()
    {
        return title;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Passed in by the caller; the bean never works it out.
     */
    public boolean isResolved()
    {
        return resolved;
    }
}
