package com.soldara.raven.layout.columns.project;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.layout.columns.issuesearch.IssueSearchColumnLayoutItem;

import java.util.Optional;

/**
 * Responsible to render the column data of issues in the issue searches
 */
@RavenComponent
public interface ProjectGenericItemRenderer {

  /**
   * Renders the column view HTML of the given field column for the given issue, empty when the field gives none
   */
  Optional<String> renderColumnValue(IssueSearchColumnLayoutItem columnItem, Issue issue);

  /**
   * The name of the default test version of the given test, empty when it has none
   */
  Optional<String> renderTestVersion(Issue issue);
}
