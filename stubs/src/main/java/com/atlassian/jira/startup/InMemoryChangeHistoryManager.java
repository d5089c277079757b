// Stand-in for the Jira host: in-memory change history of issues.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Holds the change groups of each issue in the order they were made, each stored with the next id, with the
 * author, the time and the changed fields. A user sees the history of the issues they may browse. The change
 * items of all groups come in their order, each with its author and time and its old and new value (id to text;
 * a value without text stands for itself).
 */
public class InMemoryChangeHistoryManager implements ChangeHistoryManager {

    private final PermissionManager permissionManager;
    private final Map<Long, List<StoredChangeHistory>> historiesByIssue = new HashMap<>();
    private long nextId = 10000;

    public InMemoryChangeHistoryManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /** Stores a change group of the issue made by the author now, with its changed fields. */
    public synchronized ChangeHistory addChangeGroup(Issue issue, ApplicationUser author, List<ChangeItemBean> changeItems) {
        StoredChangeHistory history = new StoredChangeHistory(nextId++, issue.getId(), author,
                new Timestamp(System.currentTimeMillis()), changeItems);
        historiesByIssue.computeIfAbsent(issue.getId(), i -> new ArrayList<>()).add(history);
        List<Object[]> rows = new ArrayList<>();
        rows.add(HostTables.sql("INSERT INTO changegroup (id, issueid, author, created) VALUES (?, ?, ?, ?)", history.id,
                issue.getId(), author == null ? null : author.getKey(), history.timePerformed));
        for (ChangeItemBean bean : changeItems) {
            rows.add(HostTables.sql("INSERT INTO changeitem (id, groupid, fieldtype, field, oldvalue, oldstring, newvalue, newstring)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", HostTables.nextId(), history.id, bean.getFieldType(), bean.getField(),
                    bean.getFrom(), bean.getFromString(), bean.getTo(), bean.getToString()));
        }
        HostTables.write(rows.toArray(new Object[0][]));
        return history;
    }

    @Override
    public synchronized List<ChangeHistory> getChangeHistories(Issue issue) {
        return issue == null ? new ArrayList<>() : new ArrayList<>(historiesByIssue.getOrDefault(issue.getId(), List.of()));
    }

    @Override
    public List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user) {
        return issue != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)
                ? getChangeHistories(issue) : new ArrayList<>();
    }

    @Override
    public synchronized List<ChangeHistoryItem> getAllChangeItems(Issue issue) {
        List<ChangeHistoryItem> items = new ArrayList<>();
        if (issue == null) {
            return items;
        }
        for (StoredChangeHistory history : historiesByIssue.getOrDefault(issue.getId(), List.of())) {
            for (ChangeItemBean bean : history.items) {
                items.add(new StoredChangeItem(bean, history));
            }
        }
        return items;
    }

    private static final class StoredChangeHistory implements ChangeHistory {

        private final Long id;
        private final Long issueId;
        private final ApplicationUser author;
        private final Timestamp timePerformed;
        private final List<ChangeItemBean> items;

        StoredChangeHistory(Long id, Long issueId, ApplicationUser author, Timestamp timePerformed, List<ChangeItemBean> items) {
            this.id = id;
            this.issueId = issueId;
            this.author = author;
            this.timePerformed = timePerformed;
            this.items = new ArrayList<>(items);
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public ApplicationUser getAuthorObject() {
            return author;
        }

        @Override
        public Timestamp getTimePerformed() {
            return new Timestamp(timePerformed.getTime());
        }

        @Override
        public List<GenericValue> getChangeItems() {
            return items.stream().map(bean -> {
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("group", id);
                fields.put("issue", issueId);
                fields.put("fieldtype", bean.getFieldType());
                fields.put("field", bean.getField());
                fields.put("oldvalue", bean.getFrom());
                fields.put("oldstring", bean.getFromString());
                fields.put("newvalue", bean.getTo());
                fields.put("newstring", bean.getToString());
                return new GenericValue("ChangeItem", fields);
            }).collect(Collectors.toList());
        }

        @Override
        public List<ChangeItemBean> getChangeItemBeans() {
            return items.stream().map(bean -> new ChangeItemBean(bean.getFieldType(), bean.getField(), bean.getFrom(),
                    bean.getFromString(), bean.getTo(), bean.getToString(), getTimePerformed())).collect(Collectors.toList());
        }
    }

    private static final class StoredChangeItem implements ChangeHistoryItem {

        private final ChangeItemBean bean;
        private final StoredChangeHistory history;

        StoredChangeItem(ChangeItemBean bean, StoredChangeHistory history) {
            this.bean = bean;
            this.history = history;
        }

        @Override
        public String getField() {
            return bean.getField();
        }

        @Override
        public String getUserKey() {
            return history.author == null ? null : history.author.getKey();
        }

        @Override
        public Timestamp getCreated() {
            return history.getTimePerformed();
        }

        @Override
        public Map<String, String> getFroms() {
            return bean.getFrom() == null ? Map.of() : Map.of(bean.getFrom(), Objects.toString(bean.getFromString(), bean.getFrom()));
        }

        @Override
        public Map<String, String> getTos() {
            return bean.getTo() == null ? Map.of() : Map.of(bean.getTo(), Objects.toString(bean.getToString(), bean.getTo()));
        }
    }
}
