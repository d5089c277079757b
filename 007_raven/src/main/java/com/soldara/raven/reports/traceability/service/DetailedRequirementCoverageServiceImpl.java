package com.soldara.raven.reports.traceability.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusCount;
import com.soldara.raven.reports.traceability.beans.TestRunTraceabilityBean;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.service.impl.StatusBundleContextResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the coverage of a requirement the way the requirement coverage does (the status of
 * each of its tests in the scope, resolved for the scope's environment), and adds the test runs in
 * the scope of each test and the coverage of each sub-requirement.
 */
public class DetailedRequirementCoverageServiceImpl implements DetailedRequirementCoverageService {

    private static final Logger logger = LoggerFactory.getLogger(DetailedRequirementCoverageServiceImpl.class);

    private final RequirementService requirementService;
    private final TestStatusCalculator statusCalculator;
    private final StatusBundleContextResolver bundleContextResolver;
    private final TestRunBeanFactory testRunBeanFactory;
    private final PermissionService permissionService;
    private final RavenConfiguration configuration;
    private final RavenCustomFieldValueProvider customFieldValueProvider;

    public DetailedRequirementCoverageServiceImpl(RequirementService requirementService,
                                                  TestStatusCalculator statusCalculator,
                                                  StatusBundleContextResolver bundleContextResolver,
                                                  TestRunBeanFactory testRunBeanFactory,
                                                  PermissionService permissionService,
                                                  RavenConfiguration configuration,
                                                  RavenCustomFieldValueProvider customFieldValueProvider) {
        this.requirementService = requirementService;
        this.statusCalculator = statusCalculator;
        this.bundleContextResolver = bundleContextResolver;
        this.testRunBeanFactory = testRunBeanFactory;
        this.permissionService = permissionService;
        this.configuration = configuration;
        this.customFieldValueProvider = customFieldValueProvider;
    }

    @Override
    public ReportRequirementStatusCount getRequirementStatusCount(Issue requirement, RequirementScope scope,
                                                                  boolean bypassPermissions) {
        // The requirement itself comes from a search that already applied (or bypassed) the
        // permissions; only the tests and sub-requirements below it are checked here.
        return calculate(requirement, scope, bypassPermissions, new HashSet<>());
    }

    private ReportRequirementStatusCount calculate(Issue requirement, RequirementScope<?> scope,
                                                   boolean bypassPermissions, Set<Long> visited) {
        // A requirement is marked before its sub-requirements are visited, so a cycle of
        // sub-requirement links ends. Over the whole tree each requirement is calculated at most
        // once.
        visited.add(requirement.getId());
        final ReportRequirementStatusCount count = new ReportRequirementStatusCount(requirement.getId(), scope.getName());
        final Map<Issue, List<TestRunTraceabilityBean>> groupedTestRuns = new LinkedHashMap<>();

        // Null entries in the test list are skipped.
        for (Issue test : requirementService.getNotArchivedRequirementTests(requirement)) {
            if (test == null) {
                continue;
            }
            final Optional<StatusResultBundle> bundle = statusCalculator.calculateForRequirement(requirement, test, scope);
            // The bundle may be empty; resolveRequirementStatusWith then decides the status for
            // the scope's environment.
            countTest(count, test, bundleContextResolver.resolveRequirementStatusWith(bundle, scope.getEnvironment()));
            groupedTestRuns.put(test, createTestRunBeans(test, scope, bundle, bypassPermissions));
        }

        // Sub-requirements are calculated before the grouped runs are set, because setting them
        // merges the runs of the allowed sub-requirements into the overall runs.
        final List<ReportRequirementStatusCount> subRequirements = new ArrayList<>();
        for (Issue subRequirement : requirementService.getSubRequirementIssues(requirement)) {
            // A requirement already reached elsewhere in the tree is skipped without even a
            // placeholder.
            if (subRequirement == null || visited.contains(subRequirement.getId())) {
                continue;
            }
            if (!bypassPermissions && !permissionService.canBrowse(subRequirement)) {
                // An unbrowsable sub-requirement is marked visited, so it shows as a placeholder
                // only once and is never calculated.
                visited.add(subRequirement.getId());
                subRequirements.add(createNotAllowed());
            } else {
                subRequirements.add(calculate(subRequirement, scope, bypassPermissions, visited));
            }
        }
        count.setSubRequirements(subRequirements);
        count.setGroupedTestRuns(groupedTestRuns);

        logger.debug("Requirement {} in scope {}: {} tests, {} sub-requirements",
                requirement.getKey(), scope.getName(), groupedTestRuns.size(), subRequirements.size());
        return count;
    }

    /**
     * A placeholder for a sub-requirement the user may not browse; its runs are an empty map, so
     * merging the overall runs of its parent still works.
     */
    private ReportRequirementStatusCount createNotAllowed() {
        final ReportRequirementStatusCount notAllowed = ReportRequirementStatusCount.createNotAllowed();
        notAllowed.setGroupedTestRuns(new HashMap<>());
        return notAllowed;
    }

    private void countTest(ReportRequirementStatusCount count, Issue test, RequirementStatus status) {
        // The status must not be null, because switching on null throws NullPointerException.
        // Every status other than OK, NOK and NOTRUN counts as unknown.
        switch (status) {
            case OK:
                count.getOk().add(test.getId());
                break;
            case NOK:
                count.getNok().add(test.getId());
                break;
            case NOTRUN:
                count.getNotRun().add(test.getId());
                break;
            default:
                count.getUnknown().add(test.getId());
                break;
        }
    }

    /**
     * The runs of the test whose test execution belongs to the scope and its environment; the runs
     * the status was read from are marked relevant. The runs of a test the user may not browse are
     * placeholders unless permissions are bypassed.
     */
    private List<TestRunTraceabilityBean> createTestRunBeans(Issue test, RequirementScope<?> scope,
                                                             Optional<StatusResultBundle> bundle,
                                                             boolean bypassPermissions) {
        final List<TestRunAdapter> runs = findRunsInScope(test, scope);
        // Runs are collected before the permission check, so a hidden test still shows one
        // placeholder per run.
        if (!bypassPermissions && !permissionService.canBrowse(test)) {
            return runs.stream()
                    .map(run -> TestRunTraceabilityBean.createNotAllowed())
                    .collect(Collectors.toList());
        }
        // Only the runs the status was read from are marked relevant; with an empty bundle, none
        // are.
        final Set<Integer> relevantRunIds = collectRelevantRunIds(bundle, scope.getEnvironment());
        final List<TestRunTraceabilityBean> beans = new ArrayList<>();
        for (TestRunAdapter run : runs) {
            final TestRunTraceabilityBean bean = testRunBeanFactory.createTraceabilityBean(run);
            if (bean == null) {
                continue;
            }
            bean.setRelevant(relevantRunIds.contains(run.getTestRun().getID()));
            beans.add(bean);
        }
        return beans;
    }

    private List<TestRunAdapter> findRunsInScope(Issue test, RequirementScope<?> scope) {
        // Archived runs are excluded here.
        final List<TestRunAdapter> runs = RequirementScope.collectTestRuns(
                Collections.singletonList(test), ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
        if (runs == null || runs.isEmpty()) {
            return Collections.emptyList();
        }
        // The scope filters the distinct executions once, rather than once per run.
        final Collection<Issue> executionsInScope = scope.filterTestExecutions(runs.stream()
                .map(TestRunAdapter::getTestExecIssue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()));
        final TestEnvironment environment = scope.getEnvironment();
        return runs.stream()
                .filter(run -> run.getTestRun() != null && executionsInScope.contains(run.getTestExecIssue()))
                .filter(run -> matchesEnvironment(run.getTestExecIssue(), environment))
                .collect(Collectors.toList());
    }

    private boolean matchesEnvironment(Issue testExecution, TestEnvironment environment) {
        // A null or all environment does not filter. None keeps only executions without
        // environments; any other environment needs its exact name.
        if (environment == null || environment.isAll()) {
            return true;
        }
        final Set<String> environments = customFieldValueProvider.getTestEnvironmentNames(testExecution);
        return environment.isNone() ? environments.isEmpty() : environments.contains(environment.getName());
    }


    /**
     * The ids of the runs the test's status in the scope was read from: per environment, the
     * latest final run when only final statuses count, otherwise the latest run
     */
    private Set<Integer> collectRelevantRunIds(Optional<StatusResultBundle> bundle, TestEnvironment environment) {
        if (!bundle.isPresent() || bundle.get().getStatusResults() == null) {
            return Collections.emptySet();
        }
        // Read on each call, so a change to the setting applies to the next calculation.
        final boolean finalStatuses = configuration.useFinalStatuses();
        return bundle.get().getStatusResults().stream()
                .filter(Objects::nonNull)
                .filter(result -> environment == null || environment.isAll()
                        || Objects.equals(result.getEnvironment(), environment.getName()))
                .map(result -> finalStatuses ? result.getLatestFinalId() : result.getLatestId())
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
