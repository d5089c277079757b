// Stand-in for the Jira host: in-memory screen schemes.
package com.atlassian.jira.startup;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the stored screen schemes by id (a scheme stored without one gets the next id). A scheme keeps its
 * own items, so storing an item keeps the object as it is.
 */
public class InMemoryFieldScreenSchemeManager implements FieldScreenSchemeManager {

    private final Map<Long, FieldScreenScheme> schemes = new ConcurrentSkipListMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    @Override
    public Collection<FieldScreenScheme> getFieldScreenSchemes() {
        return new ArrayList<>(schemes.values());
    }

    @Override
    public void createFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        if (fieldScreenScheme.getId() == null) {
            fieldScreenScheme.setId(nextId.getAndIncrement());
        }
        schemes.put(fieldScreenScheme.getId(), fieldScreenScheme);
        HostTables.write(HostTables.sql("DELETE FROM fieldscreenscheme WHERE id = ?", fieldScreenScheme.getId()),
                HostTables.sql("INSERT INTO fieldscreenscheme (id, name) VALUES (?, ?)", fieldScreenScheme.getId(), fieldScreenScheme.getName()));
    }

    @Override
    public void updateFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        createFieldScreenScheme(fieldScreenScheme);
    }

    @Override
    public void removeFieldScreenScheme(FieldScreenScheme fieldScreenScheme) {
        if (fieldScreenScheme.getId() != null) {
            schemes.remove(fieldScreenScheme.getId());
            HostTables.write(HostTables.sql("DELETE FROM fieldscreenscheme WHERE id = ?", fieldScreenScheme.getId()));
        }
    }

    /**
     * Empty in this stub, so the item is neither stored nor added to its scheme, unlike Jira,
     * which persists scheme items.
     */
    @Override
    public void createFieldScreenSchemeItem(FieldScreenSchemeItem fieldScreenSchemeItem) {
    }

    @Override
    public void updateFieldScreenSchemeItem(FieldScreenSchemeItem fieldScreenSchemeItem) {
    }
}
