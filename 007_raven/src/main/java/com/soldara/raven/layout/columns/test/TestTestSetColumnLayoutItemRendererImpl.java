package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;

import java.util.Collections;

/**
 * Responsible to render the column data of Test Sets of Tests
 */
public class TestTestSetColumnLayoutItemRendererImpl implements TestTestSetColumnLayoutItemRenderer {

  private final FieldLayoutManager fieldLayoutManager;

  public TestTestSetColumnLayoutItemRendererImpl(FieldLayoutManager fieldLayoutManager) {
    this.fieldLayoutManager = fieldLayoutManager;
  }

  @Override
  public String render(TestSetFieldColumnItemFive columnItem, Issue issue) {
    FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue);
    // The issue may have no field layout; the field then renders with a null layout item rather
    // than failing here.
    FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(columnItem.getId()) : null;
    // No extra display parameters are passed, so the field's column view uses its own defaults.
    return columnItem.getField().getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), issue);
  }
}
