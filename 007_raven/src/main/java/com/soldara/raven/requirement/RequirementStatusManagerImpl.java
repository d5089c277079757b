/*
 * Computes, per scope, four aggregate statuses for requirement issues (latest, latest final,
 * explicit non-final, explicit final) from the status custom field of their linked tests, folds in
 * sub-requirements recursively, and persists the results in ReqStatusStorage keyed by requirement
 * id. updateStatuses and updateStatusesWithJob walk a precalculated list; each entry goes through
 * calculateRequirement. That method gathers test results into StatusTally counters per
 * RequirementScope, merges counts from sub-requirements, pads missing counts with NOTRUN and
 * reduces each tally with calculateStatus. A map of tallies and a set of visited ids are threaded
 * through the recursive calls of one calculation. getStorageValue overlays coverage-based statuses
 * on stored values, and updateStatusesForScope rewrites stored test plan scopes.
 */
package com.soldara.raven.requirement;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.google.common.collect.Sets;
import com.soldara.raven.beans.RequirementPreCalc;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.bean.StatusResult;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.maintenance.IssueDAO;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.requirement.cache.IssueObjCache;
import com.soldara.raven.requirement.cache.TestRunCache;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestPlanScope;
import com.soldara.raven.requirement.scope.VersionScope;
import com.soldara.raven.requirement.storage.ReqStatusJobStatus;
import com.soldara.raven.requirement.storage.ReqStatusStorage;
import com.soldara.raven.requirement.storage.ReqStorageValue;
import com.soldara.raven.requirement.storage.Scope;
import com.soldara.raven.requirement.storage.ScopeFactory;
import com.soldara.raven.requirement.storage.ScopedRequirementStatus;
import com.soldara.raven.requirement.storage.ScopedStatusUpdater;
import com.soldara.raven.requirement.storage.StoredVersionScope;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestCoverageService;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.MutualTestPlansUtil;
import com.soldara.raven.util.RavenCollectionUtils;
import com.soldara.raven.util.XrayLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.requirement.RequirementStatus.NOK;
import static com.soldara.raven.requirement.RequirementStatus.NOTRUN;
import static com.soldara.raven.requirement.RequirementStatus.OK;
import static com.soldara.raven.requirement.RequirementStatus.UNCOVERED;
import static com.soldara.raven.requirement.RequirementStatus.UNKNOWN;
import static java.util.Collections.emptySet;
import static java.util.Collections.singletonList;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

/**
 * Every field is a constructor-injected final dependency, so no state carries over between calls;
 * tally maps and visited-id sets exist only for the duration of one calculation.
 */
public class RequirementStatusManagerImpl implements RequirementStatusManager {
    private static final Logger logger = LoggerFactory.getLogger(RequirementStatusManagerImpl.class);

    private final ReqStatusStorage statusStorage;
    private final ScopesService scopesService;
    private final RequirementService requirementService;
    private final VersionManager versionManager;
    private final IssueManager issueManager;
    private final StatusBundleContextResolver bundleContextResolver;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestCoverageService testCoverageService;
    private final RavenConfiguration configuration;
    private final RequirementStatusService statusService;
    private final RavenConfigurationService configurationService;
    private final TestRunCache testRunCache;
    private final IssueObjCache issueObjCache;
    private final IssueDAO issueDao;
    private final ActiveObjects activeObjects;

    public RequirementStatusManagerImpl(ReqStatusStorage statusStorage, ScopesService scopesService, RequirementService requirementService, VersionManager versionManager, IssueManager issueManager, StatusBundleContextResolver bundleContextResolver, RavenIssueLinkManager issueLinkManager, TestCoverageService testCoverageService, RavenConfiguration configuration, RequirementStatusService statusService, RavenConfigurationService configurationService, TestRunCache testRunCache, IssueObjCache issueObjCache, IssueDAO issueDao, ActiveObjects activeObjects) {
        this.statusStorage = statusStorage;
        this.scopesService = scopesService;
        this.requirementService = requirementService;
        this.versionManager = versionManager;
        this.issueManager = issueManager;
        this.bundleContextResolver = bundleContextResolver;
        this.issueLinkManager = issueLinkManager;
        this.testCoverageService = testCoverageService;
        this.configuration = configuration;
        this.statusService = statusService;
        this.configurationService = configurationService;
        this.testRunCache = testRunCache;
        this.issueObjCache = issueObjCache;
        this.issueDao = issueDao;
        this.activeObjects = activeObjects;
    }

    /**
     * Drops the stored statuses of the requirement; nothing is recalculated here.
     */
    @Override
    public void deleteStatus(Long requirementId) {
        statusStorage.remove(requirementId);
    }

    /**
     * A blank versionName (null or "") matches only an issue with no fix versions at all;
     * otherwise an issue matches when any fix version has exactly that name. For example, ""
     * matches a test set with no fix versions, and "v1" matches one whose fix versions are v1 and
     * v2.
     */
    private boolean hasFixVersion(Issue issue, String versionName) {
        final Collection<Version> fixVersions = issue.getFixVersions();
        if (StringUtils.isEmpty(versionName)) {
            return fixVersions.isEmpty();
        }
        return fixVersions.stream().anyMatch(version -> StringUtils.equals(version.getName(), versionName));
    }

    /**
     * Returns the stored value unchanged unless test set coverage is enabled; in that case it
     * recomputes per version which statuses are UNCOVERED or NOTRUN and overlays them on the
     * stored set without writing anything back.
     */
    @Override
    public ReqStorageValue getStorageValue(Issue issue) {
        final ReqStorageValue mainStorage = statusStorage.get(issue.getId());
        final Set<ScopedOverallRequirementStatus> previouslyStoredStatuses = mainStorage.getStatuses();

        if (configuration.isTestSetCoverageEnabled()) {
            // Tests are read once here and reused for every version checked below, so the
            // per-version check only costs issue-link lookups.
            final List<Issue> allRequirementTestRuns = requirementService.getAllNotArchivedRequirementTests(issue);
            final List<String> issueVersions = versionManager.getVersions(issue.getProjectId()).stream()
                    .map(Version::getName)
                    .collect(Collectors.toList());
            // The candidates are the project's version names plus "", which stands for test sets
            // without a fix version. With versions v1 and v2 and one test linked from a test set
            // fixed in v1, the uncovered set is {v2, ""}.
            final Set<String> unCoveredVersionNames = Stream.concat(issueVersions.stream(), Stream.of(""))
                    .filter(version ->
                            // No requirement test is in a test set whose fix version is the given 'version' (which can be blank)
                            allRequirementTestRuns.stream().noneMatch(testRun ->
                                    issueLinkManager.getInwardIssueLinks(testRun, RavenIssueLinkType.TESTSET_TEST).stream()
                                            .anyMatch(testSet -> hasFixVersion(testSet, version))))
                    .collect(Collectors.toSet());

            // Covered versions are the project versions not found uncovered; those with no stored
            // status of the same group name get a fresh NOTRUN entry. Because "" is not a project
            // version name, it never lands here.
            final List<String> coveredNotPersistedVersions = ((Collection<String>) CollectionUtils
                    .subtract(issueVersions, unCoveredVersionNames))
                    .stream()
                    .filter(scope -> previouslyStoredStatuses.stream()
                            .map(ScopedOverallRequirementStatus::getScope)
                            .map(Scope::getGroupName)
                            .noneMatch(p -> p.equals(scope)))
                    .collect(Collectors.toList());
            // Each covered-but-unstored version gets a NOTRUN status scoped to that version group
            // with the any environment.
            final List<ScopedOverallRequirementStatus> notRunStatuses = coveredNotPersistedVersions.stream()
                    .map(otherVersion -> StoredVersionScope.builder()
                            .environment(TestEnvironment.any())
                            .group(otherVersion)
                            .build()
                    ).map(ScopedOverallRequirementStatus::buildNotRunScopedOverallRequirementStatus)
                    .collect(Collectors.toList());
            // Uncovered groups, "" included, each get an UNCOVERED status with the any
            // environment.
            final Set<ScopedOverallRequirementStatus> uncoveredScopedOverallRequirementStatuses = unCoveredVersionNames
                    .stream()
                    .map(otherVersion -> StoredVersionScope.builder()
                            .environment(TestEnvironment.any())
                            .group(otherVersion)
                            .build()
                    ).map(ScopedOverallRequirementStatus::buildUncoveredScopedOverallRequirementStatus)
                    .collect(Collectors.toSet());

            // Stored statuses are passed through removeWithCriteria against the UNCOVERED entries,
            // matched on group name. The UNCOVERED and NOTRUN entries are then added, and
            // collecting into a set merges equal entries.
            final Set<ScopedOverallRequirementStatus> finalUpdatedStatuses = Stream.concat(
                    Stream.concat(
                            RavenCollectionUtils.removeWithCriteria(previouslyStoredStatuses, uncoveredScopedOverallRequirementStatuses,
                                    (stored, uncovered) -> stored.getScope().getGroupName().equals(uncovered.getScope().getGroupName())).stream(),
                            uncoveredScopedOverallRequirementStatuses.stream()),
                    notRunStatuses.stream()
            ).collect(Collectors.toSet());

            // The stored timestamp is kept, so the overlay does not look like a newer calculation.
            return ReqStorageValue.build(finalUpdatedStatuses, mainStorage.getTimestamp());
        }
        return mainStorage;
    }

