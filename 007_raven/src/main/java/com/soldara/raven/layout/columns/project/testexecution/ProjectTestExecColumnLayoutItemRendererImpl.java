package com.soldara.raven.layout.columns.project.testexecution;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.soldara.raven.layout.columns.project.ProjectColumnLayoutItem;

import java.util.Collections;

/**
 * Responsible to render the column data of Test Executions in the project page
 */
public class ProjectTestExecColumnLayoutItemRendererImpl implements ProjectTestExecColumnLayoutItemRenderer {

  private final FieldLayoutManager fieldLayoutManager;

  public ProjectTestExecColumnLayoutItemRendererImpl(FieldLayoutManager fieldLayoutManager) {
    this.fieldLayoutManager = fieldLayoutManager;
  }

  @Override
  public String render(ProjectColumnLayoutItem columnItem, Issue issue) {
    FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue);
    // A missing field layout means a null layout item is passed to the field.
    FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(columnItem.getId()) : null;
    // Empty display parameters. The field's result, null included, is returned unchanged.
    return columnItem.getField().getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), issue);
  }
}
