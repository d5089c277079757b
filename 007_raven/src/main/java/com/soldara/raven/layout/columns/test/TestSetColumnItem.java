/*
 * Defines the single fixed, non-field column for Test Set lists, the test count, whose label comes
 * from an i18n message key resolved through the current user's I18n helper on each call.
 */
package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.soldara.raven.layout.columns.ColumnLayoutItem;

/**
 * Test Set default (i.e., non-navigable) columns
 */
public enum TestSetColumnItem implements ColumnLayoutItem {

  TESTS_COUNT("projectpanels.testset.datatable.header.num.tests");

  private final String nameKey;
  private final String headerKey;

  TestSetColumnItem(String nameKey) {
    this.nameKey = nameKey;
    this.headerKey = null;
  }

  TestSetColumnItem(String nameKey, String headerKey) {
    this.nameKey = nameKey;
    this.headerKey = headerKey;
  }

  @Override
  public String getId() {
    // TESTS_COUNT gives "tests_count", the lower-cased constant name.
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
    // Every constant uses the one-argument constructor, so headerKey is null and the header
    // repeats the name text.
    if (headerKey != null) {
      return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(headerKey);
    }
    return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText(nameKey);
  }
}
