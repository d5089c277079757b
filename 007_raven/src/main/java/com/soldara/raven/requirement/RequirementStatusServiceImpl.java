package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.service.TestRunRequirementStatusService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out the requirement status that test runs give. A run gives the requirement status of its
 * test run status, unless a status was set on the run for that requirement; those per-requirement
 * statuses are kept by requirement for a few minutes, until the requirement is invalidated.
 */
public class RequirementStatusServiceImpl implements RequirementStatusService {

  private static final Logger logger = LoggerFactory.getLogger(RequirementStatusServiceImpl.class);

  private final TestStatusManager testStatusManager;
  private final TestRunRequirementStatusService testRunRequirementStatusService;

  /**
   * Requirement issue id -> test run id -> the status set on the run for the requirement, if any
   */
  private final Cache<Long, Map<Integer, Optional<RequirementStatus>>> requirementResults = CacheBuilder.newBuilder()
      .maximumSize(5000)
      .expireAfterWrite(5, TimeUnit.MINUTES)
      .build();

  public RequirementStatusServiceImpl(TestStatusManager testStatusManager,
                                      TestRunRequirementStatusService testRunRequirementStatusService) {
    this.testStatusManager = testStatusManager;
    this.testRunRequirementStatusService = testRunRequirementStatusService;
  }

  @Override
  public RequirementStatus statusOf(Iterable<RequirementStatusEntry> testStatus) {
    // Starting from UNCOVERED means no entries, or only null ones, give UNCOVERED. Each further
    // status is folded in through and.
    RequirementStatus result = RequirementStatus.UNCOVERED;
    for (RequirementStatusEntry entry : testStatus) {
      if (entry != null && entry.getStatus() != null) {
        result = result.and(entry.getStatus());
      }
    }
    return result;
  }

  /**
   * The entries already hold the statuses the tests give to the requirement, so they combine as
   * in {@link #statusOf(Iterable)}.
   */
  @Override
  public RequirementStatus statusOfWithIssue(Iterable<RequirementStatusEntry> testStatus, Issue issue) {
    final RequirementStatus status = statusOf(testStatus);
    if (issue != null) {
      logger.debug("Requirement '{}' status from its tests: {}", issue.getKey(), status);
    }
    return status;
  }

  /**
   * A missing run counts as not run.
   */
  @Override
  public RequirementStatus statusOfRun(final TestRun testRun) {
    if (testRun == null) {
      return RequirementStatus.NOTRUN;
    }
    return toRequirementStatus(testRun.getStatus());
  }

  @Override
  public RequirementStatus statusOfRunWithIssue(final TestRun testRun, final Issue issue) {
    // Without an issue no per-requirement status can be looked up, so the run's own status is
    // used.
    if (testRun == null || issue == null) {
      return statusOfRun(testRun);
    }
    final Map<Integer, Optional<RequirementStatus>> runResults;
    try {
      // The loader only makes an empty concurrent map for the requirement. A loader failure
      // arrives wrapped in ExecutionException and is unwrapped here.
      runResults = requirementResults.get(issue.getId(), ConcurrentHashMap::new);
    } catch (ExecutionException e) {
      throw new IllegalStateException(e.getCause());
    }
    // Empty results are cached as well, so a run with no status set is not looked up again until
    // expiry or invalidate. The stored value is an ordinal: 2 maps to values()[2], and
    // out-of-range values count as not set.
    final Optional<RequirementStatus> setOnRun = runResults.computeIfAbsent(testRun.getID(),
        runId -> Optional.ofNullable(testRunRequirementStatusService.getRequirementResult(testRun, issue))
            .map(TestRunRequirement::getStatus)
            .filter(ordinal -> ordinal >= 0 && ordinal < RequirementStatus.values().length)
            .map(ordinal -> RequirementStatus.values()[ordinal]));
    return setOnRun.orElseGet(() -> statusOfRun(testRun));
  }

  /**
   * Null when no status has that order number.
   */
  @Override
  public RequirementStatus statusByOrder(final int statusId) {
    // This matches on getOrder, not on the enum ordinal.
    for (RequirementStatus status : RequirementStatus.values()) {
      if (status.getOrder() == statusId) {
        return status;
      }
    }
    return null;
  }

  /**
   * No status id counts as not run; an id of no known test run status as unknown.
   */
  @Override
  public RequirementStatus toRequirementStatus(Integer testRunStatusId) {
    if (testRunStatusId == null) {
      return RequirementStatus.NOTRUN;
    }
    final TestRunStatus status = testStatusManager.getStatus(testRunStatusId);
    // UNKNOWN covers both a status id that is not known and a status with no requirement status
    // mapped.
    if (status == null || status.getRequirementStatus() == null) {
      return RequirementStatus.UNKNOWN;
    }
    return status.getRequirementStatus();
  }

  /**
   * Drops the kept statuses of the requirement with the given issue id.
   */
  @Override
  public void invalidate(long statusId) {
    // The argument is used as the requirement issue id key of requirementResults.
    requirementResults.invalidate(statusId);
  }
}
