package com.soldara.raven.requirement.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, by issue type id, the issues whose statuses are not to be recalculated for now
 */
public class IssuesWithoutRecalcCacheImpl implements IssuesWithoutRecalcCache {

  private final Map<String, Set<Long>> issuesByType = new ConcurrentHashMap<>();

  @Override
  public void addIssues(String issueTypeId, Collection<Long> issueIds) {
    // computeIfAbsent creates each type's set atomically, and the concurrent key set allows adds
    // and removes from several threads.
    issuesByType.computeIfAbsent(issueTypeId, type -> ConcurrentHashMap.newKeySet()).addAll(issueIds);
  }

  @Override
  public void clearIssues(String issueTypeId, Collection<Long> issueIds) {
    Set<Long> issues = issuesByType.get(issueTypeId);
    if (issues != null) {
      // An emptied set stays in the map; only clearType removes the type.
      issues.removeAll(issueIds);
    }
  }

  @Override
  public void clearType(String issueTypeId) {
    issuesByType.remove(issueTypeId);
  }
}