    /**
     * Because the input is a Set, each distinct status counts exactly once. For example, {OK, NOK}
     * becomes {OK:1, NOK:1}, and calculateStatus then yields NOK whatever the number of tests
     * behind each status.
     */
    private Map<RequirementStatus, Long> countStatuses(Set<RequirementStatus> requirementStatusSet) {
        return requirementStatusSet.stream()
                .collect(Collectors.groupingBy(status -> status, counting()));
    }

    /**
     * A status absent from the map counts as 0, so callers need not prefill every enum value.
     */
    private long countOf(Map<RequirementStatus, Long> countsByStatus, RequirementStatus status) {
        return Optional.ofNullable(countsByStatus.get(status))
                .orElse(0L);
    }

    /**
     * Converts the AtomicLong counters of one tally category to plain longs and applies the same
     * precedence as calculateStatus.
     */
    private RequirementStatus computeStatus(Map<RequirementStatus, AtomicLong> statusCounts) {
        return calculateStatus(toLongCounts(statusCounts));
    }

    private Map<RequirementStatus, Long> toLongCounts(Map<RequirementStatus, AtomicLong> statusCounts) {
        return statusCounts.entrySet().stream()
                .collect(toMap(Map.Entry::getKey, entry -> entry.getValue().longValue()));
    }

    // reduces the counts to a single aggregated status
    private StatusCount summarize(Map<RequirementStatus, AtomicLong> statusCounts) {
        // Uses the same precedence as calculateStatus: UNCOVERED, then OK, NOK, UNKNOWN, NOTRUN.
        // In every non-UNCOVERED branch the chosen status has a positive count, so statusPresence
        // returns 1, and one merged tally adds exactly one count. For example, latest {OK:2,
        // NOTRUN:1} becomes (NOTRUN, 1).
        final Map<RequirementStatus, Long> longCounts = toLongCounts(statusCounts);
        if (isUncovered(longCounts)) {
            return new StatusCount(UNCOVERED, 1L);
        } else if (isAllOk(longCounts)) {
            return new StatusCount(OK, statusPresence(longCounts, OK));
        } else if (hasNok(longCounts)) {
            return new StatusCount(NOK, statusPresence(longCounts, NOK));
        } else if (hasUnknown(longCounts)) {
            return new StatusCount(UNKNOWN, statusPresence(longCounts, UNKNOWN));
        } else {
            return new StatusCount(NOTRUN, statusPresence(longCounts, NOTRUN));
        }
    }

    /**
     * An absent key defaults to 1, so an absent status yields 1; a present key yields 1 only when
     * its count is positive.
     */
    private long statusPresence(Map<RequirementStatus, Long> countsByStatus, RequirementStatus s) {
        return countsByStatus.getOrDefault(s, 1L) > 0 ? 1L : 0L;
    }

    /**
     * All OK means there is no NOK, NOTRUN or UNKNOWN count.
     *
     * @param countsByStatus statuses to calculate the aggregated value
     * @return true if there is no NOK, NOTRUN or UNKNOWN
     */
    private boolean isAllOk(Map<RequirementStatus, Long> countsByStatus) {
        return isNotNok(countsByStatus) && isNotNotRun(countsByStatus) && isNotUnknown(countsByStatus);
    }

    private boolean isNotNok(Map<RequirementStatus, Long> countsByStatus) {
        return !hasNok(countsByStatus);
    }

    private boolean hasNok(Map<RequirementStatus, Long> countsByStatus) {
        return countOf(countsByStatus, NOK) > 0;
    }

    private boolean isNotNotRun(Map<RequirementStatus, Long> countsByStatus) {
        return !hasNotRun(countsByStatus);
    }

    private boolean hasNotRun(Map<RequirementStatus, Long> countsByStatus) {
        return countOf(countsByStatus, NOTRUN) > 0;
    }

    private boolean isNotUnknown(Map<RequirementStatus, Long> countsByStatus) {
        return !hasUnknown(countsByStatus);
    }

    private boolean hasUnknown(Map<RequirementStatus, Long> countsByStatus) {
        return countOf(countsByStatus, UNKNOWN) > 0;
    }

    /**
     * True for an empty map or when OK, NOK, UNKNOWN and NOTRUN all count zero, e.g. a map holding
     * only UNCOVERED counts.
     */
    private boolean isUncovered(Map<RequirementStatus, Long> countsByStatus) {
        return countsByStatus.isEmpty() || hasNoStatuses(countsByStatus);
    }

    /**
     * Precedence after the coverage checks: OK only when NOK, NOTRUN and UNKNOWN are all zero,
     * then any NOK wins, then UNKNOWN, else NOTRUN. For example, {OK:3, NOTRUN:1} gives NOTRUN,
     * {OK:1, NOK:1, UNKNOWN:2} gives NOK, {UNCOVERED:2} gives UNCOVERED and {OK:2, UNCOVERED:1}
     * gives OK.
     */
    @Override
    public RequirementStatus calculateStatus(Map<RequirementStatus, Long> statusesCount) {
        if (statusesCount.isEmpty()) {
            return UNCOVERED;
        } else if (hasNoStatuses(statusesCount)) {
            return UNCOVERED;
        } else if (countOf(statusesCount, NOK) == 0
                && countOf(statusesCount, NOTRUN) == 0
                && countOf(statusesCount, UNKNOWN) == 0) {
            return OK;
        } else if (countOf(statusesCount, NOK) > 0) {
            return NOK;
        } else if (countOf(statusesCount, UNKNOWN) > 0) {
            return UNKNOWN;
        } else {
            return NOTRUN;
        }
    }

    /**
     * Looks only at the four run statuses, so counts under any other key, such as UNCOVERED, do
     * not stop a result of UNCOVERED.
     */
    private boolean hasNoStatuses(Map<RequirementStatus, Long> statusesCount) {
        return countOf(statusesCount, OK) == 0
                && countOf(statusesCount, NOK) == 0
                && countOf(statusesCount, UNKNOWN) == 0
                && countOf(statusesCount, NOTRUN) == 0;
    }

