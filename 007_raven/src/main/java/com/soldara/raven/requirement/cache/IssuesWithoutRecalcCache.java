package com.soldara.raven.requirement.cache;

import com.soldara.raven.RavenComponent;

import java.util.Collection;

/**
 * Remembers, by issue type id, the issues whose statuses are not to be recalculated for now
 */
@RavenComponent
public interface IssuesWithoutRecalcCache {

  /**
   * Ids are kept per issue type; adding an id twice keeps it once.
   */
  void addIssues(String issueTypeId, Collection<Long> issueIds);

  void clearIssues(String issueTypeId, Collection<Long> issueIds);

  void clearType(String issueTypeId);
}
