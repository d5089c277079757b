package com.soldara.raven.requirement.scope;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The test executions of a test plan
 */
public class TestPlanScope extends RequirementScope<Issue> {

  public static final String TYPE = "testplan";

  public TestPlanScope(Issue testPlan, TestEnvironment environment) {
    super(testPlan, environment);
  }

  /**
   * The scope of the given test plan, in any environment
   */
  public static TestPlanScope fromTestPlan(Issue testPlan) {
    return new TestPlanScope(testPlan, TestEnvironment.any());
  }

  public Issue getTestPlan() {
    return getScopeObject();
  }

  public Optional<String> getTestPlanKey() {
    return Optional.ofNullable(getTestPlan()).map(Issue::getKey);
  }

  /**
   * The test plan key
   */
  @Override
  public String getName() {
    // Empty without a test plan, while getValue gives null.
    return getTestPlanKey().orElse("");
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public String getValue() {
    return getTestPlanKey().orElse(null);
  }

  @Override
  public boolean isTestPlan() {
    return true;
  }

  @Override
  public boolean isFiltered() {
    // Only test plan scopes report true.
    return true;
  }

  /**
   * Keeps the ids of the given tests that belong to the test plan
   */
  @Override
  public Collection<Long> filter(Collection<Long> issueIds) {
    // Without a test plan no test belongs to the scope.
    if (getTestPlan() == null) {
      return Collections.emptyList();
    }
    // Tests are linked outward from the plan. The link ids go into a set so that each contains
    // check stays fast. The result keeps the input order and any duplicates.
    final Set<Long> planTestIds = new HashSet<>(ComponentAccessor.getComponent(RavenIssueLinkManager.class)
        .getOutwardIssueIdLinks(getTestPlan().getId(), RavenIssueLinkType.TESTPLAN_TEST));
    return issueIds.stream().filter(planTestIds::contains).collect(Collectors.toList());
  }

  @Override
  public Collection<Issue> filterTestExecutions(Collection<Issue> testExecutions) {
    if (getTestPlan() == null) {
      // Without a test plan nothing is kept.
      return keep(testExecutions, execution -> false);
    }
    // Executions are linked inward to the plan. Only their ids are kept, because executions are
    // matched by id.
    final Set<Long> planExecutionIds = ComponentAccessor.getComponent(RavenIssueLinkManager.class)
        .getInwardIssueLinks(getTestPlan(), RavenIssueLinkType.TESTEXECUTION_TESTPLAN).stream()
        .filter(Objects::nonNull)
        .map(Issue::getId)
        .collect(Collectors.toSet());
    return keep(testExecutions, execution -> planExecutionIds.contains(execution.getId()));
  }
}