    /**
     * With no input it returns a single UNCOVERED status for the blank version group and
     * environment "-1"; a null project id is replaced by 0. Otherwise each per-test status is
     * resolved into four requirement statuses and combined per scope. Repeats are merged first by
     * (test, scope) and then by scope.
     */
    public Set<ScopedOverallRequirementStatus> buildOverallStatuses(Issue issue, Set<ScopedRequirementStatus> statuses) {
        if (statuses.isEmpty()) {
            final Scope versionScope = ScopeFactory.create(versionManager, issueObjCache, Optional.ofNullable(issue.getProjectId()).orElse(0L), StringUtils.EMPTY, "-1");
            return Collections.singleton(ScopedOverallRequirementStatus.builder().scope(versionScope)
                    .allStatuses(UNCOVERED)
                    .build()
            );
        }

        return statuses.stream()
                .map(scopedReqStaus -> {
                    // The environment of the scope selects which results of the status bundle the
                    // resolver considers.
                    final Scope scope = scopedReqStaus.getScope();
                    final TestEnvironment te = TestEnvironment.of(scope.getEnvironment());

                    // The bundle context resolver picks the maximal latest and latest-final run
                    // status, and the maximal explicit non-final and final status, for that
                    // environment.
                    return ScopedTestStatus.builder()
                            .reqIssueId(scopedReqStaus.getReqIssueId())
                            .testIssueId(scopedReqStaus.getTestIssueId())
                            .scope(scopedReqStaus.getScope())
                            .latest(bundleContextResolver.maxLatestTestRunStatus(scopedReqStaus.getStatus(), te).getRequirementStatus())
                            .latestFinal(bundleContextResolver.maxTestRunStatus(scopedReqStaus.getStatus(), te).getRequirementStatus())
                            .explicit(bundleContextResolver.maxExplicitNonFinalRequirementStatus(scopedReqStaus.getStatus(), te))
                            .explicitFinal(bundleContextResolver.maxExplicitFinalRequirementStatus(scopedReqStaus.getStatus(), te))
                            .build();
                })
                // group by test and scope (the same entries will be merged)
                .collect(groupingBy(e -> Pair.of(e.getTestIssueId(), e.getScope())))
                .entrySet().stream()
                .map(e -> {
                    // Only the scope is kept as key, so several tests sharing a scope end up in
                    // one group in the next step.
                    final Scope scope = e.getKey().getRight();
                    return Pair.of(scope, new HashSet<>(e.getValue()));
                })
                // group by scope
                .collect(groupingBy(Pair::getLeft))
                .entrySet().stream().map(v -> {
                    // Statuses are gathered into sets, so a scope with two OK tests and one NOK
                    // test yields {OK, NOK} and then NOK. Only which statuses occur matters, not
                    // how often.
                    final Set<RequirementStatus> last_statuses = v.getValue().stream()
                            .flatMap(p -> p.getRight().stream().map(ScopedTestStatus::getLatest))
                            .collect(Collectors.toSet());
                    final Set<RequirementStatus> final_statuses = v.getValue().stream()
                            .flatMap(p -> p.getRight().stream().map(ScopedTestStatus::getLatestFinal))
                            .collect(Collectors.toSet());
                    final Set<RequirementStatus> explicit_statuses = v.getValue().stream()
                            .flatMap(p -> p.getRight().stream().map(ScopedTestStatus::getExplicit))
                            .collect(Collectors.toSet());
                    final Set<RequirementStatus> explicit_final_statuses = v.getValue().stream()
                            .flatMap(p -> p.getRight().stream().map(ScopedTestStatus::getExplicitFinal))
                            .collect(Collectors.toSet());

                    // Each category is reduced independently, so a scope can be OK for latest and
                    // NOTRUN for latestFinal.
                    return ScopedOverallRequirementStatus.builder().scope(v.getKey())
                            .latestFinal(calculateStatus(countStatuses(final_statuses)))
                            .latest(calculateStatus(countStatuses(last_statuses)))
                            .explicitNonFinal(calculateStatus(countStatuses(explicit_statuses)))
                            .explicitFinal(calculateStatus(countStatuses(explicit_final_statuses)))
                            .build();
                })
                .collect(Collectors.toSet());
    }

    /**
     * A scope is dropped when all four categories reduce to NOTRUN. For simple scopes without test
     * set coverage that alone decides. For version or test plan scopes, or whenever coverage is
     * enabled, an all-NOTRUN scope is kept if its environment is the any environment.
     */
    private boolean shouldSkipScope(RequirementScope scope, StatusTally tally) {
        final boolean allNotRun = computeStatus(tally.explicitNonFinal) == NOTRUN &&
                computeStatus(tally.explicitFinal) == NOTRUN &&
                computeStatus(tally.latest) == NOTRUN &&
                computeStatus(tally.latestFinal) == NOTRUN;
        if (isSimpleScope(scope) && !configuration.isTestSetCoverageEnabled()) {
            return allNotRun;
        } else {
            return allNotRun && !scope.getEnvironment().isAny();
        }
    }

    /**
     * Simple means neither a test plan nor a version scope.
     */
    private boolean isSimpleScope(RequirementScope scope) {
        return !scope.isTestPlan() && !scope.isVersion();
    }

    /**
     * Starts with an empty scope collection, which makes collectBundleScopes derive default scopes
     * from each bundle rather than filter a given list.
     */
    private Set<ScopedOverallRequirementStatus> calculateStatuses(RequirementPreCalc r, List<RequirementPreCalc> list) {
        return calculateStatusesForScopes(r, list, new HashSet<>());
    }

    /**
     * A null bundle is replaced by one holding a single result for the scope's environment, with
     * every status slot set to the NOTRUN ordinal. A test without results therefore still counts
     * as NOTRUN in that scope. A null project id becomes 0.
     */
    private ScopedRequirementStatus buildRequirementStatus(Issue issue, Issue testIssue,
                                                           RequirementScope scope, @Nullable StatusResultBundle srb) {
        StatusResultBundle statusResultBundle = ofNullable(srb).orElseGet(() -> new StatusResultBundle(scope.getGroup(),
                singletonList(
                        new StatusResult(
                                scope.getEnvironment().getId(), NOTRUN.ordinal(), NOTRUN.ordinal(), null, null, NOTRUN.ordinal(), NOTRUN.ordinal()
                        )
                )
        ));
        return ScopedRequirementStatusFactory
                .create(versionManager, issueObjCache, ofNullable(issue.getProjectId()).orElse(0L), issue.getId(), testIssue.getId(),
                        scope, statusResultBundle);
    }

    /**
     * Adds one to each of the four category counters of scope k, using the matching category of
     * the given status. A scope missing from the map is silently ignored, so callers putIfAbsent a
     * tally first.
     */
    private void applyOverallStatus(Map<RequirementScope, StatusTally> scopeStatusMap,
                                    RequirementScope k, ScopedOverallRequirementStatus status) {
        final StatusTally statusTally = scopeStatusMap.get(k);
        if (statusTally == null) {
            return;
        }

        final RequirementStatus explicitFinal = status.getExplicitFinal();
        final RequirementStatus explicitNonFinal = status.getExplicitNonFinal();
        final RequirementStatus http_statusFinal = status.getLatest();
        final RequirementStatus status_Final = status.getLatestFinal();

        statusTally.incrementLatest(http_statusFinal);
        statusTally.incrementLatestFinal(status_Final);
        statusTally.incrementExplicitNonFinal(explicitNonFinal);
        statusTally.incrementExplicitFinal(explicitFinal);

        scopeStatusMap.put(k, statusTally);
    }

    /**
     * A fresh tally map and visited-id set are created here, so each top-level requirement is
     * calculated independently of the others in the list.
     */
    private Set<ScopedOverallRequirementStatus> calculateStatusesForScopes(RequirementPreCalc r,
                                                                           List<RequirementPreCalc> list,
                                                                           Set<RequirementScope> scopes) {
        return calculateRequirement(r, list, scopes, new HashMap<>(), new HashSet<>());
    }

