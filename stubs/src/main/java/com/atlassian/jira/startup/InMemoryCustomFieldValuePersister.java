// Stand-in for the Jira host: in-memory stored values of custom fields.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the values stored for a custom field on an issue, per persistence type, in the order they were given.
 */
public class InMemoryCustomFieldValuePersister implements CustomFieldValuePersister {

    private final Map<String, Map<Long, Map<PersistenceFieldType, List<Object>>>> valuesByField = new HashMap<>();

    @Override
    public synchronized List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType type) {
        List<Object> values = valuesByField.getOrDefault(field.getId(), Map.of()).getOrDefault(issueId, Map.of()).get(type);
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    @Override
    public synchronized void createValues(CustomField field, Long issueId, PersistenceFieldType type, Collection<?> values) {
        if (values == null) {
            return;
        }
        valuesByField.computeIfAbsent(field.getId(), f -> new HashMap<>()).computeIfAbsent(issueId, i -> new HashMap<>())
                .computeIfAbsent(type, t -> new ArrayList<>()).addAll(values);
        writeValues(field, issueId);
    }

    @Override
    public synchronized void updateValues(CustomField field, Long issueId, PersistenceFieldType type, Collection<?> values) {
        Map<PersistenceFieldType, List<Object>> issueValues = valuesByField.computeIfAbsent(field.getId(), f -> new HashMap<>())
                .computeIfAbsent(issueId, i -> new HashMap<>());
        if (values == null || values.isEmpty()) {
            issueValues.remove(type);
        } else {
            issueValues.put(type, new ArrayList<>(values));
        }
        writeValues(field, issueId);
    }

    @Override
    public synchronized Set<Long> removeAllValues(String customFieldId) {
        Map<Long, Map<PersistenceFieldType, List<Object>>> removed = valuesByField.remove(customFieldId);
        HostTables.write(HostTables.sql("DELETE FROM customfieldvalue WHERE customfield = ?",
                Long.valueOf(customFieldId.substring(customFieldId.lastIndexOf('_') + 1))));
        return removed == null ? Set.of() : removed.entrySet().stream().filter(e -> !e.getValue().isEmpty())
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /** Writes the field's text values on the issue to the host's table of custom field values, in place of the old ones. */
    private void writeValues(CustomField field, Long issueId) {
        Map<PersistenceFieldType, List<Object>> issueValues = valuesByField.get(field.getId()).get(issueId);
        List<Object[]> rows = new ArrayList<>();
        rows.add(HostTables.sql("DELETE FROM customfieldvalue WHERE customfield = ? AND issue = ?", field.getIdAsLong(), issueId));
        for (Object value : issueValues.getOrDefault(PersistenceFieldType.TYPE_LIMITED_TEXT, List.of())) {
            rows.add(HostTables.sql("INSERT INTO customfieldvalue (id, issue, customfield, stringvalue) VALUES (?, ?, ?, ?)",
                    HostTables.nextId(), issueId, field.getIdAsLong(), String.valueOf(value)));
        }
        for (Object value : issueValues.getOrDefault(PersistenceFieldType.TYPE_UNLIMITED_TEXT, List.of())) {
            rows.add(HostTables.sql("INSERT INTO customfieldvalue (id, issue, customfield, textvalue) VALUES (?, ?, ?, ?)",
                    HostTables.nextId(), issueId, field.getIdAsLong(), String.valueOf(value)));
        }
        HostTables.write(rows.toArray(new Object[0][]));
    }
}
