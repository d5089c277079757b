package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.VersionScope;

import java.util.Collection;

/**
 * Calculates the test coverage of requirements per scope and keeps it until the requirement or the
 * scope changes
 */
@RavenComponent
public interface CachedRequirementCoverageService {

  /**
   * The coverage of the requirement in the given scope, with its sub-requirements
   */
  RequirementStatusCount getCoverage(Issue requirement, RequirementScope<?> scope);

  /**
   * Same as {@link #getCoverage(Issue, RequirementScope)}, for a version scope
   */
  RequirementStatusCount getStatusCount(Issue requirement, VersionScope scope);

  /**
   * Drops the coverage of the given requirements (and of the requirements above them)
   */
  void refresh(Collection<Issue> requirements);

  /**
   * Drops the coverage calculated for the given scope
   */
  void refresh(VersionScope scope);

  /**
   * The ids of the requirements whose coverage is kept
   */
  Collection<Long> collectCachedRequirementIds();

  /**
   * Drops all kept coverage. In the implementation, clearCache, clear and reset do the same.
   */
  void invalidateCache();

  void clearCache();

  void clear();

  void reset();

  /**
   * Drops all kept coverage and also runs the cache's pending maintenance.
   */
  void shutdown();
}
