package com.soldara.raven.layout.columns.project.testplan;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.soldara.raven.layout.columns.test.TestSetFieldColumnItem;

import java.util.Collections;

/**
 * Responsible to render the column data of Test Plans in the project page
 */
public class ProjectTestPlanColumnLayoutItemRendererImpl implements ProjectTestPlanColumnLayoutItemRenderer {

  /**
   * Resolves the field layout of each rendered issue, so a field may render differently from
   * project to project.
   */
  private final FieldLayoutManager fieldLayoutManager;

  public ProjectTestPlanColumnLayoutItemRendererImpl(FieldLayoutManager fieldLayoutManager) {
    this.fieldLayoutManager = fieldLayoutManager;
  }

  @Override
  public String render(TestSetFieldColumnItem columnItem, Issue issue) {
    FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue);
    // When no field layout is found for the issue, the field is given a null layout item rather
    // than the lookup failing here.
    FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(columnItem.getId()) : null;
    // The view gets no extra display parameters.
    return columnItem.getField().getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), issue);
  }
}