    /**
     * Returns the reduced statuses of r. Sub-requirement results do not come back through return
     * values: the recursive calls write into the shared prevScopeStatusMap, which is reduced at
     * the end of the outermost call.
     */
    private Set<ScopedOverallRequirementStatus> calculateRequirement(RequirementPreCalc r,
                                                                     List<RequirementPreCalc> unchecked,
                                                                     Collection<RequirementScope> scopes,
                                                                     Map<RequirementScope, StatusTally> prevScopeStatusMap,
                                                                     Set<Long> reqIds) {
        // Each requirement is counted at most once per top-level calculation, which also ends
        // cycles in the parent-child relation. A repeat returns an empty set and adds nothing to
        // the shared map.
        if (reqIds.contains(r.getRequirement())) {
            return Collections.emptySet();
        } else {
            reqIds.add(r.getRequirement());
        }

        final Issue reqIssue = issueManager.getIssueObject(r.getRequirement());
        // Counts from this requirement's own tests, kept separately so they are not yet mixed with
        // sub-requirement counts.
        Map<RequirementScope, StatusTally> newScopeStatusMap = collectTestStatuses(reqIssue, scopes);

        //For all cases:
        // 1) one or more defined scopes
        // 2) no defined scopes, including default scopes
        mergeCounts(prevScopeStatusMap, newScopeStatusMap);

        // Called with this requirement's id before its sub-requirements are processed, and so
        // before their explicit statuses are recomputed through statusService.
        statusService.invalidate(reqIssue.getId());

        // Only issues that isEffectivelyASubRequirement accepts count as children.
        Set<Long> sub_requirement_ids = getSubRequirementIds(reqIssue);

        // calculate the listed sub-requirements first, collecting their counts per scope
        calculateEach(unchecked, scopes, prevScopeStatusMap, reqIds, sub_requirement_ids);

        // for each child and for each scope store the overall status in the prevScopeStatusMap
        final List<ScopedOverallRequirementStatus> storedStatuses = readSubRequirementStatuses(unchecked, sub_requirement_ids, reqIds);

        // Each stored child status adds one count per category to every RequirementScope it maps
        // to. A version group can map to several scopes, one per matching version.
        storedStatuses.stream().map(status -> Pair.of(status, toScopes(status)))
                .forEach(tupleWithScopes -> tupleWithScopes.getRight().stream()
                        .peek(scope -> prevScopeStatusMap.putIfAbsent(scope, new StatusTally()))
                        .forEach(scope -> applyOverallStatus(prevScopeStatusMap, scope, tupleWithScopes.getLeft())));

        // pad the scopes of 'r' with NOTRUN for the children that have no status there
        int childrenCount = sub_requirement_ids.size();
        // The parent's own tests count as one extra child. With 2 sub-requirements and own tests,
        // a non-test-plan scope whose tally totals 1 gets 2 NOTRUN counts added to each category,
        // reaching 3. Scopes holding only NOTRUN are left alone by fillMissingCounts.
        if (childrenCount > 0) {
            if (!newScopeStatusMap.isEmpty()) {
                childrenCount = childrenCount + 1; // so if the parent has statuses, then actually we have +1 children
            }
            fillMissingCounts(prevScopeStatusMap, childrenCount);
        }

        // The shared map also holds scopes contributed only by sub-requirements, so the parent
        // gets a status in each such scope.
        return prevScopeStatusMap.entrySet().stream()
                // skip whenever the scope does not make sense and the status would be not run
                .filter(entry -> !shouldSkipScope(entry.getKey(), entry.getValue()))
                // build the status of the parent by using total count statuses
                .map(entry -> ScopedOverallRequirementStatus.builder()
                        .scope(ScopeFactory.fromRequirementScope(entry.getKey()))
                        .explicitFinal(computeStatus(entry.getValue().explicitFinal))
                        .explicitNonFinal(computeStatus(entry.getValue().explicitNonFinal))
                        .latest(computeStatus(entry.getValue().latest))
                        .latestFinal(computeStatus(entry.getValue().latestFinal))
                        .build()
                )
                .collect(Collectors.toSet());
    }

    /**
     * Builds one tally per scope from the requirement's non-archived tests. Tests are deduplicated
     * and dropped when their issue status is configured as ignored, or, with test set coverage
     * enabled, when no linked test set covers their scopes. Each kept test adds one count per
     * category to every scope it touches.
     */
    private Map<RequirementScope, StatusTally> collectTestStatuses(Issue reqIssue, Collection<RequirementScope> scopes) {
        final Map<RequirementScope, StatusTally> scopeStatusCounters = new HashMap<>();
        // The ignored set is compared against each test issue's status object, so only an exact
        // match excludes a test.
        final Set<?> ignoredStatuses = new HashSet<>(configurationService.getIgnoredStatuses());
        // A requirement without a project yields no version names, so only blank-group bundles or
        // bundles not named after a not-executed test plan pass matchesBundle.
        final Set<String> versionNames = Optional.ofNullable(reqIssue.getProjectObject()).map(this::getVersionNames).orElseGet(Collections::emptySet);

        List<Pair<Issue, TestStatusCustomFieldValue>> tests = requirementService.getNotArchivedRequirementTests(reqIssue).stream()
                .distinct()
                .filter(e -> !ignoredStatuses.contains(e.getStatus()))
                .map(test -> Pair.of(test, getTestStatusValue(test)))
                .filter(pair -> hasMatchingTestSet(pair.getLeft(), pair.getRight()))
                .collect(Collectors.toList());

        final Set<Long> testIds = tests.stream().map(Pair::getLeft).map(Issue::getId).collect(Collectors.toSet());
        // Executed test plans are fetched in one call for all test ids, and a test missing from
        // the result is treated as having none.
        Map<Long, Set<Long>> testIdsToPlanIds = MutualTestPlansUtil.getExecutedTestPlansForTests(issueDao, testIds);
        tests.forEach(test -> {
            final Set<Long> executedTestPlansForTest = testIdsToPlanIds.getOrDefault(test.getLeft().getId(), Collections.emptySet());
            addTestStatuses(scopeStatusCounters, reqIssue, test, versionNames, scopes, executedTestPlansForTest);
        });

        // Runs after every test has been added, so totals are compared against the full number of
        // kept tests.
        fillToTestCount(scopeStatusCounters, tests);

        return scopeStatusCounters;
    }

    private void mergeCounts(Map<RequirementScope, StatusTally> prevCounters, Map<RequirementScope, StatusTally> counters) {
        counters.forEach((scope, counter) -> mergeScopeCounts(prevCounters, scope, counter));
    }

    /**
     * putIfAbsent guarantees a tally for the scope, so the null check below does not trigger. Each
     * category of counter is summarized to a single status with count 1 and added to the matching
     * category of the previous tally. For example, latest {OK:2, NOK:1} adds NOK:1 to the previous
     * latest.
     */
    private void mergeScopeCounts(Map<RequirementScope, StatusTally> prevScopeStatusCounters,
                                  RequirementScope scope,
                                  StatusTally counter) {
        prevScopeStatusCounters.putIfAbsent(scope, new StatusTally());
        final StatusTally previousCounter = prevScopeStatusCounters.get(scope);
        if (previousCounter == null) {
            return;
        }

        final StatusCount http = summarize(counter.explicitFinal);
        final StatusCount status = summarize(counter.explicitNonFinal);
        final StatusCount explicit = summarize(counter.latest);
        final StatusCount explicitFinal = summarize(counter.latestFinal);

        previousCounter.addLatest(explicit);
        previousCounter.addLatestFinal(explicitFinal);
        previousCounter.addExplicitNonFinal(status);
        previousCounter.addExplicitFinal(http);

        prevScopeStatusCounters.put(scope, previousCounter);
    }

