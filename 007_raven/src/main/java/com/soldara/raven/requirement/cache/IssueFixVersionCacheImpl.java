package com.soldara.raven.requirement.cache;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the fix versions of issues by issue id for a few seconds, the time of a calculation
 */
public class IssueFixVersionCacheImpl implements IssueFixVersionCache {

  /**
   * Ten seconds lets fix version edits show soon without explicit invalidation.
   */
  private final Cache<Long, Collection<Version>> cache = CacheBuilder.newBuilder()
      .maximumSize(5000)
      .expireAfterWrite(10, TimeUnit.SECONDS)
      .build();

  @Override
  public Collection<Version> getFixVersions(Issue issue) {
    if (issue == null) {
      return Collections.emptyList();
    }
    // An issue without an id cannot be keyed, so it is read directly on every call.
    if (issue.getId() == null) {
      return fixVersionsOf(issue);
    }
    // Two threads may both miss and compute; the last put wins, and both hold the same versions.
    Collection<Version> versions = cache.getIfPresent(issue.getId());
    if (versions == null) {
      versions = fixVersionsOf(issue);
      cache.put(issue.getId(), versions);
    }
    return versions;
  }

  private Collection<Version> fixVersionsOf(Issue issue) {
    Collection<Version> fixVersions = issue.getFixVersions();
    // The copy is unmodifiable so callers cannot change cached data. Null fix versions become an
    // empty list.
    return fixVersions == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(fixVersions));
  }
}
