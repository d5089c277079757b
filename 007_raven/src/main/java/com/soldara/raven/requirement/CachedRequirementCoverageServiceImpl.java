package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.service.impl.StatusBundleContextResolver;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Calculates the coverage of a requirement from the status of each of its tests in the scope, and
 * keeps it by requirement id and scope
 */
public class CachedRequirementCoverageServiceImpl implements CachedRequirementCoverageService {

  private final RequirementService requirementService;
  private final TestStatusCalculator statusCalculator;
  private final StatusBundleContextResolver bundleContextResolver;

  /**
   * Holds at most 10000 requirement/scope pairs, each dropped after an hour without being read.
   * The scope is part of the key, so scope equality decides cache hits.
   */
  private final Cache<Pair<Long, RequirementScope<?>>, RequirementStatusCount> cache = CacheBuilder.newBuilder()
      .maximumSize(10000)
      .expireAfterAccess(1, TimeUnit.HOURS)
      .build();

  public CachedRequirementCoverageServiceImpl(RequirementService requirementService,
                                              TestStatusCalculator statusCalculator,
                                              StatusBundleContextResolver bundleContextResolver) {
    this.requirementService = requirementService;
    this.statusCalculator = statusCalculator;
    this.bundleContextResolver = bundleContextResolver;
  }

  @Override
  public RequirementStatusCount getCoverage(Issue requirement, RequirementScope<?> scope) {
    // A fresh visited set for each top-level call guards against cycles in sub-requirement links.
    return getCoverage(requirement, scope, new HashSet<>());
  }

  @Override
  public RequirementStatusCount getStatusCount(Issue requirement, VersionScope scope) {
    return getCoverage(requirement, scope);
  }

  private RequirementStatusCount getCoverage(Issue requirement, RequirementScope<?> scope, Set<Long> visited) {
    final Pair<Long, RequirementScope<?>> key = Pair.of(requirement.getId(), scope);
    RequirementStatusCount count = cache.getIfPresent(key);
    if (count == null) {
      count = calculate(requirement, scope, visited);
      cache.put(key, count);
    }
    return count;
  }

  private RequirementStatusCount calculate(Issue requirement, RequirementScope<?> scope, Set<Long> visited) {
    // Marks the requirement as on the current path, so a sub-requirement that links back to it is
    // skipped.
    visited.add(requirement.getId());
    final RequirementStatusCount count = new RequirementStatusCount(requirement.getId(), scope.getName(), scope.getEnvironment());

    // Archived tests are not counted.
    for (Issue test : requirementService.getNotArchivedRequirementTests(requirement)) {
      // the runs of the test, with the status each gives this requirement (read by the resolver)
      final RequirementStatus status = bundleContextResolver.resolveRequirementStatusWith(
          statusCalculator.calculateForRequirement(requirement, test, scope), scope.getEnvironment());
      count.addTest(test.getId(), status);
    }

    for (Issue subRequirement : requirementService.getSubRequirementIssues(requirement)) {
      // Null entries and requirements already on the path are skipped. For example, A -> B -> A
      // stops at the second A.
      if (subRequirement != null && !visited.contains(subRequirement.getId())) {
        count.getSubRequirements().add(getCoverage(subRequirement, scope, visited));
      }
    }
    // Unmarked on the way back, so a requirement reached through two separate branches is still
    // counted under each (or read from the cache).
    visited.remove(requirement.getId());
    return count;
  }

  @Override
  public void refresh(Collection<Issue> requirements) {
    // Collects the given requirements and all their ancestors. add returns false for an id already
    // seen, which stops a parent loop from repeating.
    final Set<Long> affected = new HashSet<>();
    final Deque<Issue> pending = new ArrayDeque<>(requirements);
    while (!pending.isEmpty()) {
      final Issue requirement = pending.pop();
      if (requirement != null && affected.add(requirement.getId())) {
        pending.addAll(requirementService.getParentRequirement(requirement));
      }
    }
    // Drops the entries of the affected requirements in every scope. The keys are collected first
    // and then invalidated.
    cache.invalidateAll(cache.asMap().keySet().stream()
        .filter(key -> affected.contains(key.getLeft()))
        .collect(Collectors.toList()));
  }

  @Override
  public void refresh(VersionScope scope) {
    // Only version scopes with the same name are dropped. Other kinds of scope that share the name
    // are kept.
    cache.invalidateAll(cache.asMap().keySet().stream()
        .filter(key -> Objects.equals(key.getRight().getName(), scope.getName()) && key.getRight().isVersion())
        .collect(Collectors.toList()));
  }

  @Override
  public Collection<Long> collectCachedRequirementIds() {
    // Returned as a set, since one requirement can be kept under several scopes.
    return cache.asMap().keySet().stream().map(Pair::getLeft).collect(Collectors.toSet());
  }

  @Override
  public void invalidateCache() {
    cache.invalidateAll();
  }

  @Override
  public void clearCache() {
    cache.invalidateAll();
  }

  @Override
  public void clear() {
    cache.invalidateAll();
  }

  @Override
  public void reset() {
    cache.invalidateAll();
  }

  @Override
  public void shutdown() {
    cache.invalidateAll();
    // Runs any pending cache maintenance once everything is invalidated.
    cache.cleanUp();
  }
}
