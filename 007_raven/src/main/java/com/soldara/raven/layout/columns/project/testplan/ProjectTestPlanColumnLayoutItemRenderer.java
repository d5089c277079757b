package com.soldara.raven.layout.columns.project.testplan;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.layout.columns.test.TestSetFieldColumnItem;

/**
 * Responsible to render the column data of Test Plans in the project page
 */
@RavenComponent
public interface ProjectTestPlanColumnLayoutItemRenderer {

  /**
   * Renders the column view HTML of the given field column for the given issue
   */
  String render(TestSetFieldColumnItem columnItem, Issue issue);
}
