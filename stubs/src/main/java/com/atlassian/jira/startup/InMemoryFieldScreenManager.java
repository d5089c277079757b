// Stand-in for the Jira host: in-memory screens and their tabs.
package com.atlassian.jira.startup;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the stored screens by id (a screen stored without one gets the next id; one stored with a chosen id
 * keeps it) and makes their tabs, which keep their fields in order.
 */
public class InMemoryFieldScreenManager implements FieldScreenManager {

    private final Map<Long, FieldScreen> screens = new ConcurrentSkipListMap<>();
    private final AtomicLong nextScreenId = new AtomicLong(10000);
    private final AtomicLong nextTabId = new AtomicLong(10000);

    @Override
    public FieldScreen getFieldScreen(Long id) {
        return id == null ? null : screens.get(id);
    }

    @Override
    public Collection<FieldScreen> getFieldScreens() {
        return new ArrayList<>(screens.values());
    }

    @Override
    public void createFieldScreen(FieldScreen fieldScreen) {
        if (fieldScreen.getId() == null) {
            fieldScreen.setId(nextScreenId.getAndIncrement());
        }
        screens.put(fieldScreen.getId(), fieldScreen);
        HostTables.write(HostTables.sql("DELETE FROM fieldscreen WHERE id = ?", fieldScreen.getId()),
                HostTables.sql("INSERT INTO fieldscreen (id, name) VALUES (?, ?)", fieldScreen.getId(), fieldScreen.getName()));
    }

    @Override
    public void updateFieldScreen(FieldScreen fieldScreen) {
        createFieldScreen(fieldScreen);
    }

    @Override
    public void removeFieldScreen(Long id) {
        if (id != null) {
            FieldScreen removed = screens.remove(id);
            HostTables.write(HostTables.sql("DELETE FROM fieldscreen WHERE id = ?", id));
            if (removed != null) {
                removed.getTabs().forEach(tab -> HostTables.write(HostTables.sql("DELETE FROM fieldscreenlayoutitem WHERE fieldscreentab = ?",
                        tab.getId())));
            }
        }
    }

    @Override
    public FieldScreenTab createFieldScreenTab(FieldScreen fieldScreen, String name, int position) {
        return new Tab(nextTabId.getAndIncrement(), fieldScreen, name);
    }

    private static class Tab implements FieldScreenTab {

        private final Long id;
        private final FieldScreen screen;
        private final String name;
        private final List<FieldScreenLayoutItem> items = new CopyOnWriteArrayList<>();

        Tab(Long id, FieldScreen screen, String name) {
            this.id = id;
            this.screen = screen;
            this.name = name;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getPosition() {
            int position = screen.getTabs().indexOf(this);
            return position < 0 ? screen.getTabs().size() : position;
        }

        @Override
        public List<FieldScreenLayoutItem> getFieldScreenLayoutItems() {
            return new ArrayList<>(items);
        }

        @Override
        public FieldScreenLayoutItem getFieldScreenLayoutItem(String fieldId) {
            return items.stream().filter(item -> item.getFieldId().equals(fieldId)).findFirst().orElse(null);
        }

        @Override
        public void addFieldScreenLayoutItem(String fieldId) {
            addFieldScreenLayoutItem(fieldId, items.size());
        }

        @Override
        public void addFieldScreenLayoutItem(String fieldId, int position) {
            if (fieldId != null && getFieldScreenLayoutItem(fieldId) == null) {
                items.add(Math.min(Math.max(position, 0), items.size()), new Item(this, fieldId));
                writeItems();
            }
        }

        @Override
        public void removeFieldScreenLayoutItem(int position) {
            items.remove(position);
            writeItems();
        }

        @Override
        public void remove() {
            screen.getTabs().remove(this);
            HostTables.write(HostTables.sql("DELETE FROM fieldscreenlayoutitem WHERE fieldscreentab = ?", id));
        }

        /** Writes the tab's fields, in their order, to the host's table of screen layout items in place of the old ones. */
        private void writeItems() {
            List<Object[]> rows = new ArrayList<>();
            rows.add(HostTables.sql("DELETE FROM fieldscreenlayoutitem WHERE fieldscreentab = ?", id));
            for (int sequence = 0; sequence < items.size(); sequence++) {
                rows.add(HostTables.sql("INSERT INTO fieldscreenlayoutitem (id, fieldidentifier, sequence, fieldscreentab) VALUES (?, ?, ?, ?)",
                        HostTables.nextId(), items.get(sequence).getFieldId(), sequence, id));
            }
            HostTables.write(rows.toArray(new Object[0][]));
        }
    }

    private static class Item implements FieldScreenLayoutItem {

        private final Tab tab;
        private final String fieldId;

        Item(Tab tab, String fieldId) {
            this.tab = tab;
            this.fieldId = fieldId;
        }

        @Override
        public String getFieldId() {
            return fieldId;
        }

        @Override
        public int getPosition() {
            return tab.items.indexOf(this);
        }

        @Override
        public OrderableField getOrderableField() {
            FieldManager fieldManager = ComponentAccessor.getFieldManager();
            Field field = fieldManager == null ? null : fieldManager.getField(fieldId);
            return field instanceof OrderableField ? (OrderableField) field : null;
        }

        @Override
        public void remove() {
            tab.items.remove(this);
            tab.writeItems();
        }
    }
}
