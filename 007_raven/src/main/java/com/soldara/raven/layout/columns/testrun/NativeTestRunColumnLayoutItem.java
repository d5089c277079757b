/*
 * Lists the built-in columns for a test run list as enum constants, each holding an i18n key for
 * its name and optionally a separate key for its header. Ids come from the lowercased constant
 * name, and both texts are resolved through the current user's I18n helper whenever they are asked
 * for.
 */
package com.soldara.raven.layout.columns.testrun;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

public enum NativeTestRunColumnLayoutItem implements ColumnLayoutItem {

    DEFECT_COUNT("column-layout.def-count.name"),
    REMOTE_DEFECT("column-layout.remote-def.name"),
    REQUIREMENT_COUNT("column-layout.req-count.name"),
    STEPS_PROGRESS("column-layout.test-run-progress.name"),
    /**
     * These five constants pass a distinct header key; the others use their name key for the
     * header as well.
     */
    TESTRUN_ASSIGNEE("column-layout.testrun-assignee.name", "column-layout.testrun-assignee.label"),
    TESTRUN_EXECUTED_BY("column-layout.testrun-executed-by.name", "column-layout.testrun-executed-by.label"),
    TESTRUN_STARTED("column-layout.testrun-started.name", "column-layout.testrun-started.label"),
    TESTRUN_FINISHED("column-layout.testrun-finished.name", "column-layout.testrun-finished.label"),
    TESTRUN_COMMENT("column-layout.testrun-comment.name", "column-layout.testrun-comment.label"),
    DATA_SET("column-layout.data-set.name"),
    TEST_VERSION("column-layout.test-run-test-version.name");

    private final String name;
    private final String label;
    private final boolean isSortable;

    NativeTestRunColumnLayoutItem(final String name) {
        this.name = name;
        this.label = null;
        // Both constructors set this to false, so no native test run column is sortable.
        this.isSortable = false;
    }

    NativeTestRunColumnLayoutItem(final String name, String label) {
        this.name = name;
        this.label = label;
        this.isSortable = false;
    }

    @Override
    public String getId() {
        // For example, TESTRUN_EXECUTED_BY yields testrun_executed_by.
        return name().toLowerCase();
    }

    @Override
    public String getName() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(this.name);
    }

    @Override
    public boolean isSortable() {
        return isSortable;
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
