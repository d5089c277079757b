package com.soldara.raven.layout.columns.project;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.soldara.raven.layout.columns.issuesearch.IssueSearchColumnLayoutItem;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.service.testversion.TestVersionManager;

import java.util.Collections;
import java.util.Optional;

/**
 * Responsible to render the column data of issues in the issue searches
 */
public class ProjectGenericItemRendererImpl implements ProjectGenericItemRenderer {

  private final FieldLayoutManager fieldLayoutManager;

  private final TestVersionManager testVersionManager;

  public ProjectGenericItemRendererImpl(FieldLayoutManager fieldLayoutManager, TestVersionManager testVersionManager) {
    this.fieldLayoutManager = fieldLayoutManager;
    this.testVersionManager = testVersionManager;
  }

  @Override
  public Optional<String> renderColumnValue(IssueSearchColumnLayoutItem columnItem, Issue issue) {
    FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue);
    // With no field layout, the field renders with a null layout item.
    FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(columnItem.getId()) : null;
    // No display parameters are passed. A null HTML result becomes an empty Optional.
    return Optional.ofNullable(columnItem.getField().getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), issue));
  }

  @Override
  public Optional<String> renderTestVersion(Issue issue) {
    // Empty when the test has no default version. Only the version's name is returned.
    return testVersionManager.findDefaultVersion(issue.getId()).map(TestVersion::getName);
  }
}
