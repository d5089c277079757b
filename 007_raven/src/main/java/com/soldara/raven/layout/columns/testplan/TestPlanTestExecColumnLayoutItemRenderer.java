/*
 * Renders cell content for Test Execution rows of a Test Plan, either a fixed column or a
 * navigable field column, optionally timing field rendering with a caller-supplied stop watch.
 */
package com.soldara.raven.layout.columns.testplan;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Responsible to render the column data of Test Executions
 */
@RavenComponent
public interface TestPlanTestExecColumnLayoutItemRenderer {

  String renderTestExecColumn(TestPlanTestExecColumnItem column, Issue issue);

  String renderField(TestPlanTestExecFieldColumnItem columnItem, Issue issue);

  String renderField(TestPlanTestExecFieldColumnItem columnItem, Issue issue, StopWatch stopWatch);
}