    /**
     * Two sources feed the tallies: NOTRUN entries for linked test plans the test was not executed
     * in, and entries from the test's status bundles. When no bundle yields a scope, a single
     * NOTRUN entry for the "-1" default scope is used instead, so every kept test counts
     * somewhere. Each entry increments the tally of the pair's own scope, whatever scope
     * buildOverallStatuses puts on its result.
     */
    private void addTestStatuses(Map<RequirementScope, StatusTally> scopeStatusCounters,
                                 Issue reqIssue,
                                 Pair<Issue, TestStatusCustomFieldValue> test,
                                 Set<String> versionNames,
                                 Collection<RequirementScope> scopes,
                                 Set<Long> executedTestPlanIds) {
        final Set<String> planKeys = getNotExecutedTestPlanKeys(test.getLeft().getId(), executedTestPlanIds);
        final Stream<Pair<RequirementScope, ScopedRequirementStatus>> planStatuses = streamScopedStatuses(reqIssue, test.getLeft(), planKeys);
        List<Pair<RequirementScope, ScopedRequirementStatus>> bundleStatuses =
                collectBundleStatuses(reqIssue, test.getLeft(), test.getRight(), versionNames, planKeys, scopes);
        if (CollectionUtils.isEmpty(bundleStatuses)) {
            bundleStatuses = Collections.singletonList(defaultStatusPair(reqIssue, test));
        }
        Stream.of(planStatuses, bundleStatuses.stream())
                .flatMap(stream -> stream)
                .peek(pair -> scopeStatusCounters.putIfAbsent(pair.getLeft(), new StatusTally()))
                .map(pair -> Pair.of(pair.getLeft(), buildOverallStatuses(reqIssue, Sets.newHashSet(pair.getRight()))))
                .forEach(pair -> pair.getRight()
                        .forEach(status -> applyOverallStatus(scopeStatusCounters, pair.getLeft(), status)));
    }

    // keys of the test plans linked to the test that are not in the given executed test plan ids
    private Set<String> getNotExecutedTestPlanKeys(long testId, Set<Long> executedTestPlanIds) {
        final Set<Long> testPlanIds = new HashSet<>(issueLinkManager.getInwardIssueIdLinks(testId, RavenIssueLinkType.TESTPLAN_TEST)).stream()
                .filter(id -> !executedTestPlanIds.contains(id))
                .collect(Collectors.toSet());
        return issueDao.getIssueKeys(testPlanIds)
                .orElseThrow(() -> new IllegalStateException("Unable to fetch keys of issues"));
    }

    /**
     * Pads non-test-plan scopes whose total is below childrenCount, but only when latest or
     * latestFinal already holds some non-NOTRUN count. A scope with no counts, or only NOTRUN
     * counts, is not padded.
     */
    private void fillMissingCounts(Map<RequirementScope, StatusTally> scopeStatusCounters, int childrenCount) {
        scopeStatusCounters.entrySet().stream()
                .filter(e -> !e.getKey().isTestPlan()) // test plan scopes are not padded
                .filter(e -> totalCount(e.getValue()) < childrenCount)
                .filter(e -> hasNonZeroCounts(e.getValue()))
                .forEach(e -> padWithNotRun(scopeStatusCounters, childrenCount, e));
    }

    /**
     * Brings scopes up to the expected number of tests, so tests without a result in a scope count
     * as NOTRUN there. With 3 tests and a version scope holding latest {OK:1}, 2 NOTRUN are added
     * per category. As in fillMissingCounts, scopes with only NOTRUN counts are skipped.
     */
    private void fillToTestCount(Map<RequirementScope, StatusTally> scopeStatusCounters,
                                 List<Pair<Issue, TestStatusCustomFieldValue>> tests) {
        scopeStatusCounters.entrySet().stream()
                .filter(e -> totalCount(e.getValue()) < tests.size())
                .filter(e -> hasNonZeroCounts(e.getValue()))
                .forEach(e -> padWithNotRun(scopeStatusCounters, expectedCount(e, tests), e));
    }

    /**
     * For a TestPlanScope with test set coverage disabled, the target is the number of links
     * between that test plan and these tests. Tests outside the plan therefore do not pad its
     * scope. Every other scope uses the total number of tests.
     */
    private int expectedCount(Map.Entry<RequirementScope, StatusTally> e, List<Pair<Issue, TestStatusCustomFieldValue>> tests) {
        if (e.getKey().isTestPlan() && !configuration.isTestSetCoverageEnabled() && e.getKey() instanceof TestPlanScope) {
            String testPlanKey = ((TestPlanScope) e.getKey()).getTestPlanKey().orElse(StringUtils.EMPTY);
            final Set<Long> testIds = tests.stream()
                    .map(Pair::getLeft)
                    .map(Issue::getId)
                    .collect(Collectors.toSet());
            return issueLinkManager.countTestPlanTestLinks(issueManager.getIssueObject(testPlanKey).getId(), testIds);
        }
        return tests.size();
    }

    /**
     * Copies the test plans linked to the test into an unmodifiable set.
     */
    private Set<String> getTestPlans(Issue issue) {
        return Optional.of(MutualTestPlansUtil.getTestPlans(activeObjects, issue))
                .map(Sets::newHashSet)
                .map(Collections::unmodifiableSet)
                .orElseGet(Collections::emptySet);
    }

    /**
     * The missing amount is measured on latest only and added as NOTRUN to all four categories.
     * When the total already meets or exceeds the target, nothing changes.
     */
    private void padWithNotRun(Map<RequirementScope, StatusTally> prevScopeStatusCounters, int childrenCount, Map.Entry<RequirementScope, StatusTally> e) {
        final StatusTally tally = e.getValue();
        final long missingCount = childrenCount - totalCount(tally);
        if (missingCount > 0) {
            tally.addLatestCount(NOTRUN, missingCount);
            tally.addLatestFinalCount(NOTRUN, missingCount);
            tally.addExplicitNonFinalCount(NOTRUN, missingCount);
            tally.addExplicitFinalCount(NOTRUN, missingCount);
            prevScopeStatusCounters.put(e.getKey(), tally);
        }
    }

    /**
     * Only latest and latestFinal are inspected when deciding whether a scope holds any real
     * result.
     */
    private boolean hasNonZeroCounts(StatusTally v) {
        return countNonNotRun(v.latest) > 0 || countNonNotRun(v.latestFinal) > 0;
    }

    /**
     * Sums the counters of every RequirementStatus value except NOTRUN; missing keys count 0.
     */
    private long countNonNotRun(Map<RequirementStatus, AtomicLong> counts) {
        return Stream.of(RequirementStatus.values())
                .filter(s -> s != NOTRUN)
                .mapToLong(status -> Optional.ofNullable(counts.get(status))
                        .map(AtomicLong::get)
                        .orElse(0L)
                )
                .sum();
    }

    /**
     * Totals only the latest map. This is enough because every update in this class adds the same
     * amount to all four categories.
     */
    private long totalCount(StatusTally v) {
        return v.latest.values().stream().mapToLong(AtomicLong::longValue).sum();
    }

    /**
     * A project whose version list is null yields an empty set.
     */
    private Set<String> getVersionNames(Project p) {
        return Optional.ofNullable(p.getVersions()).map(versions -> versions.stream().map(Version::getName).collect(Collectors.toSet()))
                .orElseGet(Collections::emptySet);
    }

    /**
     * Only when test set coverage is disabled: each not-executed plan key that is also among the
     * test's plans from getTestPlans becomes a test plan scope with environment "-1" and an
     * all-NOTRUN status. With coverage enabled the stream is empty. findScope throws when a plan
     * key has no scope.
     */
    private Stream<Pair<RequirementScope, ScopedRequirementStatus>> streamScopedStatuses(Issue issue, Issue testIssue, Set<String> notExecutedPlanKeys) {
        final Set<String> planKeys = !configuration.isTestSetCoverageEnabled() ? getTestPlans(testIssue) : emptySet();

        return notExecutedPlanKeys.stream()
                .filter(planKeys::contains)
                .map(planKey -> findScope(planKey, "-1"))
                .map(scope -> Pair.of(
                        scope,
                        buildRequirementStatus(issue, testIssue, scope, new StatusResultBundle(scope.getGroup(),
                                        singletonList(
                                                new StatusResult(
                                                        scope.getEnvironment().getId(),
                                                        NOTRUN.ordinal(),
                                                        NOTRUN.ordinal(),
                                                        null, null,
                                                        NOTRUN.ordinal(),
                                                        NOTRUN.ordinal()
                                                )
                                        )
                                )
                        )
                ));
    }

