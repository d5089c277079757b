/*
 * Defines the fixed, non-field column for Test Executions listed on a Test Plan, the test count,
 * labelled from an i18n message key resolved per call through the current user's I18n helper.
 */
package com.soldara.raven.layout.columns.testplan;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

/**
 * Test Execution default (i.e., non-navigable) columns
 */
public enum TestPlanTestExecColumnItem implements ColumnLayoutItem {

  TEST_COUNT("column-layout.test-plan.test-count.name");

  private final String nameKey;
  private final String headerKey;

  TestPlanTestExecColumnItem(String nameKey) {
    this.nameKey = nameKey;
    this.headerKey = null;
  }

  TestPlanTestExecColumnItem(String nameKey, String headerKey) {
    this.nameKey = nameKey;
    this.headerKey = headerKey;
  }

  @Override
  public String getId() {
    // TEST_COUNT gives "test_count", the lower-cased constant name.
    return name().toLowerCase();
  }

  @Override
  public String getName() {
    return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(nameKey);
  }

  @Override
  public boolean isSortable() {
    return true;
  }

  @Override
  public String getColumnHeaderLabel() {
    // With no header key, as for the only constant, the header is the name text.
    if (headerKey != null) {
      return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(headerKey);
    }
    return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(nameKey);
  }
}
