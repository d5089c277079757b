/*
 * Supplies one fixed, always sortable column for project test set tables. Its single i18n key
 * serves as both name and header, because the constant gives no separate label key.
 */
package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

public enum NativeProjectTestSetColumnLayoutItem implements ColumnLayoutItem {

    TESTS_COUNT("projectpanels.testset.datatable.header.num.tests");

    private final String name;
    private final String label;

    NativeProjectTestSetColumnLayoutItem(String name) {
        this.name = name;
        this.label = null;
    }

    NativeProjectTestSetColumnLayoutItem(String name, String label) {
        this.name = name;
        this.label = label;
    }

    @Override
    public String getId() {
        // The id is the lower-cased constant name, here "tests_count".
        return name().toLowerCase();
    }

    @Override
    public String getName() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(name);
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public String getColumnHeaderLabel() {
        // When a constant supplies a label key through the two-argument constructor, that key
        // takes precedence over the name key for the header.
        if (label != null) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(label);
        }
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(name);
    }

}