    /**
     * Bundles from the test's status field are filtered by matchesBundle and paired with their
     * scopes; each pair is then turned into a ScopedRequirementStatus. collectBundleScopes also
     * writes the explicit statuses into the bundle's results before they are used.
     */
    private List<Pair<RequirementScope, ScopedRequirementStatus>> collectBundleStatuses(Issue reqIssue,
                                                                                        Issue testIssue,
                                                                                        TestStatusCustomFieldValue statusCFValue,
                                                                                        Set<String> versionNames,
                                                                                        Set<String> planKeys,
                                                                                        Collection<RequirementScope> scopes) {
        return Stream.of(statusCFValue.getStatuses()).filter(statusResultBundle -> matchesBundle(statusResultBundle, versionNames, planKeys))
                .map(srb -> collectBundleScopes(reqIssue, srb, scopes))
                .flatMap(Collection::stream)
                .map(pair -> Pair.of(pair.getLeft(), buildRequirementStatus(reqIssue, testIssue, pair.getLeft(), pair.getRight())))
                .collect(toList());
    }

    /**
     * A bundle is kept when its group is blank, names a project version, or is not one of the test
     * plans the test was linked to but not executed in. Bundles for not-executed plans are dropped
     * here; those plans are handled by streamScopedStatuses.
     */
    private boolean matchesBundle(StatusResultBundle srb,
                                  Set<String> versionNames,
                                  Set<String> planKeys) {
        return StringUtils.isEmpty(srb.getGroup()) || isGroupIncluded(versionNames, srb) || !isGroupListed(planKeys, srb);
    }

    private boolean isGroupListed(Set<String> planKeys, StatusResultBundle srb) {
        return planKeys.contains(srb.getGroup());
    }

    private boolean isGroupIncluded(Set<String> versionNames, StatusResultBundle srb) {
        return versionNames.contains(srb.getGroup());
    }

    @NotNull
    private Pair<RequirementScope, ScopedRequirementStatus> defaultStatusPair(Issue reqIssue, Pair<Issue, TestStatusCustomFieldValue> pair) {
        final VersionScope defaultScope = scopesService.getScope("-1");
        return Pair.of(defaultScope, buildRequirementStatus(reqIssue, pair.getLeft(), defaultScope,
                new StatusResultBundle(defaultScope.getGroup(),
                        singletonList(
                                new StatusResult(
                                        defaultScope.getEnvironment().getId(), NOTRUN.ordinal(), NOTRUN.ordinal(), null, null, NOTRUN.ordinal(), NOTRUN.ordinal()
                                )
                        )
                )
        ));
    }

    /**
     * With test set coverage enabled, a test is kept only if some test set linking to it covers at
     * least one version scope taken from its status bundles. Without coverage every test passes.
     */
    private boolean hasMatchingTestSet(Issue test, TestStatusCustomFieldValue statusCustomFieldValue) {
        if (configuration.isTestSetCoverageEnabled()) {
            final List<Issue> testSets = issueLinkManager.getInwardIssueLinks(test, RavenIssueLinkType.TESTSET_TEST);
            final Set<VersionScope> scopes = scopesFromBundles(statusCustomFieldValue.getStatuses());
            return testSets.stream().anyMatch(issue -> anyCoverage(issue, scopes));
        } else {
            return true;
        }
    }

    private boolean anyCoverage(Issue testSet, Set<VersionScope> scopes) {
        return scopes.stream().anyMatch(scope -> testCoverageService.isCovered(testSet, scope));
    }

    /**
     * Any failure reading the field, including a value of another type failing the cast, is logged
     * and replaced by an empty value. The test then stays in the count instead of failing the
     * requirement.
     */
    private TestStatusCustomFieldValue getTestStatusValue(Issue test) {
        try {
            return getTestStatusField(test);
        } catch (Exception e) {
            logger.error("Unable to get Custom Field value", e);
            return new TestStatusCustomFieldValue();
        }
    }

