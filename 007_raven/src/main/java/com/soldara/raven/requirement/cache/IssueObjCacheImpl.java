package com.soldara.raven.requirement.cache;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps recently read issues by key for a minute
 */
public class IssueObjCacheImpl implements IssueObjCache {

  private final IssueManager issueManager;

  /**
   * An issue changed elsewhere may be served stale for up to a minute unless its key is
   * invalidated.
   */
  private final Cache<String, Issue> cache = CacheBuilder.newBuilder()
      .maximumSize(5000)
      .expireAfterWrite(1, TimeUnit.MINUTES)
      .build();

  public IssueObjCacheImpl(IssueManager issueManager) {
    this.issueManager = issueManager;
  }

  @Override
  public Issue get(String issueKey) {
    if (issueKey == null) {
      return null;
    }
    Issue issue = cache.getIfPresent(issueKey);
    if (issue == null) {
      issue = issueManager.getIssueObject(issueKey);
      // Missing issues are not cached, so a key created later is found on the next call.
      if (issue != null) {
        cache.put(issueKey, issue);
      }
    }
    return issue;
  }

  @Override
  public void invalidate(Set<String> issueKeys) {
    cache.invalidateAll(issueKeys);
  }
}
