// Stand-in for the Jira host API (com.atlassian.jira.external.beans).
package com.atlassian.jira.external.beans;

import java.util.Date;

public class ExternalWorklog
{
    private String id;
    private String issueId;
    private String author;
    private String comment;
    private Long timeSpent;
    private Date startDate;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getIssueId()
    {
        return issueId;
    }

    public void setIssueId(String issueId)
    {
        this.issueId = issueId;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public Long getTimeSpent()
    {
        return timeSpent;
    }

    public void setTimeSpent(Long timeSpent)
    {
        this.timeSpent = timeSpent;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }
}
