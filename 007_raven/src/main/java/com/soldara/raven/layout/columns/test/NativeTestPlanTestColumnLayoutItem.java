/*
 * Lists fixed columns for tests shown inside a test plan. Each constant has an i18n name key and
 * no label key, so its name and header translate to the same text. Every constant is sortable.
 */
package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

public enum NativeTestPlanTestColumnLayoutItem implements ColumnLayoutItem {

    REQUIREMENTS("column-layout.test-plan.requirements.name"),
    TESTEXEC_COUNT("column-layout.test-plan.test-exec-count.name"),
    DATA_SET("column-layout.data-set.name");

    private final String name;
    private final String label;

    @Override
    public String getId() {
        // Ids are the lower-cased constant names, so TESTEXEC_COUNT gives "testexec_count".
        return name().toLowerCase();
    }

    NativeTestPlanTestColumnLayoutItem(String name) {
        this.name = name;
        this.label = null;
    }

    /**
     * This constructor serves constants that need a separate header key, and none of the present
     * constants use it.
     */
    NativeTestPlanTestColumnLayoutItem(String name, String label) {
        this.name = name;
        this.label = label;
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
        if (label != null) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(label);
        }
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(name);
    }

}
