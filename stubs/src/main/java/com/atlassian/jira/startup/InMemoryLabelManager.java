// Stand-in for the Jira host: in-memory labels of issues.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.Collections;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Holds the labels of each issue, per labels field (no field: the issue's own labels), each stored with the next
 * id. Setting labels replaces the field's labels; suggestions are the labels in use that start with the typed
 * text (ignoring case) and the issue does not have yet.
 */
public class InMemoryLabelManager implements LabelManager {

    private final IssueManager issueManager;
    private final Map<Long, Map<Long, Set<Label>>> labelsByIssue = new HashMap<>();
    private long nextId = 10000;

    public InMemoryLabelManager(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    @Override
    public synchronized Set<Label> getLabels(Long issueId, Long customFieldId) {
        return new LinkedHashSet<>(labelsByIssue.getOrDefault(issueId, Collections.emptyMap()).getOrDefault(customFieldId, Collections.emptySet()));
    }

    @Override
    public synchronized Set<Label> setLabels(ApplicationUser user, Long issueId, Long customFieldId, Set<String> labels,
            boolean sendNotification, boolean causeChangeNotification) {
        Set<Label> stored = new LinkedHashSet<>();
        for (String label : new TreeSet<>(labels)) {
            stored.add(new Label(nextId++, issueManager.getIssueObject(issueId), customFieldId, label));
        }
        labelsByIssue.computeIfAbsent(issueId, i -> new HashMap<>()).put(customFieldId, stored);
        List<Object[]> rows = new ArrayList<>();
        rows.add(HostTables.sql("DELETE FROM label WHERE issue = ? AND fieldid IS NOT DISTINCT FROM ?", issueId, customFieldId));
        stored.forEach(label -> rows.add(HostTables.sql("INSERT INTO label (id, fieldid, issue, label) VALUES (?, ?, ?, ?)",
                label.getId(), customFieldId, issueId, label.getLabel())));
        HostTables.write(rows.toArray(new Object[0][]));
        return new LinkedHashSet<>(stored);
    }

    @Override
    public synchronized Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, Long customFieldId, String token) {
        Set<String> current = getLabels(issueId, customFieldId).stream().map(Label::getLabel).collect(Collectors.toSet());
        String prefix = token == null ? "" : token.toLowerCase();
        return labelsByIssue.values().stream().map(fields -> fields.getOrDefault(customFieldId, Set.of()))
                .flatMap(Set::stream).map(Label::getLabel)
                .filter(label -> label.toLowerCase().startsWith(prefix) && !current.contains(label))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public Set<String> getSuggestedLabels(ApplicationUser user, Long issueId, String token) {
        return getSuggestedLabels(user, issueId, null, token);
    }
}
