package com.soldara.raven.requirement.scope;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.model.TestEnvironment;

import java.util.Collection;

/**
 * All the test executions of an issue's tests, whatever their version or test plan
 */
public class IssueRequirementScope extends RequirementScope<Issue> {

  /**
   * Compared in equals and printed by toString.
   */
  public static final String TYPE = "issue";

  public IssueRequirementScope(Issue issue, TestEnvironment environment) {
    super(issue, environment);
  }

  public Issue getIssue() {
    return getScopeObject();
  }

  @Override
  public String getName() {
    // With no issue the name is empty, while getValue gives null.
    return getIssue() != null ? getIssue().getKey() : "";
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public String getValue() {
    return getIssue() != null ? getIssue().getKey() : null;
  }

  @Override
  public boolean isIssueScope() {
    return true;
  }

  @Override
  public Collection<Issue> filterTestExecutions(Collection<Issue> testExecutions) {
    // Every execution belongs to an issue scope; only null entries are dropped.
    return keep(testExecutions, execution -> true);
  }
}
