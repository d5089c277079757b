/*
 * Defines the native test-count column for a test plan's test execution list. Each constant holds
 * an i18n key that is resolved through the current user's I18n helper on every call, and its id
 * comes from the constant name.
 */
package com.soldara.raven.layout.columns.testplan;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

public enum NativeTestPlanTestExecColumnLayoutItem implements ColumnLayoutItem {

    TEST_COUNT("column-layout.test-plan.test-count.name");

    private final String name;
    private final String label;

    NativeTestPlanTestExecColumnLayoutItem(final String name) {
        this.name = name;
        this.label = null;
    }

    NativeTestPlanTestExecColumnLayoutItem(final String name, String label) {
        this.name = name;
        this.label = label;
    }

    @Override
    public String getId() {
        // TEST_COUNT becomes the id test_count, so renaming the constant changes the id.
        return name().toLowerCase();
    }

    @Override
    public String getName() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(this.name);
    }

    @Override
    public boolean isSortable() {
        // Every constant reports itself sortable, whatever its key.
        return true;
    }

    @Override
    public String getColumnHeaderLabel() {
        if (this.label != null) {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(this.label);
        } else {
            return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(this.name);
        }
    }
}
