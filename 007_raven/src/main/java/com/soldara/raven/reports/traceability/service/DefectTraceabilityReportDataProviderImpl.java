package com.soldara.raven.reports.traceability.service;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.reports.traceability.beans.DefectTraceabilityBean;
import com.soldara.raven.reports.traceability.beans.DefectTraceabilityReportDataBean;
import com.soldara.raven.reports.traceability.beans.TestRunTraceabilityBean;
import com.soldara.raven.reports.traceability.bulk.options.DefectCalculationOptions;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.util.MutualTestPlansUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the defect traceability report: the defects among the report's issues that are linked to
 * test runs, each with the runs that pass the options' filters.
 */
public class DefectTraceabilityReportDataProviderImpl implements DefectTraceabilityReportDataProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DefectTraceabilityReportDataProviderImpl.class);

    private final IssueManager issueManager;
    private final TestRunRepository testRunRepository;
    private final TestRunBeanFactory testRunBeanFactory;
    private final PermissionService permissionService;
    private final SearchService searchService;
    private final IssueSearcher issueSearcher;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;

    public DefectTraceabilityReportDataProviderImpl(IssueManager issueManager,
                                                    TestRunRepository testRunRepository,
                                                    TestRunBeanFactory testRunBeanFactory,
                                                    PermissionService permissionService,
                                                    SearchService searchService,
                                                    IssueSearcher issueSearcher,
                                                    RavenIssueLinkManager issueLinkManager,
                                                    RavenCustomFieldValueProvider customFieldValueProvider) {
        this.issueManager = issueManager;
        this.testRunRepository = testRunRepository;
        this.testRunBeanFactory = testRunBeanFactory;
        this.permissionService = permissionService;
        this.searchService = searchService;
        this.issueSearcher = issueSearcher;
        this.issueLinkManager = issueLinkManager;
        this.customFieldValueProvider = customFieldValueProvider;
    }

    @Override
    public DefectTraceabilityReportDataBean getReportData(@Nonnull ApplicationUser caller, List<Long> issueIds, String jql,
                                                          String quickFiltersJql, int start, int pageSize,
                                                          DefectCalculationOptions options) throws SearchException {
        // The issue ids are the result of the report's JQL; the quick filters narrow them further.
        final List<Long> candidateIds = applyQuickFilters(caller, issueIds, quickFiltersJql);
        LOG.debug("Defect traceability report for {} issues of filter '{}'", candidateIds.size(), jql);
        // Returning here skips the test run query when the quick filters leave no issue.
        if (candidateIds.isEmpty()) {
            return DefectTraceabilityReportDataBean.createEmptyReport(pageSize);
        }

        // Only defects with at least one run passing the options are keys. Filtering candidateIds
        // keeps the order of the report's issues rather than the order of the map.
        final Map<Long, List<TestRun>> runsByDefect = findRunsByDefect(candidateIds, options);
        final List<Long> defectIds = candidateIds.stream()
                .filter(runsByDefect::containsKey)
                .collect(Collectors.toList());
        // Paging happens before any defect is loaded, so only the page's defects are loaded and
        // permission-checked. The total passed on below counts every defect, including those the
        // user may not browse.
        final List<Long> page = getPage(defectIds, start, pageSize);

        final Map<Long, TestRunAdapter> adapters = new HashMap<>();
        boolean restricted = false;
        final List<DefectTraceabilityBean> defects = new ArrayList<>();
        for (Long defectId : page) {
            final Issue defectIssue = issueManager.getIssueObject(defectId);
            // A missing or unbrowsable defect stays in the page as a placeholder, so the page
            // keeps its size. restricted tells the client that something is hidden.
            if (defectIssue == null || !permissionService.canBrowse(defectIssue)) {
                restricted = true;
                defects.add(DefectTraceabilityBean.createNotAllowed());
                continue;
            }
            final DefectTraceabilityBean defect = new DefectTraceabilityBean(defectIssue);
            // With the flag set, the defects carry no runs.
            if (!options.isFlag()) {
                for (TestRun run : selectRuns(runsByDefect.get(defectId), options)) {
                    // One run can be linked to several defects of the page, so adapters are cached
                    // by run id. computeIfAbsent does not store a null result, so a run with a
                    // missing test is looked up again for each of its defects.
                    final TestRunAdapter adapter = adapters.computeIfAbsent((long) run.getID(), id -> toAdapter(run));
                    // A run whose test or test execution is missing is dropped without a
                    // placeholder.
                    if (adapter == null) {
                        continue;
                    }
                    // The user must be able to browse both the test and the test execution;
                    // otherwise the run shows as a placeholder.
                    if (!permissionService.canBrowse(adapter.getTestIssue())
                            || !permissionService.canBrowse(adapter.getTestExecIssue())) {
                        restricted = true;
                        defect.addTestRunBean(TestRunTraceabilityBean.createNotAllowed());
                        continue;
                    }
                    // Runs for which the factory returns no bean are left out.
                    Optional.ofNullable(testRunBeanFactory.createTraceabilityBean(adapter)).ifPresent(defect::addTestRunBean);
                }
            }
            defects.add(defect);
        }

        final DefectTraceabilityReportDataBean report =
                new DefectTraceabilityReportDataBean(pageSize, defectIds.size(), defects, restricted);
        // Called after all beans are built, so only users of this page are looked up.
        resolveUsers(report, defects);
        return report;
    }

    /**
     * The ids kept by the quick filters, in the order of the given ids. Blank quick filters keep
     * every id.
     */
    private List<Long> applyQuickFilters(ApplicationUser caller, List<Long> issueIds, String quickFiltersJql)
            throws SearchException {
        if (issueIds == null || issueIds.isEmpty()) {
            return Collections.emptyList();
        }
        if (StringUtils.isBlank(quickFiltersJql)) {
            // The LinkedHashSet drops duplicates and keeps the first position of each id.
            return new ArrayList<>(new LinkedHashSet<>(issueIds));
        }
        final String ids = issueIds.stream().distinct().map(String::valueOf).collect(Collectors.joining(","));
        // The parentheses keep an OR in the quick filters inside the restriction to these ids.
        // Without them, "a OR b" would match b across all issues.
        final String filterJql = "issue in (" + ids + ") AND (" + quickFiltersJql + ")";
        final SearchService.ParseResult parseResult = searchService.parseQuery(caller, filterJql);
        if (!parseResult.isValid()) {
            // Invalid quick filters fail the whole report with the parser's messages, joined by
            // spaces.
            throw new SearchException(String.join(" ", parseResult.getErrors().getErrorMessages()));
        }
        final Set<Long> kept = new HashSet<>(issueSearcher.searchIssueIds(parseResult.getQuery(), caller));
        // The order comes from the given ids, not from the search result.
        return issueIds.stream().distinct().filter(kept::contains).collect(Collectors.toList());
    }

    /**
     * The test runs each defect is linked to, kept only when their test execution passes the
     * options' filters. Defects with no such run are left out.
     */
    private Map<Long, List<TestRun>> findRunsByDefect(List<Long> defectIds, DefectCalculationOptions options) {
        // Many runs share one test execution, so each execution is loaded and checked only once. A
        // null execution id is a valid HashMap key and gives false.
        final Map<Long, Boolean> executionMatches = new HashMap<>();
        final Map<Long, List<TestRun>> result = new LinkedHashMap<>();
        for (TestRunDefect link : testRunRepository.findByDefectIssues(defectIds)) {
            final TestRun run = link.getTestRun();
            // Links without a run or a defect issue are skipped.
            if (run == null || link.getDefectIssue() == null) {
                continue;
            }
            final boolean matches = executionMatches.computeIfAbsent(run.getTestExecIssue(),
                    executionId -> matchesOptions(executionId, options));
            if (matches) {
                result.computeIfAbsent(link.getDefectIssue(), id -> new ArrayList<>()).add(run);
            }
        }
        return result;
    }

    private boolean matchesOptions(Long testExecutionId, DefectCalculationOptions options) {
        final Issue testExecution = testExecutionId != null ? issueManager.getIssueObject(testExecutionId) : null;
        // A missing test execution fails even when no filter is set, so its runs never count. A
        // defect linked only to such runs is not listed.
        if (testExecution == null) {
            return false;
        }
        return matchesEnvironments(testExecution, options.getTestEnvironments())
                && matchesFixVersions(testExecution, options.getTestRunFixVersions())
                && matchesTestPlan(testExecution, options.getTestPlan());
    }

    private boolean matchesEnvironments(Issue testExecution, List<String> environments) {
        // An empty list means any environment. Otherwise a single shared name is enough.
        if (environments.isEmpty()) {
            return true;
        }
        final Set<String> executionEnvironments = customFieldValueProvider.getTestEnvironmentNames(testExecution);
        return environments.stream().anyMatch(executionEnvironments::contains);
    }

    private boolean matchesFixVersions(Issue testExecution, List<String> fixVersions) {
        if (fixVersions.isEmpty()) {
            return true;
        }
        final Collection<Version> versions = Optional.ofNullable(testExecution.getFixVersions()).orElseGet(Collections::emptyList);
        return versions.stream()
                .filter(Objects::nonNull)
                .anyMatch(version -> fixVersions.contains(String.valueOf(version.getId())) || fixVersions.contains(version.getName()));
    }

    private boolean matchesTestPlan(Issue testExecution, String testPlan) {
        if (StringUtils.isBlank(testPlan)) {
            return true;
        }
        return MutualTestPlansUtil.getTestExecutionTestPlans(testExecution.getId(), issueManager, issueLinkManager).stream()
                .filter(Objects::nonNull)
                .anyMatch(plan -> testPlan.equals(plan.getKey()) || testPlan.equals(String.valueOf(plan.getId())));
    }


    /**
     * Latest runs first; in distinct mode only the latest run of each test is kept.
     */
    private List<TestRun> selectRuns(List<TestRun> runs, DefectCalculationOptions options) {
        // The highest run id counts as the latest.
        final List<TestRun> sorted = runs.stream()
                .sorted(Comparator.comparingInt(TestRun::getID).reversed())
                .collect(Collectors.toList());
        if (!options.isDistinctTestRuns()) {
            return sorted;
        }
        final Map<Long, TestRun> latestPerTest = new LinkedHashMap<>();
        // After the descending sort, putIfAbsent keeps the first run, and so the latest, of each
        // test. Runs with a null test id share one key, so only the latest of them is kept.
        sorted.forEach(run -> latestPerTest.putIfAbsent(run.getTestIssueId(), run));
        return new ArrayList<>(latestPerTest.values());
    }

    private TestRunAdapter toAdapter(TestRun run) {
        final Issue test = run.getTestIssueId() != null ? issueManager.getIssueObject(run.getTestIssueId()) : null;
        final Issue testExecution = run.getTestExecIssue() != null ? issueManager.getIssueObject(run.getTestExecIssue()) : null;
        if (test == null || testExecution == null) {
            LOG.debug("Test run {} skipped: its test or test execution is missing", run.getID());
            return null;
        }
        return new TestRunAdapter(run, test, testExecution);
    }

    private List<Long> getPage(List<Long> ids, int start, int pageSize) {
        // start is clamped to [0, size], and a negative page size means all. Example: 25 ids,
        // start 20, size 10 gives ids 20 to 24; start 30 gives an empty page.
        final int from = Math.min(Math.max(start, 0), ids.size());
        final int to = pageSize < 0 ? ids.size() : Math.min(from + pageSize, ids.size());
        // This is a view of the given list, not a copy.
        return ids.subList(from, to);
    }

    /**
     * Fills the user maps for the defect assignees and the run executors of the page. A key with no
     * user is marked inactive and has no name.
     */
    private void resolveUsers(DefectTraceabilityReportDataBean report, List<DefectTraceabilityBean> defects) {
        final Set<String> userKeys = new HashSet<>();
        for (DefectTraceabilityBean defect : defects) {
            Optional.ofNullable(defect.getAssignee()).ifPresent(userKeys::add);
            // A defect may have no run list, for example when the flag is set.
            Optional.ofNullable(defect.getTestRunBeans()).orElseGet(Collections::emptySet).stream()
                    .map(TestRunTraceabilityBean::getExecutedBy)
                    .filter(Objects::nonNull)
                    .forEach(userKeys::add);
        }

        final Map<String, String> usernames = new HashMap<>();
        final Map<String, String> displayNames = new HashMap<>();
        final Map<String, Boolean> active = new HashMap<>();
        for (String userKey : userKeys) {
            final Optional<ApplicationUser> user = UserUtil.getUserByKey(userKey);
            if (user.isPresent()) {
                usernames.put(userKey, user.get().getUsername());
                displayNames.put(userKey, user.get().getDisplayName());
                active.put(userKey, user.get().isActive());
            } else {
                // An unknown key is marked inactive and is absent from both name maps.
                active.put(userKey, false);
            }
        }
        report.setUserKeyToUsernameMap(usernames);
        report.setUserKeyToUserDisplayNameMap(displayNames);
        report.setIsUserActiveMap(active);
    }
}
