package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.requirement.scope.RequirementScope;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Calculates the status requirements had at a past time. Each instance keeps what it loaded until
 * it is closed.
 */
public interface HistoricRequirementCoverageService extends AutoCloseable {

  /**
   * Loads the tests of the given requirements ahead of the status calls
   */
  void preloadCoverage(List<Issue> requirements);

  /**
   * The status of the requirement in the scope at the given time (now when null)
   */
  RequirementStatus getRequirementStatus(Issue requirement, RequirementScope<?> scope, DateTime time);

  /**
   * Declared without checked exceptions, so try-with-resources needs no catch.
   */
  @Override
  void close();
}
