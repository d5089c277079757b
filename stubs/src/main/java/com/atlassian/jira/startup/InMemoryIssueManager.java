// Stand-in for the Jira host: in-memory issues.
package com.atlassian.jira.startup;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Holds the issues stored through it, by id, with every key an issue has had (an issue keeps its old keys when
 * it moves). Archived issues are still found by id and key but counted apart.
 */
public class InMemoryIssueManager implements IssueManager {

    private final Map<Long, MutableIssue> issues = new TreeMap<>();
    private final Map<String, Long> idsByKey = new HashMap<>();
    private final Set<Long> archived = new HashSet<>();

    /** Stores the issue under its id and current key; a stored issue with another key keeps the old one too. */
    public synchronized void storeIssue(MutableIssue issue) {
        issues.put(issue.getId(), issue);
        idsByKey.put(issue.getKey(), issue.getId());
        HostTables.write(HostTables.sql("DELETE FROM jiraissue WHERE id = ?", issue.getId()),
                HostTables.sql("INSERT INTO jiraissue (id, issuenum, project, issuetype, archived, created) VALUES (?, ?, ?, ?, ?, ?)",
                        issue.getId(), issue.getNumber(), issue.getProjectId(), issue.getIssueTypeId(),
                        archived.contains(issue.getId()) ? "Y" : "N", issue.getCreated()));
    }

    @Override
    public synchronized MutableIssue getIssueObject(Long id) {
        return id == null ? null : issues.get(id);
    }

    @Override
    public synchronized MutableIssue getIssueObject(String key) {
        Long id = key == null ? null : idsByKey.get(key);
        return id == null ? null : issues.get(id);
    }

    @Override
    public synchronized MutableIssue getIssueByCurrentKey(String key) {
        MutableIssue issue = getIssueObject(key);
        return issue != null && Objects.equals(issue.getKey(), key) ? issue : null;
    }

    @Override
    public synchronized MutableIssue getIssueObjectByWorkflow(Long workflowId) {
        return issues.values().stream().filter(i -> Objects.equals(i.getWorkflowId(), workflowId)).findFirst().orElse(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Issue> List<T> getIssueObjects(Collection<Long> ids) {
        return ids.stream().map(issues::get).filter(Objects::nonNull).map(i -> (T) i).collect(Collectors.toList());
    }

    @Override
    public <T extends Issue> List<T> getIssueObjects(List<Issue> issues) {
        return getIssueObjects(issues.stream().map(Issue::getId).collect(Collectors.toList()));
    }

    @Override
    public synchronized Collection<Long> getIssueIdsForProject(Long projectId) {
        return issues.values().stream().filter(i -> Objects.equals(i.getProjectId(), projectId)).map(Issue::getId)
                .collect(Collectors.toList());
    }

    @Override
    public synchronized long getIssueCountForProject(Long projectId) {
        return issues.values().stream().filter(i -> Objects.equals(i.getProjectId(), projectId) && !archived.contains(i.getId()))
                .count();
    }

    @Override
    public synchronized Set<String> getAllIssueKeys(Long issueId) {
        return idsByKey.entrySet().stream().filter(e -> e.getValue().equals(issueId)).map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public synchronized Set<Long> getIdsOfMissingIssues(Set<Long> ids) {
        return ids.stream().filter(id -> !issues.containsKey(id)).collect(Collectors.toSet());
    }

    @Override
    public synchronized boolean isExistingIssueKey(String key) {
        return key != null && idsByKey.containsKey(key);
    }

    @Override
    public synchronized Issue archiveIssue(ApplicationUser user, Issue issue, EventDispatchOption eventDispatchOption,
            boolean sendMail) {
        MutableIssue stored = issues.get(issue.getId());
        if (stored == null) {
            return null;
        }
        archived.add(stored.getId());
        HostTables.write(HostTables.sql("UPDATE jiraissue SET archived = 'Y' WHERE id = ?", stored.getId()));
        return stored;
    }
}
