// Stand-in for the Jira host: in-memory issue constants (issue types, priorities, resolutions, statuses).
package com.atlassian.jira.startup;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Reads the issue types of the issue type manager, and holds the priorities, resolutions and statuses. The host starts
 * with no priorities and resolutions and with three statuses, one of each category: Open (new issues are open), In
 * Progress and Done.
 */
public class InMemoryConstantsManager implements ConstantsManager {

    private final IssueTypeManager issueTypeManager;
    private final List<Priority> priorities = new CopyOnWriteArrayList<>();
    private final List<Resolution> resolutions = new CopyOnWriteArrayList<>();
    private final List<Status> statuses = new CopyOnWriteArrayList<>();

    public InMemoryConstantsManager(IssueTypeManager issueTypeManager) {
        this.issueTypeManager = issueTypeManager;
        statuses.add(new StoredStatus("1", "Open", "new", "blue-gray", 1L));
        statuses.add(new StoredStatus("3", "In Progress", "indeterminate", "yellow", 2L));
        statuses.add(new StoredStatus("10001", "Done", "done", "green", 3L));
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

    private static final class StoredStatus extends StoredIssueConstant implements Status, StatusCategory, SimpleStatus {

        private final String categoryKey;
        private final String colorName;

        StoredStatus(String id, String name, String categoryKey, String colorName, Long sequence) {
            super(id, name, name, null, sequence);
            this.categoryKey = categoryKey;
            this.colorName = colorName;
        }

        @Override
        public StatusCategory getStatusCategory() {
            // The status serves as its own category, so the category's id and name are those of
            // the status, not one of the fixed categories Jira keeps.
            return this;
        }

        @Override
        public SimpleStatus getSimpleStatus() {
            return this;
        }

        @Override
        public String getKey() {
            return categoryKey;
        }

        @Override
        public String getColorName() {
            return colorName;
        }
    }
}
