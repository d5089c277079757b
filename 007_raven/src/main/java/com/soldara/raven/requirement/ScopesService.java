/*
 * Resolves requirement scopes: the scope names for a requirement issue, version scopes by name or
 * for given project versions, and a test plan scope from project and test plan keys. It also gives
 * the scopes reached by a collection of test runs, and an optional lookup by scope name and
 * project key, both of which may be null.
 */
package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.requirement.scope.VersionScope;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

@RavenComponent
public interface ScopesService {
	Set<String> getScopeNames(Issue requirement);

	Set<VersionScope> getScopesForVersions(String projectKey, Collection<Version> versions);

	VersionScope getScope(String name);

	Set<VersionScope> getScopes(Set<String> names);

	TestPlanScope getScopeByKeys(String projectKey, String testPlanKey);

	Set<RequirementScope> getScopesForItems(Collection<TestRunAdapter> runs);

	Optional<RequirementScope> findScope(@Nullable String scopeName, @Nullable String projectKey);
}
