// Stand-in for the Jira host: in-memory worklogs of issues.
package com.atlassian.jira.startup;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds the worklogs created through it, each stored with the next id on its issue (the issue a
 * {@link WorklogImpl} was built for; it must be stored in the issue manager by the issue service). Creating a
 * worklog adds its time to the issue's time spent and sets the issue's remaining estimate: to the new estimate
 * given, else reduced by the time spent (not below zero). An issue's worklogs come in the order they were made.
 */
public class InMemoryWorklogManager implements WorklogManager {

    private final IssueManager issueManager;
    private final Map<Long, StoredWorklog> worklogs = new TreeMap<>();
    private long nextId = 10000;

    public InMemoryWorklogManager(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    @Override
    public synchronized List<Worklog> getByIssue(Issue issue) {
        return worklogs.values().stream().filter(w -> Objects.equals(w.issueId, issue.getId())).collect(Collectors.toList());
    }

    @Override
    public synchronized List<Worklog> getWorklogsForIds(Set<Long> worklogIds) {
        return worklogIds.stream().sorted().map(worklogs::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * dispatchEvent is ignored and no event is published, unlike Jira, which dispatches a worklog
     * event when it is true.
     */
    @Override
    public synchronized Worklog create(ApplicationUser user, Worklog worklog, Long newEstimate, boolean dispatchEvent) {
        if (!(worklog instanceof WorklogImpl) || ((WorklogImpl) worklog).getIssue() == null) {
            throw new IllegalArgumentException("A worklog is created for the issue it was built for (a WorklogImpl with an issue)");
        }
        MutableIssue issue = issueManager.getIssueObject(((WorklogImpl) worklog).getIssue().getId());
        if (!(issue instanceof InMemoryIssueService.StoredIssue)) {
            throw new IllegalArgumentException("Time can only be logged on an issue created by the issue service: "
                    + ((WorklogImpl) worklog).getIssue().getKey());
        }
        InMemoryIssueService.StoredIssue stored = (InMemoryIssueService.StoredIssue) issue;
        long timeSpent = worklog.getTimeSpent() == null ? 0 : worklog.getTimeSpent();
        String authorKey = worklog.getAuthorKey() != null ? worklog.getAuthorKey() : user == null ? null : user.getKey();
        StoredWorklog created = new StoredWorklog(nextId++, stored.getId(), authorKey, worklog.getComment(),
                worklog.getStartDate() == null ? new Date() : worklog.getStartDate(), timeSpent);
        worklogs.put(created.id, created);
        long remaining = stored.getEstimate() == null ? 0 : stored.getEstimate();
        stored.setEstimate(newEstimate != null ? newEstimate : Math.max(0, remaining - timeSpent));
        stored.setTimeSpent((stored.getTimeSpent() == null ? 0 : stored.getTimeSpent()) + timeSpent);
        stored.store();
        return created;
    }

    private static final class StoredWorklog implements Worklog {

        private final Long id;
        private final Long issueId;
        private final String authorKey;
        private final String comment;
        private final Date startDate;
        private final Long timeSpent;
        private final Date created = new Date();

        StoredWorklog(Long id, Long issueId, String authorKey, String comment, Date startDate, Long timeSpent) {
            this.id = id;
            this.issueId = issueId;
            this.authorKey = authorKey;
            this.comment = comment;
            this.startDate = new Date(startDate.getTime());
            this.timeSpent = timeSpent;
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
            UserManager userManager = ComponentAccessor.getUserManager();
            return authorKey == null || userManager == null ? null : userManager.getUserByKey(authorKey);
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public Date getCreated() {
            return new Date(created.getTime());
        }

        @Override
        public Date getStartDate() {
            return new Date(startDate.getTime());
        }

        @Override
        public Long getTimeSpent() {
            return timeSpent;
        }
    }
}
