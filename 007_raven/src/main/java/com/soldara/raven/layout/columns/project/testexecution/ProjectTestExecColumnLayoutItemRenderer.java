package com.soldara.raven.layout.columns.project.testexecution;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.layout.columns.project.ProjectColumnLayoutItem;

/**
 * Responsible to render the column data of Test Executions in the project page
 */
@RavenComponent
public interface ProjectTestExecColumnLayoutItemRenderer {

  /**
   * Renders the column view HTML of the given field column for the given issue
   */
  String render(ProjectColumnLayoutItem columnItem, Issue issue);
}
