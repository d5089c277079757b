package com.soldara.raven.layout.columns.testset;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

/**
 * Responsible to render the column data of Tests of Test Sets
 */
@RavenComponent
public interface TestSetTestColumnLayoutItemRenderer {

  /**
   * Renders the column view HTML of the given field column for the given issue
   */
  String render(TestSetTestLayoutItem columnItem, Issue issue);
}
