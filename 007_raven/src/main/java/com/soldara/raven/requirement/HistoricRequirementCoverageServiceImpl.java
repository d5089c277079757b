package com.soldara.raven.requirement;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.storage.ReqHistStatusManager;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestCoverageService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.service.impl.StatusBundleContextResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Calculates the status a requirement had at a time from the test runs of its tests active then, in
 * the scope. The tests of each requirement are loaded once per instance.
 */
public class HistoricRequirementCoverageServiceImpl implements HistoricRequirementCoverageService {

  private final RequirementService requirementService;
  private final TestRunManager testRunManager;
  private final TestStatusCalculator testStatusCalculator;
  private final StatusBundleContextResolver statusBundleContextResolver;

  /**
   * Test lists keyed by requirement id. Filled on first use and emptied on close.
   */
  private final Map<Long, List<Issue>> requirementTests = new HashMap<>();

  public HistoricRequirementCoverageServiceImpl(RequirementService requirementService, TestRunManager testRunManager,
                                                TestStatusCalculator testStatusCalculator,
                                                StatusBundleContextResolver statusBundleContextResolver,
                                                TestCoverageService testCoverageService,
                                                ArchivableEntityFilter archivableEntityFilter,
                                                ReqHistStatusManager reqHistStatusManager,
                                                RequirementStatusManager requirementStatusManager,
                                                RavenConfiguration ravenConfiguration) {
    this.requirementService = requirementService;
    this.testRunManager = testRunManager;
    this.testStatusCalculator = testStatusCalculator;
    this.statusBundleContextResolver = statusBundleContextResolver;
  }

  @Override
  public void preloadCoverage(List<Issue> requirements) {
    // Only loads the test lists. Statuses are still calculated on every getRequirementStatus call.
    requirements.forEach(this::getTests);
  }

  @Override
  public RequirementStatus getRequirementStatus(Issue requirement, RequirementScope<?> scope, DateTime time) {
    // A null time means the status as of now.
    final DateTime at = time != null ? time : DateTime.now();
    final RequirementStatusCount count = new RequirementStatusCount(requirement.getId(), scope.getName(), scope.getEnvironment());

    for (Issue test : getTests(requirement)) {
      // The runs as they stood at that time, with archived runs excluded.
      final List<TestRunAdapter> runs = testRunManager.getUnarchivedTestRunsAt(test, at);
      final Optional<StatusResultBundle> bundle = testStatusCalculator
          .calculateAtTime(runs, Collections.singletonList(scope), at).stream().findFirst();
      final RequirementStatus status = statusBundleContextResolver.resolveRequirementStatusWith(bundle, scope.getEnvironment());
      count.addTest(test.getId(), status);
    }
    // Only the requirement's own tests are counted, and the count is reduced to a single status.
    return count.getStatus();
  }

  private List<Issue> getTests(Issue requirement) {
    // Loaded once per requirement id for the life of this instance. A change after loading isn't
    // seen until close.
    return requirementTests.computeIfAbsent(requirement.getId(),
        id -> requirementService.getAllNotArchivedRequirementTests(requirement));
  }

  @Override
  public void close() {
    requirementTests.clear();
  }
}
