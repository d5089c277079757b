/*
 * Computes and stores the per-Test value of the Test Run Status custom field, a list of status
 * bundles each tagged with a group. Bundles come from two sources: the Test's non-archived runs,
 * scoped by the fix versions of their executions or by versions the caller gives, and the
 * non-archived Test Plans linked to the Test or handed in by the caller. The update paths
 * recalculate bundles, then persistStatuses takes a per-Test cluster lock, merges them group by
 * group into the stored value, saves it and reindexes the Test; on failure the stored value is
 * deleted. refreshStatusesAt and recalculateStatus instead overwrite the stored value with a full
 * recalculation, while findStatusValue, findGroupBundle and resolveStatus only read what is
 * stored.
 */
package com.soldara.raven.customfield.service.impl;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.version.Version;
import com.atlassian.plugin.util.Assertions;
import com.google.common.collect.Lists;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.cluster.ClusterLockGuard;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.bean.GroupContext;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.customfield.service.GroupMerger;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.requirement.cache.IssueFixVersionCache;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunCustomFieldValueService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for updating the Test Run Status Custom Field.
 */
public class DefaultTestRunStatusCustomFieldService implements TestRunStatusCustomFieldService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTestRunStatusCustomFieldService.class);

    private final TestRunManager testRunManager;
    private final TestStatusCalculator statusCalculator;
    private final TestExecutionScopeFactory scopeFactory;
    private final IssueIndexService issueIndexService;
    private final RavenIssueLinkManager issueLinkManager;
    /**
     * Combines a freshly calculated bundle with the stored bundles of the same group when
     * persisting; see mergeBundles.
     */
    private final GroupMerger groupMerger;
    /**
     * Reads, saves and deletes the stored field value; a save that returns an empty Optional makes
     * persistValue recalculate and save again.
     */
    private final TestRunCustomFieldValueService customFieldValueService;
    private final RavenIssueTypeService issueTypeService;
    /**
     * Supplies the named cluster lock, one per Test, that persistStatuses holds around its read,
     * merge and save sequence.
     */
    private final ClusterLockService clusterLockService;
    private final StatusBundleContextResolver bundleContextResolver;
    private final ArchivableEntityFilter archivableFilter;
    /**
     * Maps a Test Execution to its fix versions; calculateStatusBundles uses it to choose the
     * version scopes the runs are calculated for.
     */
    private final IssueFixVersionCache fixVersionCache;

    public DefaultTestRunStatusCustomFieldService(TestRunManager testRunManager, TestStatusCalculator statusCalculator, TestExecutionScopeFactory scopeFactory, IssueIndexService issueIndexService, RavenIssueLinkManager issueLinkManager, GroupMerger groupMerger, TestRunCustomFieldValueService customFieldValueService, RavenIssueTypeService issueTypeService, ClusterLockService clusterLockService, StatusBundleContextResolver bundleContextResolver, ArchivableEntityFilter archivableFilter, IssueFixVersionCache fixVersionCache) {

        this.testRunManager = testRunManager;
        this.statusCalculator = statusCalculator;
        this.scopeFactory = scopeFactory;
        this.issueIndexService = issueIndexService;
        this.issueLinkManager = issueLinkManager;
        this.groupMerger = groupMerger;
        this.customFieldValueService = customFieldValueService;
        this.issueTypeService = issueTypeService;
        this.clusterLockService = clusterLockService;
        this.bundleContextResolver = bundleContextResolver;
        this.archivableFilter = archivableFilter;
        this.fixVersionCache = fixVersionCache;
    }

    /**
     * Builds a full value for one Test from scratch, without reading or writing the stored value.
     * Link bundles from the linked Test Plans come first, then the bundles from the Test's own
     * runs, and the value carries the given time; when both lists are empty the empty value is
     * built instead.
     */
    @Override
    public TestStatusCustomFieldValue calculateTestRunStatus(Issue testIssue, long timeMillis) {
        Assertions.notNull("testIssue", testIssue);

        LOGGER.debug("     ~^~^~^~^ #### Calculating TestRunStatus custom field for issue {}...", testIssue.getKey());
        long start = System.nanoTime();

        // The manager is asked for this one Test only, and archived runs are excluded at the
        // source.
        final List<TestRunAdapter> records = testRunManager.getTestRunAdaptersForIssues(Lists.newArrayList(testIssue), ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
        final List<StatusResultBundle> recordBundles = calculateStatusBundles(records);
        final List<StatusResultBundle> linkBundles = calculateLinkedBundles(testIssue);

        final TestStatusCustomFieldValue value;
        final List<StatusResultBundle> bundles = Stream.concat(linkBundles.stream(), recordBundles.stream()).collect(Collectors.toList());
        if (!bundles.isEmpty()) {
            value = new TestStatusCustomFieldValue(testIssue.getId(), bundles.toArray(new StatusResultBundle[0]), timeMillis);
        } else {
            value = TestStatusCustomFieldValue.empty(testIssue.getId(), timeMillis);
        }
        LOGGER.debug("     ~^~^~^~^ #### TestRunStatus custom field calculated. " +
                        "Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return value;
    }

    /**
     * Same assembly as calculateTestRunStatus, but over runs supplied by the caller, with link
     * bundles computed by calculateForScopesAndRuns against those runs and no timestamp on the
     * result. updateStatusesByRecords uses only the statuses of the result and persists them under
     * its own timestamp.
     */
    private TestStatusCustomFieldValue calculateTestRunStatusFromRecords(Issue testIssue, List<TestRunAdapter> records) {
        Assertions.notNull("testIssue", testIssue);

        // Archived runs are dropped before either kind of bundle is calculated, so both see the
        // same runs.
        final List<TestRunAdapter> filteredRecords = Lists.newArrayList(filterNotArchived(records));

        LOGGER.debug("     ~^~^~^~^ #### Calculating TestRunStatus custom field for issue {}...", testIssue.getKey());
        long start = System.nanoTime();

        final List<StatusResultBundle> recordBundles = calculateStatusBundles(filteredRecords);
        final List<StatusResultBundle> linkBundles = calculateBundlesForRecords(testIssue, filteredRecords);

        final TestStatusCustomFieldValue value;
        final List<StatusResultBundle> bundles = Stream.concat(linkBundles.stream(), recordBundles.stream()).collect(Collectors.toList());
        if (!bundles.isEmpty()) {
            value = new TestStatusCustomFieldValue(testIssue.getId(), bundles.toArray(new StatusResultBundle[0]));
        } else {
            value = TestStatusCustomFieldValue.empty(testIssue.getId());
        }
        LOGGER.debug("     ~^~^~^~^ #### TestRunStatus custom field calculated. " +
                "Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

        return value;
    }


    /**
     * Derives the version scopes from the runs themselves: every fix version of every run's Test
     * Execution goes into a set, so a version shared by several executions counts once. For
     * example, executions fixed for 1.0 and for {1.0, 2.0} give the versions {1.0, 2.0}. A null or
     * empty list returns an empty list without touching the cache or the calculator.
     */
    private List<StatusResultBundle> calculateStatusBundles(List<TestRunAdapter> records) {
        if (CollectionUtils.isEmpty(records)) {
            return Collections.emptyList();
        }

        final Collection<Version> versions = records.stream()
                .flatMap(tr -> fixVersionCache.getFixVersions( tr.getTestExecution() ).stream())
                .collect(Collectors.toSet());
        final Collection<RequirementScope> scopes = scopeFactory.createScopes(versions, true);
        return statusCalculator.calculateAtTime(records, scopes, null);
    }

    /**
     * Like calculateStatusBundles, but the caller's versions replace the ones derived from the
     * runs' executions.
     */
    private List<StatusResultBundle> calculateBundlesForVersions(List<TestRunAdapter> records, Collection<Version> versions) {
        if (CollectionUtils.isEmpty(records)) {
            return Collections.emptyList();
        }

        final Collection<RequirementScope> scopes = scopeFactory.createScopes(versions, true);
        return statusCalculator.calculateAtTime(records, scopes, null);
    }

    /**
     * Test Plan bundles for a Test, computed by the calculator from the Test Plans that currently
     * link to it.
     */
    private List<StatusResultBundle> calculateLinkedBundles(Issue issue) {
        final List<TestPlanScope> scopes = findTestPlanScopes(issue);
        return statusCalculator.calculateForScopes(issue, scopes);
    }

    /**
     * Same Test Plan lookup as calculateLinkedBundles, but the calculator is also handed the runs
     * to use.
     */
    private List<StatusResultBundle> calculateBundlesForRecords(Issue issue, List<TestRunAdapter> records) {
        final List<TestPlanScope> scopes = findTestPlanScopes(issue);
        return statusCalculator.calculateForScopesAndRuns(scopes, records);
    }

    /**
     * Finds the non-archived issues on the source side of TESTPLAN_TEST links to the Test and
     * turns each into one scope.
     */
    private List<TestPlanScope> findTestPlanScopes(Issue issue) {
        final List<Issue> testPlans = issueLinkManager.getSourceIssues(
                issue, RavenIssueLinkType.TESTPLAN_TEST, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
        return testPlans.stream()
                .map(TestPlanScope::fromTestPlan)
                .collect(Collectors.toList());
    }

    /**
     * Builds Test Plan scopes from issues the caller already holds rather than from the Test's
     * links, dropping archived ones first; the issues are treated as Test Plans without any type
     * check here.
     */
    private List<StatusResultBundle> calculateBundlesFromIssues(Issue testIssue, Collection<Issue> relatedIssues) {
        final List<TestPlanScope> scopes = relatedIssues.stream()
                .filter(archivableFilter::isNotArchived)
                .map(TestPlanScope::fromTestPlan)
                .collect(Collectors.toList());
        return statusCalculator.calculateForScopes(testIssue, scopes);
    }

    /**
     * Recalculates and persists the statuses of the given tests for the specified versions.
     */
    @Override
    public void updateStatusesForVersions(Collection<Issue> testIssues, Collection<Version> versions, Collection<Issue> cachedRelatedIssues, long timestamp) {
        Assertions.notNull("testIssues", testIssues);
        Assertions.notNull("versions", versions);

        LOGGER.debug("     ~^~^~^~^ #### Updating TestRunStatus custom field for {} affected Test issues...", testIssues.size());
        long start = System.nanoTime();

        // The field is only checked for existence; when it is not configured, nothing is
        // calculated or stored for any Test.
        final CustomField customField = getStatusCustomField();
        if (customField == null) return;

        for (Issue testIssue : testIssues) {
            // All non-archived runs of the Test are loaded; the given versions only shape the
            // scopes built in calculateBundlesForVersions.
            final List<TestRunAdapter> records = testRunManager.getAllTestRunAdaptersForTest(testIssue, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);

            // cachedRelatedIssues is passed unchanged to every Test, so each Test gets bundles for
            // the same related issues.
            updateIssueStatuses(testIssue, records, versions, cachedRelatedIssues, timestamp);
        }

        LOGGER.debug("     ~^~^~^~^ #### TestRunStatus custom field updated. " +
                "Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    /**
     * Calculates the statuses for a specific issue based on the requested updates and persists them.
     */
    private void updateIssueStatuses(Issue testIssue, List<TestRunAdapter> records, Collection<Version> versions, Collection<Issue> relatedIssues, long timestamp) {
        // Version bundles come before link bundles here; persistStatuses merges them per group, so
        // groups this calculation does not produce keep their stored bundles.
        final List<StatusResultBundle> bundles = calculateBundlesForVersions(records, versions);
        final List<StatusResultBundle> linkBundles = calculateBundlesFromIssues(testIssue, relatedIssues);
        final List<StatusResultBundle> updatedBundles = Stream.concat(bundles.stream(), linkBundles.stream()).collect(Collectors.toList());

        persistStatuses(testIssue, updatedBundles, timestamp);
    }

    @Override
    public void updateStatusesForIssues(Collection<Issue> testIssues, Set<Issue> relatedIssues, long timestamp) {
        LOGGER.debug("     ~^~^~^~^ #### Updating TestRunStatus custom field for {} affected Test issues...", testIssues.size());
        long start = System.nanoTime();

        // Archived Tests are skipped entirely: their stored value is neither changed nor
        // reindexed.
        testIssues.stream()
                .filter(archivableFilter::isNotArchived)
                .forEach(testIssue -> updateRelatedStatuses(testIssue, relatedIssues, timestamp));

        LOGGER.debug("     ~^~^~^~^ #### TestRunStatus custom field updated. " +
                "Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    /**
     * Calculates Test statuses by Test Plan and then persist the new statuses.
     */
    private void updateRelatedStatuses(Issue testIssue, Collection<Issue> relatedIssues, long timestamp) {
        // The related issues are copied and filtered for archived ones before
        // calculateBundlesFromIssues, which also checks each issue.
        final List<StatusResultBundle> bundles = calculateBundlesFromIssues(testIssue, archivableFilter.filterNotArchivedIssues(Lists.newArrayList(relatedIssues)));
        persistStatuses(testIssue, bundles, timestamp);
    }

    /**
     * Merges the calculated status bundles with the persisted ones, if any, and persists the result.
     * @param testIssue The Test which bundles are being persisted.
     * @param bundles The set of status bundles that were calculated.
     * @param timestamp The timestamp for the calculation.
     */
    private void persistStatuses(Issue testIssue, List<StatusResultBundle> bundles, long timestamp) {
        // The lock is named after the Test id, so updates of different Tests use different locks;
        // try-with-resources closes the guard however the block ends.
        try (ClusterLockGuard guard = acquireLock(testIssue)) {
            guard.lock();

            // Reading the stored value while the lock is held means the merge starts from what is
            // saved at that moment, not from a copy read earlier.
            final Optional<TestStatusCustomFieldValue> oldValue = customFieldValueService.getStatusValue(testIssue);
            if (oldValue.isPresent()) {
                // Merging keeps stored bundles for groups this calculation did not cover; with no
                // stored value the calculated bundles are saved as they are. Both branches stamp
                // the value with the given timestamp.
                final List<StatusResultBundle> newStatuses = mergeBundles(testIssue, Arrays.asList(oldValue.get().getStatuses()), bundles);
                persistValue(testIssue, new TestStatusCustomFieldValue(testIssue.getId(), newStatuses.toArray(new StatusResultBundle[0]), timestamp));
            } else {
                persistValue(testIssue, new TestStatusCustomFieldValue(testIssue.getId(), bundles.toArray(new StatusResultBundle[0]), timestamp));
            }
        } catch (Exception ex) {
            LOGGER.error("Error update or create custom field value: ", ex);
            LOGGER.warn("Deleting Test Run Status of the Test {}. It will be recalculated when accessing the Test.", testIssue.getKey());
            customFieldValueService.deleteStatusValue(testIssue);
        }
        // Reindexing runs after both the success and the failure path, so the index is refreshed
        // after the new value is saved or the old one deleted.
        reindexIssue(testIssue);
    }

    @Override
    public void updateStatusesByRecords(Collection<Issue> testIssues, Collection<TestRunAdapter> records, Long timestamp) {
        Assertions.notNull("testIssues", testIssues);
        // Archived runs are removed once, before they are grouped by Test.
        final List<TestRunAdapter> filteredRecords = filterNotArchived(Lists.newArrayList(records));

        final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
        if (customField == null) {
            LOGGER.warn("Couldn't find custom field {}", CustomFieldKey.TEST_RUN_STATUS.name());
            return;
        }

        // Runs are grouped by their own Test, and runs of Tests not in testIssues are never used.
        // For example, testIssues {T1, T2} with runs r1, r2 of T1 and r3 of T3 give T1 to [r1, r2]
        // and T2 to an empty list. A Test listed twice in testIssues makes toMap throw
        // IllegalStateException.
        final Map<Issue, List<TestRunAdapter>> recordsByIssue = filteredRecords.stream().collect(Collectors.groupingBy(TestRunAdapter::getTestIssue));
        final Map<Issue, List<TestRunAdapter>> recordsPerTest = testIssues.stream().collect(Collectors.toMap(issue -> issue, i -> recordsByIssue.getOrDefault(i, Collections.emptyList())));

        // A null timestamp means now, taken once, so every Test in this call gets the same time.
        if (timestamp == null) {
            timestamp = System.currentTimeMillis();
        }

        // Each Test is handled on its own: a failure deletes only that Test's stored value, and
        // the loop goes on.
        for (Map.Entry<Issue, List<TestRunAdapter>> entry : recordsPerTest.entrySet()) {
            try {
                final Issue testIssue = entry.getKey();
                final TestStatusCustomFieldValue value = calculateTestRunStatusFromRecords(testIssue, entry.getValue());

                // Only the bundles of the calculated value are reused; they are merged into the
                // stored value under this call's timestamp.
                persistStatuses(testIssue, Lists.newArrayList(value.getStatuses()), timestamp);
            } catch (Exception ex) {
                LOGGER.error("Error update or create custom field value: ", ex);
                LOGGER.warn("Deleting Test Run Status of the Test {}. It will be recalculated when accessing the Test.", entry.getKey().getKey());
                customFieldValueService.deleteStatusValue(entry.getKey());
            }
        }
    }

    @Override
    public void refreshStatuses(Collection<Issue> testIssues) {
        // One current time is used for all the given Tests.
        final long timestamp = System.currentTimeMillis();
        refreshStatusesAt(testIssues, timestamp);
    }

    @Override
    public void refreshStatusesAt(Collection<Issue> testIssues, long timestamp) {
        Assertions.notNull("testIssues", testIssues);

        // Null entries are skipped. Every value is calculated before any is saved, so an exception
        // during calculation ends the call before anything is persisted, while one thrown while
        // saving affects only that Test. A Test listed twice makes toMap throw
        // IllegalStateException.
        testIssues.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(issue -> issue, issue -> calculateTestRunStatus(issue, timestamp)))
                .forEach((testIssue, value) -> {
                    try {
                        // The fresh value replaces the stored one outright, without the per-group
                        // merging the update methods do.
                        persistValue(testIssue, value);
                        reindexIssue(testIssue);
                    } catch (Exception ex) {
                        LOGGER.error("Error update or create custom field value: ", ex);
                        LOGGER.warn("Deleting Test Run Status of the Test {}. It will be recalculated when accessing the Test.", testIssue.getKey());
                        customFieldValueService.deleteStatusValue(testIssue);
                    }
                });
    }

    @Nullable
    private CustomField getStatusCustomField() {
        final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
        if (customField == null) {
            LOGGER.warn("Couldn't find custom field {}", CustomFieldKey.TEST_RUN_STATUS.name());
            return null;
        }
        return customField;
    }

    @Override
    public void recalculateStatus(Issue issue, long timestamp) {
        Assertions.notNull("issue", issue);
        final CustomField customField = getStatusCustomField();
        if (customField == null) return;

        // Recalculates from scratch and overwrites the stored value without merging it.
        persistValue(issue, calculateTestRunStatus(issue, timestamp));
        reindexIssue(issue);
    }

    @Override
    public Optional<TestStatusCustomFieldValue> findStatusValue(Issue testIssue) {
        // A null issue, a missing field or a field with no value on the issue all yield an empty
        // Optional, the last because Optional.map turns a null result into empty.
        if (testIssue == null) {
            return Optional.empty();
        }

        return CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_RUN_STATUS)
                .map(testIssue::getCustomFieldValue)
                .map(TestStatusCustomFieldValue.class::cast);
    }

    @Override
    public boolean migrateGroup(Issue testIssue, String oldGroup, String newGroup) {
        // Equal names, including both null, leave nothing to move.
        if (StringUtils.equals(oldGroup, newGroup)) {
            LOGGER.debug("Old and new Test Plan keys are the same. We will not change the Status bundles of test {} ", testIssue.getKey());
            return false;
        }
        final Optional<TestStatusCustomFieldValue> value = findStatusValue(testIssue);
        if (!value.isPresent()) {
            LOGGER.error("Unable to get the the Test Run status bundle for Test Issue {}", testIssue.getKey());
            return false;
        }

        LOGGER.debug("Migrating all Test Run status bundles of Test issue {} for group '{}' to group {}", testIssue.getKey(), oldGroup, newGroup);
        boolean isHasChanged = false;
        final StatusResultBundle[] bundles = value.get().getStatuses();
        // Bundles are renamed in place on the array taken from the stored value. For example,
        // groups [P1, P2, P1] moved from P1 to P3 become [P3, P2, P3] and the method returns true;
        // if no bundle is in P1, nothing is saved or reindexed.
        for (StatusResultBundle bundle : bundles) {
            if (StringUtils.equals(bundle.getGroup(), oldGroup)) {
                bundle.setGroup(newGroup);
                isHasChanged = true;
            }
        }
        if (isHasChanged) {
            LOGGER.debug("Changes detected in Test {} status bundles. Saving changes and reindexing issue.", testIssue.getKey());
            // The rewritten value carries no timestamp, unlike the values built by the update
            // methods.
            persistValue(testIssue, new TestStatusCustomFieldValue(testIssue.getId(), bundles));
            reindexIssue(testIssue);
        }

        return isHasChanged;
    }

    @Override
    public Optional<StatusResultBundle> findGroupBundle(Issue testIssue, RequirementScope scope) {
        // Returns the first stored bundle whose group equals the scope's group, or empty when the
        // Test has no stored value or no such bundle; nothing is recalculated here.
        return Arrays.stream(
                findStatusValue(testIssue)
                        .map(TestStatusCustomFieldValue::getStatuses)
                        .orElseGet(() -> new StatusResultBundle[0]))
                .filter(bundle -> StringUtils.equals(bundle.getGroup(), scope.getGroup()))
                .findFirst();
    }

    @Override
    public TestRunStatus resolveStatus(RequirementScope scope, Issue testIssue) {
        final Optional<StatusResultBundle> bundle = findGroupBundle(testIssue, scope);
        // An empty bundle is still passed on, so the resolver decides the status when the Test has
        // no bundle in that group.
        return bundleContextResolver.resolveTestRunStatusWith(bundle, scope.getContext());
    }

    /**
     * Merges the new status bundles with the old ones, keeping the old bundles whose group was not recalculated.
     */
    private List<StatusResultBundle> mergeBundles(Issue testIssue, List<StatusResultBundle> oldBundles, List<StatusResultBundle> newBundles) {
        // Each new bundle is merged by groupMerger with the old bundles in the context of its
        // group, then old bundles of groups absent from the new list are appended. For example,
        // old groups [A, B] and new groups [B, C] give merged B, merged C, then the old A.
        final List<StatusResultBundle> mergedBundles = newBundles.stream()
                .map(newBundle -> groupMerger.mergeGroup(newBundle, oldBundles, new GroupContext(testIssue, newBundle.getGroup())))
                .collect(Collectors.toList());
        final List<StatusResultBundle> bundlesNotWithinContext = excludeMissingGroups(oldBundles, newBundles);
        return Stream.concat(mergedBundles.stream(), bundlesNotWithinContext.stream()).collect(Collectors.toList());
    }

    private List<StatusResultBundle> excludeMissingGroups(List<StatusResultBundle> oldBundles, List<StatusResultBundle> newBundles) {
        // Groups are compared with StringUtils.equals, so a null group matches only a null group.
        final List<String> newGroups = newBundles.stream()
                .map(StatusResultBundle::getGroup)
                .collect(Collectors.toList());

        return oldBundles.stream()
                .filter(bundle -> newGroups.stream().noneMatch(group -> StringUtils.equals(group, bundle.getGroup())))
                .collect(Collectors.toList());
    }

    private void persistValue(Issue issue, TestStatusCustomFieldValue value) {
        // Issues that are not Tests are skipped without saving.
        if (!issueTypeService.isTest(issue)) {
            return;
        }
        final boolean isFieldUpdated = customFieldValueService.saveStatusValue(issue, value).isPresent();
        // When the save reports nothing stored, a new value is calculated from scratch at the
        // current time and saved through this same method.
        if (!isFieldUpdated) {
            LOGGER.debug("The testrunstatus for '{}' must be recalculated due to inconsistent calculation orders", issue.getKey());
            persistValue(issue, calculateTestRunStatus(issue, System.currentTimeMillis()));
        }
    }

    private void reindexIssue(Issue testIssue) {
        issueIndexService.reindexIssue(testIssue, false, false);
    }

    private ClusterLockGuard acquireLock(Issue testIssue) {
        // The lock name joins the runtime class name, the Test id and a fixed suffix; for example,
        // id 10042 gives the class name followed by _10042.atomicityLock, so each Test has its own
        // lock.
        final ClusterLock statusBuilderLock = clusterLockService.getLockForName(
                getClass().getName() + '_' + testIssue.getId() + ".atomicityLock"
        );
        return new ClusterLockGuard(statusBuilderLock);
    }

    private List<TestRunAdapter> filterNotArchived(List<TestRunAdapter> testRuns) {
        return archivableFilter.filterNotArchivedRecords(testRuns);
    }
}
