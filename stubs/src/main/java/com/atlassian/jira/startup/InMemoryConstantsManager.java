// Stand-in for the Jira host: in-memory issue constants (issue types, priorities, resolutions, statuses).
package com.atlassian.jira.startup;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Reads the issue types of the issue type manager, and holds the priorities, resolutions and statuses, of
 * which the host starts with none here.
 */
public class InMemoryConstantsManager implements ConstantsManager {

    private final IssueTypeManager issueTypeManager;
    private final List<Priority> priorities = new CopyOnWriteArrayList<>();
    private final List<Resolution> resolutions = new CopyOnWriteArrayList<>();
    private final List<Status> statuses = new CopyOnWriteArrayList<>();

    public InMemoryConstantsManager(IssueTypeManager issueTypeManager) {
        this.issueTypeManager = issueTypeManager;
    }

    @Override
    public Collection<IssueType> getAllIssueTypeObjects() {
        return new ArrayList<>(issueTypeManager.getIssueTypes());
    }

    @Override
    public Collection<IssueType> getRegularIssueTypeObjects() {
        return issueTypeManager.getIssueTypes().stream().filter(type -> !type.isSubTask()).collect(Collectors.toList());
    }

    @Override
    public Collection<Priority> getPriorities() {
        return new ArrayList<>(priorities);
    }

    @Override
    public Collection<Resolution> getResolutions() {
        return new ArrayList<>(resolutions);
    }

    @Override
    public Collection<Status> getStatuses() {
        return new ArrayList<>(statuses);
    }
}
