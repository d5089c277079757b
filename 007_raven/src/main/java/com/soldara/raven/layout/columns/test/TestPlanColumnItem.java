/*
 * Defines the fixed, non-field columns offered for Test Plan lists: requirements, test execution
 * count and data set. Each constant holds an i18n message key that is looked up through the
 * current user's I18n helper on every name or header request, so labels follow that user's locale.
 */
package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

/**
 * Test Plan default (i.e., non-navigable) columns
 */
public enum TestPlanColumnItem implements ColumnLayoutItem {

  REQUIREMENTS("column-layout.test-plan.requirements.name"),
  TESTEXEC_COUNT("column-layout.test-plan.test-exec-count.name"),
  DATA_SET("column-layout.data-set.name");

  private final String nameKey;
  private final String headerKey;

  TestPlanColumnItem(String nameKey) {
    this.nameKey = nameKey;
    this.headerKey = null;
  }

  TestPlanColumnItem(String nameKey, String headerKey) {
    this.nameKey = nameKey;
    this.headerKey = headerKey;
  }

  @Override
  public String getId() {
    // The id is the lower-cased constant name, e.g. TESTEXEC_COUNT gives "testexec_count".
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
    if (headerKey != null) {
      return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(headerKey);
    }
    return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(nameKey);
  }
}
