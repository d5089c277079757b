package com.soldara.raven.requirement;

import com.atlassian.jira.project.Project;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.ScopeFilterBuilder;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.requirement.scope.VersionScope;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Selects the requirements that have one of the given statuses in a scope
 */
public class RequirementSelectionScope {

  private static final String REQUIREMENTS_FUNCTION = "requirements";
  private static final String TEST_PLAN_REQUIREMENTS_FUNCTION = "requirementsWithStatusByTestPlan";

  private final EnumSet<RequirementStatus> statuses;

  public RequirementSelectionScope(Collection<RequirementStatus> statuses) {
    // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so empty input goes
    // through noneOf.
    this.statuses = statuses.isEmpty() ? EnumSet.noneOf(RequirementStatus.class) : EnumSet.copyOf(statuses);
  }

  /**
   * The JQL clause, through the requirement status functions, that selects the requirements with one
   * of the statuses in the filter's scope: by test plan, or by version in each requirement project
   */
  public String toJql(ScopeFilterBuilder filter) {
    final RequirementScope<?> scope = filter.getScope();
    // Statuses are joined with "|" in the enum's declaration order. For example, NOTRUN and
    // UNKNOWN give "NOTRUN|UNKNOWN"; no statuses give "".
    final String statusArgument = statuses.stream().map(Enum::name).collect(Collectors.joining("|"));
    final String environment = environmentArgument(scope.getEnvironment());

    // A test plan scope is one call with no project key and no version.
    if (scope instanceof TestPlanScope) {
      return function(TEST_PLAN_REQUIREMENTS_FUNCTION,
          Arrays.asList(statusArgument, scope.getGroupName(), environment));
    }

    // Scopes other than a version scope pass an empty version argument.
    final String version = scope instanceof VersionScope ? StringUtils.defaultString(scope.getValue()) : "";
    // With no projects there is still one call, with an empty project key, so the clause is never
    // "()".
    final List<String> projectKeys = filter.getProjects().isEmpty()
        ? Collections.singletonList("")
        : filter.getProjects().stream().map(Project::getKey).collect(Collectors.toList());
    // Two projects give "(issue in requirements(...) OR issue in requirements(...))". The
    // parentheses keep the OR together when the clause is ANDed with others.
    return projectKeys.stream()
        .map(projectKey -> function(REQUIREMENTS_FUNCTION, Arrays.asList(statusArgument, projectKey, version, environment)))
        .collect(Collectors.joining(" OR ", "(", ")"));
  }

  private static String environmentArgument(TestEnvironment environment) {
    // A missing environment and "any environment" both give an empty argument.
    return environment == null || environment.isAny() ? "" : StringUtils.defaultString(environment.getName());
  }

  private static String function(String name, List<String> arguments) {
    // Backslashes are escaped before quotes, so the backslash added for a quote is not doubled.
    // For example, a"b becomes "a\"b".
    return "issue in " + name + arguments.stream()
        .map(argument -> "\"" + argument.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
        .collect(Collectors.joining(", ", "(", ")"));
  }
}
