package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

/**
 * Responsible to render the column data of Test Plans of Tests
 */
@RavenComponent
public interface TestTestPlanColumnLayoutItemRenderer {

  /**
   * Renders the column view HTML of the given field column for the given issue
   */
  String render(TestColumnItem columnItem, Issue issue);
}
