// Stand-in for the Jira host: in-memory issue types.
package com.atlassian.jira.startup;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Holds the issue types created through it, with ids counting up from 10000, in creation order.
 */
public class InMemoryIssueTypeManager implements IssueTypeManager {

    private final Map<String, IssueType> issueTypes = new ConcurrentHashMap<>();
    private long nextId = 10000;

    @Override
    public IssueType getIssueType(String id) {
        return id == null ? null : issueTypes.get(id);
    }

    @Override
    public Collection<IssueType> getIssueTypes() {
        return issueTypes.values().stream().sorted((a, b) -> a.getSequence().compareTo(b.getSequence()))
                .collect(Collectors.toList());
    }

    @Override
    public IssueType createIssueType(String name, String description, Long avatarId) {
        // avatarId is ignored here; Jira sets the new type's avatar from it, while this stub gives
        // each type a fixed icon URL.
        return create(name, description, false);
    }

    @Override
    public IssueType createSubTaskIssueType(String name, String description, Long avatarId) {
        return create(name, description, true);
    }

    private synchronized IssueType create(String name, String description, boolean subTask) {
        if (issueTypes.values().stream().anyMatch(type -> type.getName().equalsIgnoreCase(name))) {
            throw new IllegalStateException("An issue type named " + name + " exists");
        }
        long id = nextId++;
        IssueType issueType = new StoredIssueType(String.valueOf(id), name, description, subTask, id);
        issueTypes.put(issueType.getId(), issueType);
        return issueType;
    }

    private static class StoredIssueType extends StoredIssueConstant implements IssueType {

        private final boolean subTask;

        StoredIssueType(String id, String name, String description, boolean subTask, Long sequence) {
            super(id, name, description, "/images/icons/issuetypes/" + (subTask ? "subtask" : "genericissue") + ".png", sequence);
            this.subTask = subTask;
        }

        @Override
        public String getIconUrlHtml() {
            return getIconUrl();
        }

        @Override
        public boolean isSubTask() {
            return subTask;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
