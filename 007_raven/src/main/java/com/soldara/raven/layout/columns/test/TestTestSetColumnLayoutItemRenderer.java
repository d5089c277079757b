package com.soldara.raven.layout.columns.test;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

/**
 * Responsible to render the column data of Test Sets of Tests
 */
@RavenComponent
public interface TestTestSetColumnLayoutItemRenderer {

  /**
   * Renders the column view HTML of the given field column for the given issue
   */
  String render(TestSetFieldColumnItemFive columnItem, Issue issue);
}
