package com.soldara.raven.layout.columns.testset;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;

import java.util.Collections;

/**
 * Responsible to render the column data of Tests of Test Sets
 */
public class TestSetTestColumnLayoutItemRendererImpl implements TestSetTestColumnLayoutItemRenderer {

  private final FieldLayoutManager fieldLayoutManager;

  public TestSetTestColumnLayoutItemRendererImpl(FieldLayoutManager fieldLayoutManager) {
    this.fieldLayoutManager = fieldLayoutManager;
  }

  @Override
  public String render(TestSetTestLayoutItem columnItem, Issue issue) {
    FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue);
    // When the issue has no field layout, the field gets a null layout item instead of an error
    // here.
    FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(columnItem.getId()) : null;
    // An empty parameter map leaves the column view HTML at the field's own defaults.
    return columnItem.getField().getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), issue);
  }
}
