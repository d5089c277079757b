// Stand-in for the Jira host API (com.atlassian.jira.issue.fields.screen).
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;
import org.ofbiz.core.entity.GenericValue;

/**
 * A screen held in memory until stored through the screen manager.
 */
public class FieldScreenImpl implements FieldScreen {

    private final FieldScreenManager fieldScreenManager;
    private final List<FieldScreenTab> tabs = new ArrayList<>();
    private Long id;
    private String name;
    private String description;

    public FieldScreenImpl(FieldScreenManager fieldScreenManager) {
        this(fieldScreenManager, null);
    }

    /**
     * The GenericValue is ignored, so the screen starts with no id, name, description or tabs;
     * Jira's class loads these from it.
     */
    public FieldScreenImpl(FieldScreenManager fieldScreenManager, GenericValue genericValue) {
        this.fieldScreenManager = fieldScreenManager;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<FieldScreenTab> getTabs() {
        return tabs;
    }

    public FieldScreenTab getTab(int tabPosition) {
        return tabs.get(tabPosition);
    }

    public FieldScreenTab addTab(String tabName) {
        FieldScreenTab tab = fieldScreenManager.createFieldScreenTab(this, tabName, tabs.size());
        tabs.add(tab);
        return tab;
    }

    public void removeTab(int tabPosition) {
        tabs.remove(tabPosition).remove();
    }

    public void moveFieldScreenTabToPosition(int tabPosition, int newPosition) {
        tabs.add(newPosition, tabs.remove(tabPosition));
    }

    public boolean containsField(String fieldId) {
        for (FieldScreenTab tab : tabs) {
            if (tab.getFieldScreenLayoutItem(fieldId) != null) {
                return true;
            }
        }
        return false;
    }

    public void remove() {
        fieldScreenManager.removeFieldScreen(id);
    }

    public void store() {
        if (id == null) {
            fieldScreenManager.createFieldScreen(this);
        } else {
            fieldScreenManager.updateFieldScreen(this);
        }
    }
}
