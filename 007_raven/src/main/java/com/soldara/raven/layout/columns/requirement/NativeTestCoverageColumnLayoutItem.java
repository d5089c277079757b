/*
 * Holds one test coverage column built from a TestCoverageColumnSpec, copying its id, name key,
 * label key and sortable flag when it is constructed. Name and header are translated each time
 * they are read. The header falls back to the name key when the spec gave no label.
 */
package com.soldara.raven.layout.columns.requirement;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

public class NativeTestCoverageColumnLayoutItem implements ColumnLayoutItem {

    private String id;
    private String name;
    private String label;
    private boolean isSortable;

    /**
     * The constructor is package-private, so only code in this package can create items from a
     * spec.
     */
    NativeTestCoverageColumnLayoutItem(TestCoverageColumnSpec spec) {
        this.id = spec.getId();
        this.name = spec.getName();
        this.label = spec.getLabel();
        this.isSortable = spec.isSortable();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        // Returns the translated name, like the header label.
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(name);
    }

    @Override
    public String getColumnHeaderLabel() {
        if (label != null) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(label);
        }
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(name);
    }

    @Override
    public boolean isSortable() {
        return isSortable;
    }

    /**
     * After construction, sortability and id can only be changed through these setters, because
     * the spec is not read again.
     */
    public void setSortable(boolean isSortable) {
        this.isSortable = isSortable;
    }

    public void setId(String id) {
        this.id = id;
    }
}