    /**
     * findScope throws for a group without a scope, and scopes that are not version scopes are
     * dropped. When nothing remains, the "-1" default scope is used, so a test with only test plan
     * bundles is still checked against a default scope.
     */
    private Set<VersionScope> scopesFromBundles(StatusResultBundle[] bundles) {
        Set<VersionScope> scopes = Stream.of(bundles)
                .map(bundle -> findScope(bundle.getGroup(), "-1"))
                .filter(scope -> scope instanceof VersionScope)
                .map(scope -> (VersionScope) scope)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(scopes)) {
            scopes.add(scopesService.getScope("-1"));
        }
        return scopes;
    }

    /**
     * Pairs the results of a status bundle with the scopes they apply to.
     *
     * @param reqIssue          - the requirement issue
     * @param bundle            - a particular status bundle
     * @param requirementScopes - the scopes to match, or empty to use the default scopes
     * @return Bundles with scopes
     */
    private List<Pair<RequirementScope, StatusResultBundle>> collectBundleScopes(Issue reqIssue,
                                                                                 StatusResultBundle bundle,
                                                                                 Collection<RequirementScope> requirementScopes) {
        // if scopes is empty then we need to compute all the default scopes by the bundle
        if (requirementScopes.isEmpty()) {
            return collectDefaultBundles(reqIssue, bundle);
        }

        // otherwise only the given scopes that match the bundle's group are kept
        return collectScopedBundles(reqIssue, bundle, requirementScopes);
    }

    /**
     * applyExplicitStatus writes explicit statuses into each StatusResult of the bundle before
     * matching. Only the given scopes whose group equals the bundle's group are kept, so a bundle
     * can match several scopes that differ in environment.
     */
    private List<Pair<RequirementScope, StatusResultBundle>> collectScopedBundles(Issue reqIssue, StatusResultBundle bundle, Collection<RequirementScope> requirementScopes) {
        final String version = bundle.getGroup();

        bundle.getStatusResults().forEach(sr -> applyExplicitStatus(reqIssue, sr));

        return requirementScopes.stream()
                .filter(scope -> StringUtils.equals(version, scope.getGroup()))
                .map(scope ->
                        // If the scope has the "any" environment, then all the results of the bundle are used
                        matchBundleToScope(bundle, scope))
                .collect(toList());
    }

    @NotNull
    private Pair<RequirementScope, StatusResultBundle> matchBundleToScope(StatusResultBundle bundle, RequirementScope scope) {
        // it means we need to return the "any" environment
        if (isDefaultEnvironment(scope)) {
            return Pair.of(scope, new StatusResultBundle(scope.getGroup(), bundle.getStatusResults()));
        }
        return bundle.getStatusResults().parallelStream()
                .filter(status -> sameEnvironment(scope.getEnvironment(), TestEnvironment.of(status.getEnvironment())))
                .map(status -> Pair.of(scope, new StatusResultBundle(bundle.getGroup(), Collections.singletonList(status))))
                .findFirst()
                .orElseGet(() -> Pair.of(scope, new StatusResultBundle()));
    }

    /**
     * Produces one scope per result (bundle group plus that result's environment) and one more
     * scope for environment "-1" with all results. A bundle with results in two environments
     * therefore yields three pairs. Explicit statuses are written into the results first, as in
     * collectScopedBundles.
     */
    private List<Pair<RequirementScope, StatusResultBundle>> collectDefaultBundles(Issue reqIssue, StatusResultBundle bundle) {
        final String version = bundle.getGroup();
        List<StatusResult> statusResults = bundle.getStatusResults();

        statusResults.forEach(statusResult -> applyExplicitStatus(reqIssue, statusResult));

        final List<Pair<RequirementScope, StatusResultBundle>> scopeStatusesMap =
                statusResults.stream()
                        .map(statusResult -> Pair.of(
                                findScope(version, statusResult.getEnvironment()),
                                newBundle(version, singletonList(statusResult))
                        ))
                        .collect(toList());

        // Also add the "any environment" scope with all the results of the bundle
        scopeStatusesMap.add(Pair.of(
                findScope(version, "-1"),
                newBundle(version, bundle.getStatusResults())
        ));

        return scopeStatusesMap;
    }

    /**
     * Throws IllegalStateException when no scope exists for the pair; the exception aborts the
     * calculation of the current requirement.
     */
    private RequirementScope findScope(String version, String environment) {
        return scopesService.findScope(version, environment)
                .orElseThrow(() -> new IllegalStateException("Scope could not be determined"));
    }

    @NotNull
    private StatusResultBundle newBundle(String version, List<StatusResult> statuses) {
        return new StatusResultBundle(version, statuses);
    }

    /**
     * Ids of linked sub-requirement issues that isEffectivelyASubRequirement accepts.
     */
    private Set<Long> getSubRequirementIds(Issue issue) {
        return requirementService.getSubRequirementIssues(issue).stream()
                .filter(requirementService::isEffectivelyASubRequirement)
                .map(Issue::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Processes the remaining list in order, recursing only into entries that are sub-requirements
     * of the current issue. Each recursion gets the tail after its own position and the same
     * shared tally map and visited set. Return values are discarded because the recursive calls
     * add their counts to the shared map directly.
     */
    private void calculateEach(List<RequirementPreCalc> children, Collection<RequirementScope> prevScopes,
                               Map<RequirementScope, StatusTally> statuses, Set<Long> reqIds, Set<Long> subreqIds) {
        IntStream.range(0, children.size())
                .filter(idx -> subreqIds.contains(children.get(idx).getRequirement()))
                .forEach(idx -> calculateRequirement(children.get(idx), children.subList(idx + 1, children.size()), prevScopes, statuses, reqIds));
    }

    @NotNull
    private List<ScopedOverallRequirementStatus> readSubRequirementStatuses(List<RequirementPreCalc> children, Set<Long> subreqIds, Set<Long> reqIds) {
        final Set<Long> listedIds = children.stream().map(RequirementPreCalc::getRequirement).collect(Collectors.toSet());
        return subreqIds.stream()
                .filter(id -> !reqIds.contains(id))         // it was not checked previously ( eg the parent-child relation is cyclic )
                .filter(id -> !listedIds.contains(id))      // we did not have it in the passed param ( this is done to avoid db read if possible )
                .peek(id -> logger.debug("Reading Sub-Requirement from DB: {}", id))
                .map(statusStorage::get)
                .flatMap(reqStorage -> reqStorage.getStatuses().stream())
                .collect(Collectors.toList());
    }

    @NotNull
    private Set<RequirementScope> toScopes(ScopedOverallRequirementStatus pair) {
        final Scope s = pair.getScope();
        final Set<RequirementScope> scopes = new HashSet<>();
        if (s.isTestPlan()) {
            scopes.add(scopesService.getScopeByKeys(s.getEnvironment(), s.getGroupName()));
        } else if (s.isVersion()) {
            scopes.addAll(scopesService.getScopesForVersions(
                    s.getEnvironment(),
                    versionManager.getVersionsByName(s.getGroupName())));
        } else {
            scopes.add(scopesService.getScope(s.getEnvironment()));
        }
        return scopes;
    }

    /**
     * Mutates sr in place. When the latest run is not in the run cache, both explicit statuses are
     * converted from the stored latest and latest-final values. Otherwise they are computed from
     * the runs relative to the requirement issue. The final run is looked up separately only when
     * its id differs from the latest id, and otherwise the non-final result is reused.
     */
    private void applyExplicitStatus(Issue reqIssue, StatusResult sr) {
        final Integer latestId = sr.getLatestId();
        final Integer latestFinalId = sr.getLatestFinalId();

        final TestRun explicit = testRunCache.get(latestId);
        if (explicit == null) {
            sr.setExplicitNonFinal(statusService.toRequirementStatus(sr.getLatest()).ordinal());
            sr.setExplicitFinal(statusService.toRequirementStatus(sr.getLatestFinal()).ordinal());
        } else {
            final TestRun explicit_nonFinal = latestId != null ? explicit : null;
            TestRun explicit_Final = explicit;

            if (!Objects.equals(latestFinalId, latestId)) {
                explicit_Final = testRunCache.get(latestFinalId);
            }

            final TestRun explicitFinal = latestFinalId != null ? explicit_Final : null;
            int explicit_status = statusService.statusOfRunWithIssue(explicit_nonFinal, reqIssue).ordinal();
            int explicit_final_status = explicit_status;
            if (!Objects.equals(latestFinalId, latestId)) {
                explicit_final_status = statusService.statusOfRunWithIssue(explicitFinal, reqIssue).ordinal();
            }

            sr.setExplicitNonFinal(explicit_status);
            sr.setExplicitFinal(explicit_final_status);
        }
    }

    private boolean sameEnvironment(TestEnvironment te1, TestEnvironment te2) {
        return te1.equals(te2);
    }

    /**
     * The unchecked cast throws ClassCastException when the field holds another type;
     * getTestStatusValue catches that.
     */
    private TestStatusCustomFieldValue getTestStatusField(Issue test) {
        final CustomField cf = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);

        return (TestStatusCustomFieldValue) test.getCustomFieldValue(cf);
    }

    /**
     * Compares the environment id of the scope with the literal "-1".
     */
    private boolean isDefaultEnvironment(RequirementScope scope) {
        return "-1".equals(scope.getEnvironment().getId());
    }

    /**
     * Each entry is calculated with the tail of the list after it and stored with the same
     * timestamp; an exception stops the remaining entries. A sub-requirement listed before its
     * parent is already stored by this loop and is read back from storage. One listed after is
     * recalculated inside the parent's calculation and again on its own turn.
     */
    @Override
    public void updateStatuses(List<RequirementPreCalc> preCalcList, long timestamp) {
        IntStream.range(0, preCalcList.size())
                .mapToObj(idx -> Pair.of(preCalcList.get(idx).getRequirement(), calculate(preCalcList.get(idx), preCalcList.subList(idx + 1, preCalcList.size()))))
                .forEach(reqWithStatus -> statusStorage.store(reqWithStatus.getLeft(), ReqStorageValue.build(reqWithStatus.getRight(), timestamp)));
    }

    @Override
    public void updateStatusesWithJob(List<RequirementPreCalc> preCalcList, ReqStatusJobStatus reqStatusJobStatus, long timestamp, XrayLogger logger) {
        final List<String> errorIds = new LinkedList<>();
        for (int idx = 0; idx < preCalcList.size(); idx++) {
            long init = System.currentTimeMillis();
            if (reqStatusJobStatus.isCancelled()) {
                break;
            }
            final RequirementPreCalc preCalc = preCalcList.get(idx);
            try {
                logger.log("Calculating requirement %d.", preCalc.getRequirement());
                long reqStartTime = System.currentTimeMillis();
                final Set<ScopedOverallRequirementStatus> overallRequirementStatuses = calculate(preCalc, preCalcList.subList(idx + 1, preCalcList.size()));
                long calculateTime = System.currentTimeMillis() - reqStartTime;
                logger.log("Finished calculating requirement %d. Time: %d", preCalc.getRequirement(), calculateTime);
                statusStorage.store(preCalc.getRequirement(), ReqStorageValue.build(overallRequirementStatuses, timestamp));
            } catch (Exception e) {
                logger.error("Unexpected exception: ", e);
                errorIds.add(String.valueOf(preCalc.getRequirement()));
            }
            reqStatusJobStatus.incrementProgress();
            long elapsed = System.currentTimeMillis() - init;
            logger.debug("reqStatusJobStatus.incrementProgress (" + preCalc.getRequirement() + ") millis in : " + elapsed);
            logger.debug("#### ~^~^~^~^~^~^~^~^~^~^~^~^ #####");
        }
        if (errorIds.size() > 0) {
            logger.debug("#### ~^~^~^~^~^~^~^~^~^~^~^~^ #####");
            logger.error("ERRORS FOUND!!! Failed to process the following requirement IDs: " + String.join(", ", errorIds));
        }
    }

    /**
     * Rewrites stored statuses without recalculating. Test plan scopes keyed by the old plan key
     * are moved to the new key, and a new key that resolves to no issue gets id -1. All rewritten
     * values share one timestamp taken here.
     */
    @Override
    public void updateStatusesForScope(Collection<RequirementPreCalc> preCalcs, String oldTestPlanKey, String newTestPlanKey) {
        final Long testPlanId = ofNullable(issueManager.getIssueObject(newTestPlanKey)).map(Issue::getId).orElse(-1L);
        final long timestamp = System.currentTimeMillis();
        preCalcs.stream().map(RequirementPreCalc::getRequirement).forEach(reqId ->
                updateRequirement(reqId, oldTestPlanKey, newTestPlanKey, testPlanId, timestamp)
        );
    }

    /**
     * Every stored status of the requirement is written back, including those not remapped, so the
     * timestamp of the whole value is refreshed.
     */
    private void updateRequirement(Long reqId, String oldTestPlanKey, String newTestPlanKey, Long testPlanId, long timestamp) {
        final Set<ScopedOverallRequirementStatus> newStatuses = remapStatuses(oldTestPlanKey, newTestPlanKey, testPlanId, statusStorage.get(reqId));
        statusStorage.store(reqId, ReqStorageValue.build(newStatuses, timestamp));
    }

    private Set<ScopedOverallRequirementStatus> remapStatuses(String oldTestPlanKey, String newTestPlanKey, Long testPlanId, ReqStorageValue value) {
        return value.getStatuses().stream()
                .map(status -> remapStatus(status, oldTestPlanKey, newTestPlanKey, testPlanId))
                .collect(Collectors.toSet());
    }

    /**
     * Only test plan scopes whose group name equals oldTestPlanKey are changed. The statuses are
     * copied, and the scope is replaced by one with the new key and id, keeping the environment.
     */
    private ScopedOverallRequirementStatus remapStatus(ScopedOverallRequirementStatus status,
                                                       String oldTestPlanKey, String newTestPlanKey, Long testPlanId) {
        final boolean needsRemap = status.getScope().isTestPlan()
                && StringUtils.equals(status.getScope().getGroupName(), oldTestPlanKey);
        if (!needsRemap) {
            return status;
        }
        final ScopedStatusUpdater testPlanScope = ScopedStatusUpdater.builder()
                .testPlanKey(newTestPlanKey)
                .testPlanId(testPlanId)
                .environment(status.getScope().getEnvironment()).build();
        return ScopedOverallRequirementStatus.builder()
                .copyFrom(status)
                .scope(testPlanScope)
                .build();
    }

    private Set<ScopedOverallRequirementStatus> calculate(RequirementPreCalc r, List<RequirementPreCalc> list) {
        return calculateStatuses(r, list);
    }

    /**
     * Per-scope counters, one map per status category, from status to count. Every update in this
     * class adds the same amount to all four maps, which lets totalCount read latest alone.
     */
    private static class StatusTally {
        private final Map<RequirementStatus, AtomicLong> latest = new ConcurrentHashMap<>();
        private final Map<RequirementStatus, AtomicLong> latestFinal = new ConcurrentHashMap<>();
        private final Map<RequirementStatus, AtomicLong> explicitNonFinal = new ConcurrentHashMap<>();
        private final Map<RequirementStatus, AtomicLong> explicitFinal = new ConcurrentHashMap<>();

        void addLatest(StatusCount status) {
            addCount(latest, status);
        }

        void addLatestFinal(StatusCount status) {
            addCount(latestFinal, status);
        }

        void addExplicitNonFinal(StatusCount status) {
            addCount(explicitNonFinal, status);
        }

        void addExplicitFinal(StatusCount status) {
            addCount(explicitFinal, status);
        }

        /**
         * Gets or creates the counter, adds the amount and puts it back; a new counter exists in
         * the map only after the put.
         */
        private void addCount(Map<RequirementStatus, AtomicLong> statusCMap, StatusCount status) {
            final AtomicLong counter = Optional.ofNullable(statusCMap.get(status.status)).orElse(new AtomicLong(0));
            counter.addAndGet(status.count);
            statusCMap.put(status.status, counter);
        }

        void incrementLatest(RequirementStatus status) {
            incrementCount(latest, status);
        }

        void incrementLatestFinal(RequirementStatus status) {
            incrementCount(latestFinal, status);
        }

        void incrementExplicitNonFinal(RequirementStatus status) {
            incrementCount(explicitNonFinal, status);
        }

        void incrementExplicitFinal(RequirementStatus status) {
            incrementCount(explicitFinal, status);
        }

        /**
         * Same get-or-create pattern as addCount, adding exactly one.
         */
        private void incrementCount(Map<RequirementStatus, AtomicLong> statusCMap, RequirementStatus status) {
            final AtomicLong counter = Optional.ofNullable(statusCMap.get(status)).orElse(new AtomicLong(0));
            counter.incrementAndGet();
            statusCMap.put(status, counter);
        }

        /**
         * Used by padWithNotRun to add many NOTRUN counts at once; the three methods below do the
         * same for the other categories.
         */
        void addLatestCount(RequirementStatus status, long missingCount) {
            final AtomicLong counter = Optional.ofNullable(latest.get(status)).orElse(new AtomicLong(0));
            counter.addAndGet(missingCount);
            latest.put(status, counter);
        }

        void addLatestFinalCount(RequirementStatus status, long missingCount) {
            final AtomicLong counter = Optional.ofNullable(latestFinal.get(status)).orElse(new AtomicLong(0));
            counter.addAndGet(missingCount);
            latestFinal.put(status, counter);
        }

        void addExplicitNonFinalCount(RequirementStatus status, long missingCount) {
            final AtomicLong counter = Optional.ofNullable(explicitNonFinal.get(status)).orElse(new AtomicLong(0));
            counter.addAndGet(missingCount);
            explicitNonFinal.put(status, counter);
        }

        void addExplicitFinalCount(RequirementStatus status, long missingCount) {
            final AtomicLong counter = Optional.ofNullable(explicitFinal.get(status)).orElse(new AtomicLong(0));
            counter.addAndGet(missingCount);
            explicitFinal.put(status, counter);
        }

        /**
         * Unboxes the stored counter directly, so a status without a counter throws
         * NullPointerException rather than returning 0.
         */
        public long getLatestCount(RequirementStatus status) {
            return latest.get(status).longValue();
        }

        public long getLatestFinalCount(RequirementStatus status) {
            return latestFinal.get(status).longValue();
        }

        public long getExplicitNonFinalCount(RequirementStatus status) {
            return explicitNonFinal.get(status).longValue();
        }

        public long getExplicitFinalCount(RequirementStatus status) {
            return explicitNonFinal.get(status).longValue();
        }
    }

    /**
     * A status with the number of counts to add for it; summarize produces these with a count of 1
     * for addCount to apply.
     */
    static class StatusCount {
        final RequirementStatus status;
        final long count;

        StatusCount(RequirementStatus status, long count) {
            this.status = status;
            this.count = count;
        }
    }
}
