package com.soldara.raven.requirement.cache;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.version.Version;
import com.soldara.raven.RavenComponent;

import java.util.Collection;

/**
 * Keeps the fix versions of recently read issues
 */
@RavenComponent
public interface IssueFixVersionCache {

  /**
   * The fix versions of the given issue; empty for a null issue
   */
  Collection<Version> getFixVersions(Issue issue);
}
