package com.soldara.raven.layout.columns.project.test;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.layout.columns.project.ProjectColumnLayoutItem;

/**
 * Responsible to render the column data of Tests in the project page
 */
@RavenComponent
public interface ProjectTestColumnLayoutItemRenderer {

  /**
   * Renders the column view HTML of the given field column for the given issue
   */
  String render(ProjectColumnLayoutItem columnItem, Issue issue);
}
