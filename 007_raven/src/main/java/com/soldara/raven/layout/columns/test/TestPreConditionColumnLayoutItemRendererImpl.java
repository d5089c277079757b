package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;

import java.util.Collections;

/**
 * Responsible to render the column data of Pre-Conditions of Tests
 */
public class TestPreConditionColumnLayoutItemRendererImpl implements TestPreConditionColumnLayoutItemRenderer {

  private final FieldLayoutManager fieldLayoutManager;

  public TestPreConditionColumnLayoutItemRendererImpl(FieldLayoutManager fieldLayoutManager) {
    this.fieldLayoutManager = fieldLayoutManager;
  }

  @Override
  public String renderValue(TestSetFieldColumnItemTwo columnItem, Issue issue) {
    // Looked up for each issue, since each project may have its own field layout.
    FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue);
    // Without a field layout, the field is given a null layout item rather than the lookup failing
    // here.
    FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(columnItem.getId()) : null;
    // The view gets no extra display parameters.
    return columnItem.getField().getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), issue);
  }
}
