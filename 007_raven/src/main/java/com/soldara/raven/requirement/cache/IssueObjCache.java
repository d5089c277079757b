package com.soldara.raven.requirement.cache;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;

import java.util.Set;

/**
 * Keeps recently read issues by key
 */
@RavenComponent
public interface IssueObjCache {

  /**
   * The issue with the given key, or null when there is none
   */
  Issue get(String issueKey);

  /**
   * Drops the issues with the given keys
   */
  void invalidate(Set<String> issueKeys);
}
