// Stand-in for the Jira host API (com.atlassian.jira.issue.worklog).
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

/**
 * A worklog as built before it is stored.
 */
public class WorklogImpl implements Worklog {

    private final Issue issue;
    private final Long id;
    private final String authorKey;
    private final String comment;
    private final Date startDate;
    private final String groupLevel;
    private final Long roleLevelId;
    private final Long timeSpent;
    private final Date created = new Date();

    public WorklogImpl(WorklogManager worklogManager, Issue issue, Long id, String authorKey, String comment,
            Date startDate, String groupLevel, Long roleLevelId, Long timeSpent) {
        this.issue = issue;
        this.id = id;
        this.authorKey = authorKey;
        this.comment = comment;
        this.startDate = startDate;
        this.groupLevel = groupLevel;
        this.roleLevelId = roleLevelId;
        this.timeSpent = timeSpent;
    }

    public Issue getIssue() {
        return issue;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getAuthorKey() {
        return authorKey;
    }

    @Override
    public ApplicationUser getAuthorObject() {
        return authorKey == null ? null : ComponentAccessor.getUserManager().getUserByKey(authorKey);
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    public String getGroupLevel() {
        return groupLevel;
    }

    public Long getRoleLevelId() {
        return roleLevelId;
    }

    @Override
    public Long getTimeSpent() {
        return timeSpent;
    }
}
