/*
 * Computes, for each requirement scope, the earliest and latest test run statuses per test
 * environment, optionally with the requirement status each run implies for a given issue. Every
 * public entry point only gathers test runs and scopes, then delegates to calculateStatuses.
 * calculateStatuses drops runs rejected by the archive filter, narrows the rest to the test
 * executions each scope accepts, and groups them by environment through groupByEnvironment. It
 * picks a first and a latest run per group via TestRunService, so the outcome depends on the
 * optional cut-off date passed along. The result is one StatusResultBundle per scope that has
 * matching test executions.
 */
package com.soldara.raven.service.impl;

import static com.google.common.collect.Lists.newArrayList;
import static com.soldara.raven.archiving.entityfilter.ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.bean.StatusResult;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.RequirementItem;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.RequirementStatusService;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.MutualTestPlansUtil;
import org.apache.commons.lang3.time.StopWatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTestStatusCalculator implements TestStatusCalculator {

    /**
     * Used only for debug timing and progress messages; nothing here affects results.
     */
    private static final Logger logger = LoggerFactory.getLogger(DefaultTestStatusCalculator.class);

    private final TestRunService testRunService;
    private final TestRunManager testRunManager;
    private final RequirementStatusService requirementStatusService;
    private final TestStatusManager testStatusManager;
    private final IssueManager issueManager;
    private final ArchivableEntityFilter archivableEntityFilter;
    /**
     * Needed only by calculateForScopes to resolve the runs shared between a test execution and
     * each test plan.
     */
    private final ActiveObjects activeObjects;

    public DefaultTestStatusCalculator(TestRunService testRunService, TestRunManager testRunManager,
            RequirementStatusService requirementStatusService, TestStatusManager testStatusManager,
            IssueManager issueManager, ArchivableEntityFilter archivableEntityFilter,
            ActiveObjects activeObjects) {
        this.testRunService = testRunService;
        this.testRunManager = testRunManager;
        this.requirementStatusService = requirementStatusService;
        this.testStatusManager = testStatusManager;
        this.issueManager = issueManager;
        this.archivableEntityFilter = archivableEntityFilter;
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<StatusResultBundle> calculateForIssue(Issue issue, RequirementScope scope) {
        // Runs are collected from the issue, but the issue itself is passed as null, so the
        // results carry no requirement status ordinals.
        return calculateFirst(null, RequirementScope.collectTestRuns(newArrayList(issue), NOT_ARCHIVED_ENTITIES_ONLY), scope, NOT_ARCHIVED_ENTITIES_ONLY);
    }

    private Optional<StatusResultBundle> calculateFirst(@Nullable Issue issue, List<TestRunAdapter> runs,
                                                        RequirementScope scope, ArchiveFilterMode archiveFilterMode) {

        // Wraps the single scope in a list and keeps only the first bundle; the Optional is empty
        // when the scope matched no test execution or there were no runs.
        return calculateStatuses(issue, runs, newArrayList(scope), null, archiveFilterMode).stream()
                .findFirst();
    }

    @Override
    public List<StatusResultBundle> calculateForScopes(Issue testExecution, Collection<TestPlanScope> scopes) {
        // Runs from all test plans are merged into a set, so a run reached through several plans
        // is counted once, as judged by its equals.
        return calculateStatuses(null,
                scopes.stream()
                        .map(TestPlanScope::getTestPlan)
                        .map(Issue::getId)
                        .map(testPlanId -> MutualTestPlansUtil.getTestRuns(activeObjects, issueManager, testRunManager, testExecution, testPlanId, NOT_ARCHIVED_ENTITIES_ONLY))
                        .flatMap(Collection::stream)
                        .collect(toSet()),
                scopes,
                null, NOT_ARCHIVED_ENTITIES_ONLY);
    }

    @Override
    public List<StatusResultBundle> calculateForScopesAndRuns(Collection<? extends RequirementScope> scope, List<TestRunAdapter> runs) {
        return calculateStatuses(null, runs, scope, null, NOT_ARCHIVED_ENTITIES_ONLY);
    }

    @Override
    public List<StatusResultBundle> calculateForScopeRuns(Collection<RequirementScope> scopes, List<TestRunAdapter> runs) {
        return calculateStatuses(null, runs, scopes, null, NOT_ARCHIVED_ENTITIES_ONLY);
    }

    @Override
    public List<StatusResultBundle> calculateAtTime(Collection<TestRunAdapter> runs,
                                                    Collection<? extends RequirementScope> scopes,
                                                    @Nullable DateTime date) {
        return calculateStatuses(null, runs, scopes, date, NOT_ARCHIVED_ENTITIES_ONLY);
    }

    @Override
    public Optional<StatusResultBundle> calculateForRequirement(Issue testExecution, Issue requirementIssue, RequirementScope scope) {
        // Unlike calculateForIssue, the test execution is passed as the issue argument, so each
        // StatusResult also carries requirement status ordinals computed against it.
        return calculateStatuses(testExecution, RequirementScope.collectTestRuns(newArrayList(requirementIssue), NOT_ARCHIVED_ENTITIES_ONLY),
                newArrayList(scope), null, NOT_ARCHIVED_ENTITIES_ONLY).stream().findFirst();
    }

    @Override
    public Optional<StatusResultBundle> calculateFirstAtTime(Issue issue, Collection<TestRunAdapter> runs, RequirementScope scope, @Nullable DateTime date, ArchiveFilterMode archiveFilterMode) {
        return calculateStatuses(issue, runs, newArrayList(scope), date, archiveFilterMode).stream().findFirst();
    }

    @Override
    public List<StatusResultBundle> calculateForRequirementScopes(Issue issue, Issue requirementIssue, Collection<? extends RequirementScope> scopes, ArchiveFilterMode archiveFilterMode) {
        return calculateStatuses(issue, RequirementScope.collectTestRuns(newArrayList(requirementIssue), archiveFilterMode), scopes, null, archiveFilterMode);
    }

    private List<StatusResultBundle> calculateStatuses(@Nullable Issue issue, Collection<TestRunAdapter> runs,
                                               Collection<? extends RequirementScope> scopes, @Nullable DateTime date, ArchiveFilterMode archiveFilterMode) {

        // Null or empty runs skip all work and return an empty list; scopes are then never
        // visited.
        logger.debug("Calculating latest test run for a given list of Test Runs...");

        // Start of the overall timing, reported in milliseconds at the end.
        long elapsedTime = System.nanoTime();

        final List<StatusResultBundle> bundles = new ArrayList<>();
        if (runs != null && !runs.isEmpty()) {

            // The archive filter is applied here again on each run entity with the caller's mode,
            // before any scope sees the runs.
            List<RequirementItem> requirementItems = runs.stream()
                    .filter(run -> archivableEntityFilter.isAccepted(archiveFilterMode, run.getEntity()))
                    .map(run -> RequirementItem.fromTestRunAdapter(run, testStatusManager)).collect(toList());

            // A scope gets a bundle only if some of its test executions survive filtering, so the
            // returned list can be shorter than scopes and its order follows the scope iteration
            // order.
            for (RequirementScope scope : scopes) {

                final String scopeName = scope.getName();

                logger.debug("Calculating status for {} '{}'...", scope.getTypeName(), scopeName);
                long scopeElapsedTime = System.nanoTime();

                final List<StatusResult> results = new ArrayList<>();

                /* Test executions of the runs that belong to this scope */
                final Collection<?> testExecutionsInScope = scope.filterTestExecutions(requirementItems.stream()
                        .map(i -> i.getTestExecution())
                        .collect(toSet()));
                if (!testExecutionsInScope.isEmpty()) {

                    /* Group only those runs whose test execution belongs to the scope */
                    final Multimap<String, RequirementItem> envTestRuns = groupByEnvironment(requirementItems.stream()
                            .filter(r -> testExecutionsInScope.contains(r.getTestExecution()))
                            .collect(toList()));

                    /* For each Environment */
                    for (String environment : envTestRuns.keySet()) {

                        /* Get all test runs with given Environment */
                        final Collection<RequirementItem> runEnvironments = envTestRuns.get(environment);

                        // When no first run is selected for this environment, the environment is
                        // skipped and contributes no StatusResult, while the scope's bundle is
                        // still added.
                        final TestRun first = testRunService.selectLatestTestRunBefore(runEnvironments, date, false);
                        if (first == null) continue;

                        // Selected from the same group and date as the first run but with the flag
                        // set, so both ends of the range come from identical input.
                        final TestRun latest = testRunService.selectLatestTestRunBefore(runEnvironments, date, true);

                        /* If issue is present */
                        if (issue != null) {

                            logger.debug("Calculating status for {} '{}' based on Requirement issue '{}'...", scope.getTypeName(), scopeName, issue.getKey());

                            RequirementStatus latestRequirementStatus = requirementStatusService.statusOfRunWithIssue(latest, issue);

                            RequirementStatus firstRequirementStatus = latestRequirementStatus;
                            // When first and latest are the same run, the status already computed
                            // is reused instead of asking the service a second time.
                            if (!Objects.equals(latest, first))
                                firstRequirementStatus = requirementStatusService.statusOfRunWithIssue(first, issue);


                            // Requirement statuses are stored as enum ordinals, or null when the
                            // service returned no status for that run.
                            results.add(new StatusResult(environment,
                                    first.getStatus(),
                                    latest.getStatus(),
                                    first.getID(),
                                    latest.getID(),
                                    (firstRequirementStatus != null) ? firstRequirementStatus.ordinal() : null,
                                    (latestRequirementStatus != null) ? latestRequirementStatus.ordinal() : null
                            ));

                        } else {

                            // Without an issue only the run statuses and IDs are recorded.
                            results.add(new StatusResult(environment,
                                    first.getStatus(),
                                    latest.getStatus(),
                                    first.getID(),
                                    latest.getID()
                            ));

                        }

                    }

                    // Added even when every environment was skipped, in which case results is
                    // empty.
                    bundles.add(new StatusResultBundle(scopeName, results));
                }

                logger.debug("Latest test run statuses calculated for {} '{}'. Elapsed Time: {}", scope.getTypeName(), scopeName, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - scopeElapsedTime));

            }
        }

        logger.debug("Latest test run statuses calculated. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - elapsedTime));

        return bundles;
    }

    /**
     * Groups the given items by the test environments of their test execution, logging the time spent loading values from lucene
     * @param requirementItems the items to group
     * @return a Multimap of environment to RequirementItem
     */
    private Multimap<String, RequirementItem> groupByEnvironment(final List<RequirementItem> requirementItems) {
        // The Multimap keeps duplicates per key, so the order of items under one environment
        // follows the input list.
        logger.debug("Grouping by environment...");

        long groupByExecutionTime = System.nanoTime();

        /* Stopwatch to measure the total time accessing objects on lucene */
        StopWatch stopWatch = new StopWatch();

        Multimap<String, RequirementItem> runsByEnvironment = ArrayListMultimap.create();

        CustomField environmentField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);

        if (environmentField != null) {
            for (RequirementItem run : requirementItems) {

                // The stopwatch is started on the first item and resumed afterwards, then
                // suspended after each read, so it sums only the time spent reading the
                // environment field.
                if (!stopWatch.isStarted())
                    stopWatch.start();
                else
                    stopWatch.resume();

                final Object value = run.getTestExecution().getCustomFieldValue(environmentField);

                /* Get the value of custom field */
                final Set<String> environments = new HashSet<>();
                // Only String arrays and Sets of Labels are understood; any other value, including
                // null, leaves the set empty. For example labels Chrome and Firefox give two keys,
                // each holding this run.
                if (value instanceof String[])
                    environments.addAll(asList((String[]) value));
                else if (value instanceof Set) {
                    environments.addAll(((Set<Label>) value).stream().map(Label::getLabel).collect(toSet()));
                }

                stopWatch.suspend();

                if (environments.size() > 0) {

                    for (String environment : environments)
                        runsByEnvironment.put(environment, run);

                } else
                    runsByEnvironment.put(null, run);
            }

        } else {
            // Without the environments field every item goes under the null key, giving a single
            // group per scope.
            runsByEnvironment.putAll(null, requirementItems);
        }

        // True only when the field exists and at least one item was read, so no lucene timing is
        // logged otherwise.
        if (stopWatch.isStarted()) {
            stopWatch.stop();
            logger.debug("Loading values from lucene. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(stopWatch.getNanoTime()));
        }

        logger.debug("Grouping by Environment. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - groupByExecutionTime));

        return runsByEnvironment;
    }
}
