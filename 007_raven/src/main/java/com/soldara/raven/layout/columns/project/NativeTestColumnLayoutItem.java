/*
 * Defines fixed test-run columns whose id, name and header come from the enum constants
 * themselves, not from a Jira field. Each constant stores one or two i18n keys. The name key is
 * translated for the display name. The header uses the label key when one is present and otherwise
 * the name key. Every constant reports itself as sortable.
 */
package com.soldara.raven.layout.columns.project;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

public enum NativeTestColumnLayoutItem implements ColumnLayoutItem {

    TESTRUN_ASSIGNEE("column-layout.testrun-assignee.name", "column-layout.testrun-assignee.label"),
    TESTRUN_EXECUTED_BY("column-layout.testrun-executed-by.name", "column-layout.testrun-executed-by.label"),
    TESTRUN_STARTED("column-layout.testrun-started.name", "column-layout.testrun-started.label"),
    TESTRUN_FINISHED("column-layout.testrun-finished.name", "column-layout.testrun-finished.label"),
    TESTRUN_COMMENT("column-layout.testrun-comment.name", "column-layout.testrun-comment.label"),
    TESTRUN_DEFECTS("column-layout.testrun-defects.name", "column-layout.testrun-defects.label"),
    /**
     * Constants given one key use it for both the display name and the header label.
     */
    STEPS_PROGRESS("column-layout.test-run-progress.name"),
    TEST_VERSION("column-layout.test-run-test-version.name");

    private final String name;
    private final String label;

    @Override
    public String getId() {
        // The id is the constant name in lower case, so TESTRUN_STARTED gives "testrun_started".
        // Renaming a constant therefore changes its id.
        return name().toLowerCase();
    }

    NativeTestColumnLayoutItem(String name) {
        this.name = name;
        this.label = null;
    }

    NativeTestColumnLayoutItem(String name, String label) {
        this.name = name;
        this.label = label;
    }

    @Override
    public String getName() {
        // The key is translated on each call through the current user's i18n helper, so the text
        // follows that user's language.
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
        return true;
    }

}
