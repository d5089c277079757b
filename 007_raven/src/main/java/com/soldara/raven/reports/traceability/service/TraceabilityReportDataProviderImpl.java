/*
 * Builds the data for a traceability report by paging through requirements that match a JQL query,
 * computing each requirement's coverage and wrapping the counts in status beans.
 * getTraceabilityReportData drives the flow: narrow the projects, pick a version or issue scope,
 * search, count coverage, flatten the requirement tree, trim defects by version and resolve run
 * executors. It then totals the runs, counts requirements per status, records whether anything is
 * hidden, and finally strips not-allowed entries. The beans are mutated in place and shared
 * between the flattened list and the top-level list, so the order of these steps decides what each
 * total sees.
 */
package com.soldara.raven.reports.traceability.service;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusBean;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusBeanFactory;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusCount;
import com.soldara.raven.reports.traceability.beans.ReportTestIssueBean;
import com.soldara.raven.reports.traceability.beans.TestRunDefectTraceabilityBean;
import com.soldara.raven.reports.traceability.beans.TestRunTraceabilityBean;
import com.soldara.raven.reports.traceability.beans.TraceabilityReportDataBean;
import com.soldara.raven.requirement.JqlFilterCriteria;
import com.soldara.raven.requirement.RequirementJQLFactory;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.rest.internal.report.beans.RequirementStatusBean;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceabilityReportDataProviderImpl implements TraceabilityReportDataProvider
{
    private static final Logger logger = LoggerFactory.getLogger(TraceabilityReportDataProviderImpl.class);

    private final VersionManager versionManager;
    private final RequirementService requirementService;
    private final ReportRequirementStatusBeanFactory statusBeanFactory;
    private final IssueManager issueManager;
    private final TestExecutionScopeFactory testExecutionScopeFactory;
    private final DetailedRequirementCoverageService coverageService;
    private final RequirementJQLFactory jqlFactory;
    private final ReportService reportService;

    /**
     * Only stores the injected collaborators; all work happens in the public methods.
     */
    public TraceabilityReportDataProviderImpl(VersionManager versionManager, RequirementService requirementService,
                                              ReportRequirementStatusBeanFactory statusBeanFactory,
                                              IssueManager issueManager, TestExecutionScopeFactory testExecutionScopeFactory,
                                              DetailedRequirementCoverageService coverageService,
                                              RequirementJQLFactory jqlFactory,
                                              ReportService reportService) {
        this.versionManager = versionManager;
        this.requirementService = requirementService;
        this.statusBeanFactory = statusBeanFactory;
        this.issueManager = issueManager;
        this.testExecutionScopeFactory = testExecutionScopeFactory;
        this.coverageService = coverageService;
        this.jqlFactory = jqlFactory;
        this.reportService = reportService;
    }

    /**
     * Decides which projects the requirement search is limited to. With project filtering switched
     * off, or on the BASIC tab, the caller's list is returned as is. On the ADVANCED tab the
     * caller's list is ignored and replaced by the projects found for searchText. Any other tab
     * value, null included because the checks use ==, yields an empty list.
     */
    private List<Project> filterProjects(List<Project> projects, FilterTab filterTab, String searchText) {
        if(!this.reportService.isProjectFilteringEnabled()) {
            return projects;
        }
        if(filterTab == FilterTab.BASIC) {
            return projects;
        } else if(filterTab == FilterTab.ADVANCED) {
            return this.reportService.findProjects(searchText);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public TraceabilityReportDataBean getTraceabilityReportData(@Nonnull ApplicationUser caller, Long versionId, Issue epic,
                                                                List<Project> projects, boolean epicOnly,
                                                                TestEnvironment env, boolean bypassPermissions,
                                                                Set<RequirementStatus> statusFilter,
                                                                String searchText, int pageStart, int pageSize, boolean includeGrouped, FilterTab filterTab)
            throws SearchException, DataAccessException
    {
        // The same effective project list is reused below for the per-status counts, so the page
        // and the totals are drawn from the same projects.
        List<Project> effectiveProjects = filterProjects(projects, filterTab, searchText);
        Version version = versionManager.getVersion(versionId);
        // The scope is built once and passed to the search, the coverage counts, the bean factory
        // and the per-status counts, so all of them share it.
        RequirementScope scope = buildScope(version, epic, env, epicOnly);

        // PagerFilter limits the search to the requested slice, so only pageSize requirements
        // starting at pageStart are processed further.
        PagerFilter pagerFilter = new PagerFilter(pageStart, pageSize);

        // statusFilter is turned into an array, so it must not be null; the criteria combine
        // defaults, effective projects, scope, the permission bypass and the chosen statuses.
        JqlFilterCriteria filterCriteria = new JqlFilterCriteria()
                .withDefaults()
                .withProjects(effectiveProjects).withScope(scope)
                .withBypassPermissions(bypassPermissions)
                .withStatuses(statusFilter.toArray(new RequirementStatus[0]))
                .build();

        //search requirements
        long start = System.currentTimeMillis();
        // The pair holds the requirements of the current page and, as its value, a count that is
        // passed to every status bean below.
        Pair<List<Issue>, Integer> searchResult = requirementService.searchRequirementResultsForceNoValidation(caller,
                jqlFactory.buildJql(searchText, filterCriteria), pagerFilter);
        logger.debug("Time searching for requirements {}",System.currentTimeMillis()-start);


        List<Issue> requirements = searchResult.getKey();
        int appliesToVersionCount = searchResult.getValue();


        //calculate coverage count for each requirement
        start = System.currentTimeMillis();
        // One coverage query runs per requirement on the page, one after another, so the cost
        // grows with pageSize.
        List<ReportRequirementStatusCount> coverageCountList = requirements.stream()
                .map(req -> getCoverageCount(req, scope, bypassPermissions))
                .collect(Collectors.toList());
        logger.debug("Time processing test runs {}",System.currentTimeMillis()-start);

        start = System.currentTimeMillis();
        //create status beans
        List<ReportRequirementStatusBean> statusBeans = coverageCountList.stream()
                .map(count -> statusBeanFactory.createStatusBean(count, pageStart, pageSize, appliesToVersionCount, version, env, scope, bypassPermissions))
                .collect(Collectors.toList());
        //flatten requirements and their sub-requirements (up to the maximum depth) into a single list
        List<ReportRequirementStatusBean> testIssueList = collectAllRequirements(statusBeans);

        //filter defects by version and resolve test run executors
        applyVersionFilter(testIssueList,version);
        // Executors are resolved per allowed bean, including allowed sub-requirement beans reached
        // through the flattened list.
        resolveUsers(testIssueList);

        // The total below sums the sizes of every grouped-run list of each allowed bean in the
        // flattened tree, taken before filterAllowedItems runs, so not-allowed runs inside those
        // lists still count. For example, one allowed requirement with run lists of sizes 2 and 3
        // and one allowed sub-requirement with a list of size 1 gives 6.
        logger.debug("Time processing requirements {}",System.currentTimeMillis()-start);
        //calculate metrics for the status bean
        int totalTestRuns = testIssueList.stream()
                .filter(ReportRequirementStatusBean::isAllowed)
                .map(st -> st.getStatusCount().getGroupedTestRuns().values())
                .flatMap(Collection::stream)
                .mapToInt(Collection::size).sum();

        //create requirement status beans
        start = System.currentTimeMillis();
        // The per-status counts use the whole search result, not just the current page.
        List<RequirementStatusBean> requirementStatusBeans = getRequirementStatusBeans(caller, scope, effectiveProjects, bypassPermissions,searchText);
        logger.debug("Time processing requirements count {}",System.currentTimeMillis()-start);
        // The flag must be computed before the filtering on the next line, because afterwards no
        // not-allowed entries are left to detect.
        boolean excludedItems = hasExcludedItems(statusBeans, includeGrouped);
        // Only the top-level beans are pruned here; a sub-requirement bean that stays keeps its
        // own test issues and runs as they were.
        filterAllowedItems(statusBeans);
        return new TraceabilityReportDataBean(totalTestRuns,
                requirementStatusBeans,
                statusBeans,
                excludedItems);
    }

    /**
     * The order matters: test issues and grouped runs are cut down to allowed entries first, so
     * the defect pass at the end only touches entries that remain.
     */
    private void filterAllowedItems(List<ReportRequirementStatusBean> testIssueList) {
        filterSubRequirements(testIssueList);
        filterTestIssuesOfBeans(testIssueList);
        filterGroupedTestRuns(testIssueList);
        filterTestIssuesAndRuns(testIssueList);
    }

    private void filterSubRequirements(List<ReportRequirementStatusBean> testIssueList) {
        testIssueList.forEach(this::filterSubRequirementEntries);
    }

    /**
     * Sub-requirements are held twice, once as status beans and once as counts inside the status
     * count, and both lists are cut to their allowed entries so they stay consistent.
     */
    private void filterSubRequirementEntries(ReportRequirementStatusBean requirementStatusBean) {
        List<ReportRequirementStatusBean> sub = requirementStatusBean.getSubRequirementsStatusBean().stream()
                .filter(ReportRequirementStatusBean::isAllowed)
                .collect(Collectors.toList());
        requirementStatusBean.setSubRequirementsStatusBean(sub);
        ReportRequirementStatusCount statusCount = requirementStatusBean.getStatusCount();
        List<ReportRequirementStatusCount> subCounts = statusCount.getSubRequirements().stream()
                .filter(ReportRequirementStatusCount::isAllowed)
                .collect(Collectors.toList());
        statusCount.setSubRequirements(subCounts);
    }

    private void filterTestIssuesAndRuns(List<ReportRequirementStatusBean> testIssueList) {
        testIssueList.forEach(this::filterBeanTestIssues);
    }

    /**
     * Replaces the defect collections of allowed test issues and allowed runs with their allowed
     * subsets; the test issue and run lists themselves are left unchanged.
     */
    private void filterBeanTestIssues(ReportRequirementStatusBean bean) {
        bean.getTestIssues().stream()
                .filter(ReportTestIssueBean::isAllowed)
                .forEach(this::filterTestIssueDefects);
        bean.getStatusCount().getGroupedTestRuns().forEach(this::filterTestRunDefects);
    }

    /**
     * The issue key of the group is not needed; each allowed run in the list gets a new defect
     * list.
     */
    private void filterTestRunDefects(Issue issue, List<TestRunTraceabilityBean> testRunTraceabilityBeans) {
        testRunTraceabilityBeans.stream()
                .filter(TestRunTraceabilityBean::isAllowed)
                .forEach(test -> test.setDefects(filterDefectList(test.getDefects())));
    }

    private List<TestRunDefectTraceabilityBean> filterDefectList(List<TestRunDefectTraceabilityBean> defects) {
        return defects.stream()
                .filter(TestRunDefectTraceabilityBean::isAllowed)
                .collect(Collectors.toList());
    }

    /**
     * The defect set is replaced by a new set from Collectors.toSet rather than edited in place.
     */
    private void filterTestIssueDefects(ReportTestIssueBean reportTestIssueBean) {
        reportTestIssueBean.setDefectsFromTest(filterDefectSet(reportTestIssueBean.getDefectsFromTest()));
    }

    private Set<TestRunDefectTraceabilityBean> filterDefectSet(Set<TestRunDefectTraceabilityBean> defectsFromTest) {
        return defectsFromTest.stream()
                .filter(TestRunDefectTraceabilityBean::isAllowed)
                .collect(Collectors.toSet());
    }

    private void filterGroupedTestRuns(List<ReportRequirementStatusBean> testIssueList) {
        testIssueList.forEach(this::filterGroupedRuns);
    }

    /**
     * The map is rebuilt with Collectors.toMap. Keys are unique because they come from an existing
     * map, and filterTestRunList never returns null, so toMap neither rejects a duplicate nor a
     * null value. The new map keeps no ordering the old one had, and groups whose runs are all not
     * allowed stay as keys with empty lists.
     */
    private void filterGroupedRuns(ReportRequirementStatusBean bean) {
        Map<Issue, List<TestRunTraceabilityBean>> filtered = bean.getStatusCount().getGroupedTestRuns()
                .entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        testRun -> filterTestRunList(testRun.getValue())));
        bean.getStatusCount().setGroupedTestRuns(filtered);
    }

    private List<TestRunTraceabilityBean> filterTestRunList(List<TestRunTraceabilityBean> value) {
        return value.stream()
                .filter(TestRunTraceabilityBean::isAllowed)
                .collect(Collectors.toList());
    }

    private void filterTestIssuesOfBeans(List<ReportRequirementStatusBean> testIssueList) {
        testIssueList.forEach(this::filterBeanTestIssueList);
    }

    /**
     * The bean's test issue list is replaced by a new list holding only allowed test issues.
     */
    private void filterBeanTestIssueList(ReportRequirementStatusBean bean) {
        bean.setTestIssues(filterAllowedTestIssues(bean.getTestIssues()));
    }

    private List<ReportTestIssueBean> filterAllowedTestIssues(List<ReportTestIssueBean> testIssues) {
        return testIssues.stream()
                .filter(ReportTestIssueBean::isAllowed)
                .collect(Collectors.toList());
    }

    /**
     * Returns true if anything in the top-level beans would be hidden from the caller; the checks
     * stop at the first hit. Not-allowed grouped runs count only when includeGrouped is false. For
     * example, with includeGrouped true and the only hidden item being one run, the result is
     * false.
     */
    private boolean hasExcludedItems(List<ReportRequirementStatusBean> statusBeans, boolean includeGrouped) {
        return  hasExcludedTestIssues(statusBeans) ||
                (!includeGrouped && hasExcludedGroupedRuns(statusBeans)) ||
                hasExcludedDefects(statusBeans) ||
                hasExcludedSubRequirements(statusBeans) ||
                hasExcludedSubTestIssues(statusBeans);
    }

    /**
     * Looks one level down only, and it checks test issues of every direct sub-requirement,
     * including sub-requirements that are themselves not allowed.
     */
    private boolean hasExcludedSubTestIssues(List<ReportRequirementStatusBean> statusBeans) {
        return statusBeans.stream()
                .map(ReportRequirementStatusBean::getSubRequirementsStatusBean)
                .flatMap(Collection::stream)
                .map(ReportRequirementStatusBean::getTestIssues)
                .flatMap(Collection::stream)
                .anyMatch(testIssueBean -> !testIssueBean.isAllowed());
    }

    /**
     * Only direct sub-requirements of the top-level beans are checked; deeper levels are not.
     */
    private boolean hasExcludedSubRequirements(List<ReportRequirementStatusBean> statusBeans) {
        return statusBeans.stream()
                .map(ReportRequirementStatusBean::getSubRequirementsStatusBean)
                .flatMap(Collection::stream)
                .anyMatch(st -> !st.isAllowed());
    }

    private boolean hasExcludedTestIssues(List<ReportRequirementStatusBean> statusBeans) {
        return statusBeans.stream()
                .map(ReportRequirementStatusBean::getTestIssues)
                .flatMap(Collection::stream)
                .anyMatch(testIssue -> !testIssue.isAllowed());
    }

    /**
     * True if any group of any top-level bean contains a run that is not allowed.
     */
    private boolean hasExcludedGroupedRuns(List<ReportRequirementStatusBean> statusBeans) {
        return statusBeans.stream().map(ReportRequirementStatusBean::getStatusCount)
                .map(ReportRequirementStatusCount::getGroupedTestRuns)
                .anyMatch(this::hasExcludedTestRuns);
    }

    private boolean hasExcludedTestRuns(Map<Issue, List<TestRunTraceabilityBean>> stringListMap) {
        return stringListMap.values().stream()
                .flatMap(Collection::stream)
                .anyMatch(testRun -> !testRun.isAllowed());
    }

    /**
     * Defects are looked at both on test issues and on grouped runs, and in each case only under
     * allowed parents.
     */
    private boolean hasExcludedDefects(List<ReportRequirementStatusBean> statusBeans) {
        return hasExcludedTestIssueDefects(statusBeans) || hasExcludedRunDefects(statusBeans);
    }

    /**
     * Defects of not-allowed test issues are skipped, because those test issues are removed as a
     * whole.
     */
    private boolean hasExcludedTestIssueDefects(List<ReportRequirementStatusBean> statusBeans) {
        return statusBeans.stream()
                .map(ReportRequirementStatusBean::getTestIssues)
                .flatMap(Collection::stream)
                .filter(ReportTestIssueBean::isAllowed)
                .map(ReportTestIssueBean::getDefectsFromTest)
                .flatMap(Collection::stream)
                .anyMatch(defect -> !defect.isAllowed());
    }

    private boolean hasExcludedRunDefects(List<ReportRequirementStatusBean> statusBeans) {
        return statusBeans.stream()
                .map(ReportRequirementStatusBean::getStatusCount)
                .map(ReportRequirementStatusCount::getGroupedTestRuns)
                .anyMatch(this::mapHasExcludedRunDefects);
    }

    private boolean mapHasExcludedRunDefects(Map<Issue, List<TestRunTraceabilityBean>> testRunMap) {
        // Only defects of allowed runs are checked here, as in hasExcludedTestIssueDefects,
        // where only allowed tests are checked.
        return testRunMap.values().stream()
                .flatMap(Collection::stream)
                .filter(TestRunTraceabilityBean::isAllowed)
                .map(TestRunTraceabilityBean::getDefects)
                .flatMap(Collection::stream)
                .anyMatch(defect -> !defect.isAllowed());
    }

    /**
     * Counts matching requirements once for each RequirementStatus value, each with a criteria
     * that allows just that status, so the number of count queries equals the number of enum
     * constants. No paging applies, and the same projects, scope, permission bypass and search
     * text as the main search are used.
     */
    @Override
    public List<RequirementStatusBean> getRequirementStatusBeans(ApplicationUser caller,
                                                                 RequirementScope scope,
                                                                 List<Project> effectiveProjects,
                                                                 boolean bypassPermissions,
                                                                 String searchText)
            throws DataAccessException {
        Function<RequirementStatus, JqlFilterCriteria> filterCriteriaFunction = status ->
                new JqlFilterCriteria().withDefaults()
                        .withProjects(effectiveProjects).withScope(scope)
                        .withBypassPermissions(bypassPermissions)
                        .withStatuses(new RequirementStatus[]{status})
                        .build();

        // Keys are the enum constants, so toMap cannot hit a duplicate key.
        Map<RequirementStatus, JqlFilterCriteria> filterCriteriaMap = Stream.of(RequirementStatus.values())
                .collect(Collectors.toMap(status -> status, filterCriteriaFunction));

        Map<RequirementStatus, Integer> requirementCountMap = filterCriteriaMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        criteria -> requirementService.countRequirementResults(
                                jqlFactory.buildJql(searchText,criteria.getValue()),
                                caller)));

        // The map's iteration order does not matter, because the beans are sorted by their order
        // value before they are returned.
        return requirementCountMap.entrySet().stream()
                .map(entry -> new RequirementStatusBean(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(RequirementStatusBean::getOrder))
                .collect(Collectors.toList());
    }

    /**
     * An issue scope is chosen only when epicOnly is false and an epic is given. Every other case,
     * including epicOnly true with an epic present, falls back to a version scope built from the
     * version, which may be null if the lookup found none.
     */
    private RequirementScope buildScope(Version version, Issue epic, TestEnvironment env, boolean epicOnly) {
        RequirementScope scope;
        if(!epicOnly && epic != null) {
            scope = testExecutionScopeFactory.createIssueScope(epic, env);
        } else {
            scope = testExecutionScopeFactory.createVersionScope(version, env);
        }
        return scope;
    }

    /**
     * Delegates to the coverage service, which holds the per-requirement logic, including the
     * grouped test runs that later steps read and change.
     */
    private ReportRequirementStatusCount getCoverageCount(Issue requirement, RequirementScope scope, boolean bypassPermissions) {
        return coverageService.getRequirementStatusCount(requirement, scope, bypassPermissions);
    }

    /**
     * Depth starts at 1, so the top-level beans count as the first of the maxDepth levels.
     */
    private List<ReportRequirementStatusBean> collectAllRequirements(List<ReportRequirementStatusBean> statusBeans) {
        return collectRequirementTree(statusBeans, 1);
    }

    /**
     * Number of requirement levels, the top level included, that are flattened into the list used
     * for version filtering, user resolution and the run total.
     */
    public static final int maxDepth = 5;

    /**
     * Builds the list level by level: all beans of this level, then all of the next, until depth
     * passes maxDepth. With maxDepth 5, depths 1 to 5 are kept and a sixth level is left out of
     * the list, though it stays in the tree. A bean reachable along two paths appears twice.
     */
    private List<ReportRequirementStatusBean> collectRequirementTree(List<ReportRequirementStatusBean> tree, int depth) {
        if(depth > maxDepth) {
            return new ArrayList<>();
        } else {
            return Stream.concat(
                    tree.stream(),
                    collectRequirementTree(getSubRequirements(tree), depth + 1).stream())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Collects the direct sub-requirement beans of every bean in the given level into one list.
     */
    private List<ReportRequirementStatusBean> getSubRequirements(List<ReportRequirementStatusBean> tree) {
        return tree.stream()
                .map(ReportRequirementStatusBean::getSubRequirementsStatusBean)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Only allowed beans are trimmed; beans that are not allowed keep their defects as they are.
     */
    private void applyVersionFilter(List<ReportRequirementStatusBean> dataList, Version version) {
        dataList.stream()
                .filter(ReportRequirementStatusBean::isAllowed)
                .forEach(data -> filterByVersion(data,version));
    }

    /**
     * With a version, run defects are first cut to that version. Then, for allowed test issues,
     * defects equal to the requirement itself and defects already shown on a run are removed.
     * Finally, with a version, the remaining allowed test defects are cut to that version as well.
     * Without a version, only the two removal steps apply.
     */
    private void filterByVersion(ReportRequirementStatusBean status, Version version) {
        if(version != null)
            filterDefectsByVersion(status,version);

        // collect defects linked from test runs
        Set<TestRunDefectTraceabilityBean> defectsFromTestRuns = Sets.newHashSet();
        // Gathered after the run defects were cut to the version, so only run defects that stayed
        // are used to drop duplicates from the test issues below.
        status.getStatusCount().getGroupedTestRuns().forEach((id,runs) ->
                runs.forEach(run ->
                        defectsFromTestRuns.addAll(run.getDefects())));

        // remove defects that are the requirement itself
        status.getTestIssues().stream()
                .filter(ReportTestIssueBean::isAllowed)
                .forEach(test -> {
                    // Matches are collected first and removed afterwards, because removing from
                    // the set while iterating it would raise a ConcurrentModificationException.
                    Set<TestRunDefectTraceabilityBean> defectsToRemove = Sets.newHashSet();
                    test.getDefectsFromTest().forEach(defect -> {
                        // The comparison is by key and null-safe, so a defect with a null key
                        // matches a requirement whose key is also null.
                        if(StringUtils.equals(status.getIssueKey(), defect.getKey())){
                            defectsToRemove.add(defect);
                        }
                    });
                    // The set returned by getDefectsFromTest is changed in place, so it must be
                    // mutable.
                    test.getDefectsFromTest().removeAll(defectsToRemove);
                });

        // remove defects already linked from test runs
        status.getTestIssues().stream()
                .filter(ReportTestIssueBean::isAllowed)
                .forEach(test -> {
                    // A test defect is dropped when any run defect has the same key. For example,
                    // if a run and a test both list a defect with the same key, the report shows
                    // it only under the run.
                    Set<TestRunDefectTraceabilityBean> defectsToRemove = Sets.newHashSet();
                    defectsFromTestRuns.forEach(defectFromRun ->
                            test.getDefectsFromTest().forEach(defect -> {
                                if(StringUtils.equals(defect.getKey(), defectFromRun.getKey())) {
                                    defectsToRemove.add(defect);
                                }
                            }));
                    test.getDefectsFromTest().removeAll(defectsToRemove);
                });

        // Without a version there is nothing to compare affected versions against, so the version
        // step is skipped.
        if(version == null) {
            return;
        }

        // filter by version
        status.getTestIssues().stream()
                .filter(ReportTestIssueBean::isAllowed)
                .forEach(test -> {
                    Set<TestRunDefectTraceabilityBean> defectsToRemove = Sets.newHashSet();
                    test.getDefectsFromTest().forEach(defect -> {
                        // Not-allowed defects are neither checked nor removed here, so they stay
                        // for hasExcludedItems and filterAllowedItems to handle.
                        if(!defect.isAllowed()) {
                            return;
                        }

                        // A defect with no id, or one whose issue cannot be loaded, falls to false
                        // and is removed.
                        boolean includeDefect = Optional.ofNullable(defect.getId())
                                .map(issueManager::getIssueObject)
                                .map(defectIssue -> affectsVersion(defectIssue, version))
                                .orElse(false);

                        if(!includeDefect) {
                            defectsToRemove.add(defect);
                        }
                    });
                    test.getDefectsFromTest().removeAll(defectsToRemove);
                });
    }

    /**
     * Versions are matched by name, not by id, so a same-named version of another project also
     * counts as a match.
     */
    private boolean affectsVersion(Issue defectIssue, Version version) {
        return defectIssue.getAffectedVersions().stream().anyMatch(aV -> aV.getName().equals(version.getName()));
    }

    /**
     * Only allowed beans get user maps.
     */
    private void resolveUsers(List<ReportRequirementStatusBean> reportBeans) {
        reportBeans.stream()
                .filter(ReportRequirementStatusBean::isAllowed)
                .forEach(this::resolveBeanUsers);
    }

    /**
     * Each bean gets its own maps, so an executor who appears under several beans is looked up
     * once per bean.
     */
    private void resolveBeanUsers(ReportRequirementStatusBean reportBean) {
        Map<String, String> userKeyToUsernameMap = Maps.newHashMap();
        Map<String, Boolean> isUserActiveMap = Maps.newHashMap();

        collectExecutors(reportBean)
                .forEach(executor -> resolveUser(executor, userKeyToUsernameMap, isUserActiveMap));

        reportBean.setUserKeyToUsernameMap(userKeyToUsernameMap);
        reportBean.setIsUserActiveMap(isUserActiveMap);
    }

    /**
     * Every run's defect list is replaced, even for runs that are not allowed. A defect with no id,
     * or whose issue cannot be loaded, counts as outside the version and is dropped, as in
     * filterByVersion.
     */
    private void filterDefectsByVersion(ReportRequirementStatusBean reportRequirementStatusBean, final Version v) {

        // Keys are read and then looked up again with get; the runs themselves are changed, while
        // the map is left as it is.
        Map<Issue,List<TestRunTraceabilityBean>> groupedRuns = reportRequirementStatusBean.getStatusCount().getGroupedTestRuns();
        for (Issue i : groupedRuns.keySet()) {
            List<TestRunTraceabilityBean> runList = groupedRuns.get(i);
            for (TestRunTraceabilityBean r : runList) {
                List<TestRunDefectTraceabilityBean> filteredDefects = Lists.newArrayList();

                for (TestRunDefectTraceabilityBean defect : r.getDefects()) {
                    // A defect with no id is skipped without calling the issue manager.
                    Issue defectIssue = defect.getId() == null ? null : issueManager.getIssueObject(defect.getId());
                    // Defects whose issue is missing are left out of the new list.
                    if (defectIssue == null) continue;
                    boolean found = false;
                    // The loop ends at the first affected version whose name matches.
                    for (Iterator<Version> iterator = defectIssue.getAffectedVersions().iterator(); (iterator.hasNext()&&!found); ) {
                        Version vv = iterator.next();
                        // Objects.equals also treats two null names as a match.
                        if(Objects.equals(vv.getName(),v.getName()))
                            found = true;
                    }
                    if (found)  filteredDefects.add(defect);
                }


                // The new list is set even when it is empty, so a run whose defects all fall
                // outside the version ends up with no defects.
                r.setDefects(filteredDefects);
            }
        }
        // Called once after all runs of this bean have their new defect lists.
        reportRequirementStatusBean.getStatusCount().refreshOverallGroupedTestRuns();
    }

    /**
     * Returns the distinct, non-null executor keys over every run in every group, whether the run
     * is allowed or not.
     */
    private Set<String> collectExecutors(ReportRequirementStatusBean reportBean) {
        return reportBean.getStatusCount().getGroupedTestRuns().entrySet().stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(TestRunTraceabilityBean::getExecutedBy)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet())
                        .stream())
                .collect(Collectors.toSet());
    }

    /**
     * An executor key found as a user maps to that user's username and true; a key with no user
     * gets only false and no username entry, so readers of the username map must handle a missing
     * key.
     */
    private void resolveUser(String executor, Map<String, String> userKeyToUsernameMap, Map<String, Boolean> isUserActiveMap) {
        Optional<ApplicationUser> possibleUser = UserUtil.getUserByKey(executor);
        if(possibleUser.isPresent()) {
            userKeyToUsernameMap.put(executor,possibleUser.get().getUsername());
            isUserActiveMap.put(executor, true);
        } else {
            isUserActiveMap.put(executor, false);
        }
    }
}
