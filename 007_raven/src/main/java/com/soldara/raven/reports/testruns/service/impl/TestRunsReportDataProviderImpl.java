package com.soldara.raven.reports.testruns.service.impl;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.exception.InvalidTestRunException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.reports.ReportDataHelper;
import com.soldara.raven.reports.testruns.beans.TestRunsReportBean;
import com.soldara.raven.reports.testruns.beans.TestRunsReportCSVCustomFieldBean;
import com.soldara.raven.reports.testruns.service.TestRunsReportDataProvider;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the rows of the test runs report: one row per unarchived test run, the newest run (highest
 * id) first, with its test, its test execution and the run's own status, people, dates, elapsed time
 * and Jira defects. Each row carries the paging of the whole result.
 */
public class TestRunsReportDataProviderImpl implements TestRunsReportDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(TestRunsReportDataProviderImpl.class);

    private static final String NO_VALUE = "-";
    /**
     * A page size of -1 means no paging: every matching run becomes a row, and each row then
     * reports the total as its page size.
     */
    private static final int ALL_RESULTS = -1;

    private final IssueSearcher issueSearcher;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestRunRepository testRunRepository;
    private final TestRunManager testRunManager;
    private final TestStatusManager testStatusManager;
    private final DefectManager defectManager;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final RavenFieldManager fieldManager;
    private final DatasetMementoManager datasetMementoManager;
    private final ExecutionStatusBeanFactory executionStatusBeanFactory;
    private final ReportService reportService;
    private final JiraBaseUrls jiraBaseUrls;

    public TestRunsReportDataProviderImpl(final IssueSearcher issueSearcher, final IssueManager issueManager,
                                          final RavenIssueTypeService issueTypeService,
                                          final RavenIssueLinkManager issueLinkManager,
                                          final TestRunRepository testRunRepository, final TestRunManager testRunManager,
                                          final TestStatusManager testStatusManager, final DefectManager defectManager,
                                          final RavenCustomFieldValueProvider customFieldValueProvider,
                                          final RavenFieldManager fieldManager,
                                          final DatasetMementoManager datasetMementoManager,
                                          final ExecutionStatusBeanFactory executionStatusBeanFactory,
                                          final ReportService reportService, final JiraBaseUrls jiraBaseUrls) {
        this.issueSearcher = issueSearcher;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.issueLinkManager = issueLinkManager;
        this.testRunRepository = testRunRepository;
        this.testRunManager = testRunManager;
        this.testStatusManager = testStatusManager;
        this.defectManager = defectManager;
        this.customFieldValueProvider = customFieldValueProvider;
        this.fieldManager = fieldManager;
        this.datasetMementoManager = datasetMementoManager;
        this.executionStatusBeanFactory = executionStatusBeanFactory;
        this.reportService = reportService;
        this.jiraBaseUrls = jiraBaseUrls;
    }

    @Override
    public Object getTestRunsReport(final List<String> projectKeys, final String testPlan, final String fixVersion,
                                    final String revision, final String testContains, final String testExecutionContains,
                                    final String testRunAssignee, final String testRunStatus, final String testPriority,
                                    final String testComponent, final String testEnvironment, final String executedBy,
                                    final int start, final int pageSize, final boolean showCustomFields,
                                    final boolean showIterationsProgress) throws SearchException {
        return fetchFromFilters(projectKeys, testPlan, fixVersion, revision, testContains, testExecutionContains,
                testRunAssignee, testRunStatus, testPriority, testComponent, testEnvironment, executedBy, start, pageSize,
                showCustomFields, showIterationsProgress);
    }

    @Override
    public Object getTestRunsReportFromSavedFilter(final Long projectId, final String savedFilter, final int start,
                                                   final int pageSize, final boolean showCustomFields,
                                                   final boolean showIterationsProgress) throws SearchException {
        return fetchFromSavedFilter(projectId, savedFilter, start, pageSize, showCustomFields, showIterationsProgress);
    }

    @Override
    public List<TestRunsReportBean> fetchFromFilters(final List<String> projectKeys, final String testPlan,
                                                     final String fixVersion, final String revision,
                                                     final String testContains, final String testExecutionContains,
                                                     final String testRunAssignee, final String testRunStatus,
                                                     final String testPriority, final String testComponent,
                                                     final String testEnvironment, final String executedBy,
                                                     final int start, final int pageSize, final boolean showCustomFields,
                                                     final boolean showIterationsProgress) throws SearchException {
        // The status is checked first: an unknown status fails the report rather than finding nothing.
        final TestRunStatus status = StringUtils.isBlank(testRunStatus) ? null : findStatus(testRunStatus);

        // Clauses are joined with AND, so each one added narrows the search.
        final JqlClauseBuilder where = JqlQueryBuilder.newBuilder().where().defaultAnd();
        // With no project keys, the search spans every project the current user can see.
        if (projectKeys != null && !projectKeys.isEmpty()) {
            where.project(projectKeys.toArray(new String[0]));
        }
        // Only the project and issue types go into JQL; every other filter below runs in memory on
        // the issues found, so the whole result is loaded first.
        Stream<Issue> executions = search(where, RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION).stream();
        if (StringUtils.isNotBlank(testPlan)) {
            // An unknown key, or one that is not a test plan, gives an empty set, so every
            // execution is dropped and the report is empty.
            final Set<Long> executionIds = getTestPlanExecutionIds(testPlan);
            executions = executions.filter(execution -> executionIds.contains(execution.getId()));
        }
        if (StringUtils.isNotBlank(fixVersion)) {
            // Fix version names are compared exactly, case included.
            executions = executions.filter(execution -> ReportDataHelper.names(execution.getFixVersions(), Version::getName).contains(fixVersion));
        }
        if (StringUtils.isNotBlank(revision)) {
            // Both sides are trimmed; an execution without a revision never matches.
            executions = executions.filter(execution -> revision.trim().equals(getRevision(execution)));
        }
        if (StringUtils.isNotBlank(testExecutionContains)) {
            executions = executions.filter(execution -> contains(execution, testExecutionContains));
        }
        if (StringUtils.isNotBlank(testEnvironment)) {
            executions = executions.filter(execution -> customFieldValueProvider.getTestEnvironmentNames(execution).stream().anyMatch(testEnvironment::equalsIgnoreCase));
        }
        // Search order is kept and a repeated id keeps its first issue. withIssues later adds the
        // runs' tests to this same map, and the test filters below look them up here.
        final Map<Long, Issue> issuesById = executions.collect(Collectors.toMap(Issue::getId, issue -> issue, (first, second) -> first, LinkedHashMap::new));
        // With no executions left, the repository is not queried at all.
        final List<TestRun> runs = issuesById.isEmpty() ? Collections.emptyList()
                : testRunRepository.findByExecutions(new ArrayList<>(issuesById.keySet()), null, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);

        // This must come before the test filters: they call issuesById.get(...) on the test id
        // without a null check and would fail on a test not yet loaded.
        Stream<TestRun> matching = withIssues(runs, issuesById).stream();
        if (status != null) {
            matching = matching.filter(run -> run.getStatus() == status.getId());
        }
        if (StringUtils.isNotBlank(testContains)) {
            matching = matching.filter(run -> contains(issuesById.get(run.getTestIssueId()), testContains));
        }
        if (StringUtils.isNotBlank(testPriority)) {
            // A test without a priority never matches. Names are compared exactly, case included.
            matching = matching.filter(run -> Optional.ofNullable(issuesById.get(run.getTestIssueId()).getPriority())
                    .map(IssueConstant::getName)
                    .filter(testPriority::equals)
                    .isPresent());
        }
        if (StringUtils.isNotBlank(testComponent)) {
            matching = matching.filter(run -> ReportDataHelper.names(issuesById.get(run.getTestIssueId()).getComponents(), ProjectComponent::getName)
                    .contains(testComponent));
        }
        if (StringUtils.isNotBlank(testRunAssignee)) {
            // The assignee is resolved against the run's own execution and matched on the user
            // name, not the display name, ignoring case.
            matching = matching.filter(run -> hasName(testRunManager.getAssigneeUser(run, issuesById.get(run.getTestExecIssue())), testRunAssignee));
        }
        if (StringUtils.isNotBlank(executedBy)) {
            // A run whose executor is not a known user never matches, even if its stored user text
            // equals the filter.
            matching = matching.filter(run -> hasName(testRunManager.getUser(run), executedBy));
        }
        // Paging happens only after all filtering, so the total counts matching runs, not a single
        // page.
        return buildBeans(matching.collect(Collectors.toList()), issuesById, start, pageSize, showCustomFields, showIterationsProgress);
    }

    @Override
    public List<TestRunsReportBean> fetchFromSavedFilter(final Long projectId, final String savedFilter, final int start,
                                                         final int pageSize, final boolean showCustomFields,
                                                         final boolean showIterationsProgress) throws SearchException {
        final JqlClauseBuilder where = JqlQueryBuilder.newBuilder().where().defaultAnd().savedFilter(savedFilter);
        // A single-project report keeps to its project; a cross-project one takes all the filter finds.
        if (projectId != null && !reportService.isCrossProjectReport()) {
            where.project(projectId);
        }
        final Map<Long, Issue> issuesById = new LinkedHashMap<>();
        // Tests and test executions are fetched in one search and told apart afterwards.
        search(where, RavenIssueType.TEST, RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION)
                .forEach(issue -> issuesById.put(issue.getId(), issue));

        final List<Long> executionIds = issuesById.values().stream()
                .filter(issueTypeService::isExecutionIssue)
                .map(Issue::getId)
                .collect(Collectors.toList());
        final Long[] testIds = issuesById.values().stream()
                .filter(issueTypeService::isTest)
                .map(Issue::getId)
                .toArray(Long[]::new);

        // The runs of the filter's test executions and of its tests; a run found both ways counts once.
        final Map<Integer, TestRun> runsById = new LinkedHashMap<>();
        // Runs of executions go in first, so for a run found both ways the execution query's copy
        // is kept. Each query is skipped when it has no ids.
        if (!executionIds.isEmpty()) {
            testRunRepository.findByExecutions(executionIds, null, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY)
                    .forEach(run -> runsById.putIfAbsent(run.getID(), run));
        }
        if (testIds.length > 0) {
            testRunRepository.findByTests(testIds, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY)
                    .forEach(run -> runsById.putIfAbsent(run.getID(), run));
        }
        // withIssues fills in the issues these runs need but the filter did not find, such as the
        // execution of a run reached only through its test.
        return buildBeans(withIssues(new ArrayList<>(runsById.values()), issuesById), issuesById, start, pageSize,
                showCustomFields, showIterationsProgress);
    }

    /**
     * The issues of the given Raven issue types the where clause finds, for the current user.
     */
    private List<Issue> search(final JqlClauseBuilder where, final RavenIssueType... issueTypes) throws SearchException {
        // Raven types that are not set up in this instance are dropped.
        final String[] issueTypeIds = Stream.of(issueTypes)
                .map(issueTypeService::safeGetIssueType)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(IssueConstant::getId)
                .toArray(String[]::new);
        // When none of the types exist, nothing is searched and no issue is returned.
        if (issueTypeIds.length == 0) {
            return Collections.emptyList();
        }
        // All matches are fetched at once; paging is done later, in buildBeans.
        return issueSearcher.searchIssues(where.issueType(issueTypeIds).buildQuery(), UserUtil.getLoggedInUser(),
                PagerFilter.getUnlimitedFilter());
    }

    /**
     * The runs, after adding the tests and test executions they need to the issues by id.
     *
     * @throws InvalidTestRunException when the test or the test execution of a run does not exist
     */
    private List<TestRun> withIssues(final List<TestRun> runs, final Map<Long, Issue> issuesById) {
        // A null id is kept in the set on purpose, so the check below can fail on it.
        final Set<Long> missingIds = runs.stream()
                .flatMap(run -> Stream.of(run.getTestIssueId(), run.getTestExecIssue()))
                .filter(id -> id == null || !issuesById.containsKey(id))
                .collect(Collectors.toSet());
        // One run with no test or no test execution fails the whole report.
        if (missingIds.contains(null)) {
            throw new InvalidTestRunException("A test run has no test or no test execution");
        }
        if (!missingIds.isEmpty()) {
            // The missing issues are loaded in a single call. Ids that find no issue are simply
            // skipped here and caught by the loop below.
            issueManager.getIssueObjects(missingIds).stream()
                    .filter(Objects::nonNull)
                    .forEach(issue -> issuesById.put(issue.getId(), issue));
        }
        // After this loop, every run's test and execution are in the map; buildBeans and buildBean
        // rely on that and do not check for null.
        for (TestRun run : runs) {
            if (!issuesById.containsKey(run.getTestIssueId()) || !issuesById.containsKey(run.getTestExecIssue())) {
                throw new InvalidTestRunException("The test or the test execution of the test run " + run.getID() + " does not exist");
            }
        }
        return runs;
    }

    private TestRunStatus findStatus(final String name) {
        final TestRunStatus status = testStatusManager.getStatus(name);
        // An unknown status name throws rather than matching no runs.
        if (status == null) {
            throw new NoSuchElementException("There is no test run status " + name);
        }
        return status;
    }

    /**
     * The ids of the test executions of the test plan of that key; none when there is no such test plan.
     */
    private Set<Long> getTestPlanExecutionIds(final String testPlanKey) {
        final Issue testPlan = issueManager.getIssueObject(testPlanKey);
        if (testPlan == null || !issueTypeService.isTestPlan(testPlan)) {
            return Collections.emptySet();
        }
        // Test executions point to their plan, so the plan's inward links of this type are its
        // executions. Archived executions are left out.
        return issueLinkManager.getInwardLinkedUnarchivedIssues(testPlan, RavenIssueLinkType.TESTEXECUTION_TESTPLAN).stream()
                .filter(Objects::nonNull)
                .map(Issue::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Whether the text is the issue's key or is in its summary, ignoring case and surrounding blanks.
     */
    private static boolean contains(final Issue issue, final String text) {
        final String searched = text.trim();
        // The key must match whole; the summary only has to contain the text. For example, "abc-1"
        // matches key ABC-1 but not ABC-12, unless ABC-12's summary contains "abc-1". A null
        // summary never matches.
        return searched.equalsIgnoreCase(issue.getKey()) || StringUtils.containsIgnoreCase(issue.getSummary(), searched);
    }

    private static boolean hasName(final ApplicationUser user, final String userName) {
        // The comparison uses the login name, not the display name. A null user never matches.
        return user != null && userName.equalsIgnoreCase(user.getName());
    }

    /**
     * The page of the runs, newest first, as report rows.
     */
    private List<TestRunsReportBean> buildBeans(final List<TestRun> runs, final Map<Long, Issue> issuesById, final int start,
                                                final int pageSize, final boolean showCustomFields,
                                                final boolean showIterationsProgress) {
        // A higher id means a newer run.
        final List<TestRun> sorted = runs.stream()
                .sorted(Comparator.comparingInt(TestRun::getID).reversed())
                .collect(Collectors.toList());
        final int total = sorted.size();
        // start is clamped to 0..total. For example, with 25 runs, start 20 and page size 10 give
        // rows 20 to 24; start 30 gives no rows. A negative page size other than -1 also gives no
        // rows.
        final int from = Math.max(0, Math.min(start, total));
        final int to = pageSize == ALL_RESULTS ? total : Math.min(total, from + Math.max(0, pageSize));
        // This is the id of the newest run in the whole result, not just this page.
        final Integer firstId = sorted.isEmpty() ? null : sorted.get(0).getID();

        // Runs of the same execution share one set of execution columns, so the links and fields
        // are read only once per execution.
        final Map<Long, ExecutionColumns> executionColumns = new HashMap<>();
        final List<TestRunsReportBean> beans = new ArrayList<>();
        for (TestRun run : sorted.subList(from, to)) {
            final Issue execution = issuesById.get(run.getTestExecIssue());
            final ExecutionColumns columns = executionColumns.computeIfAbsent(execution.getId(), id -> new ExecutionColumns(execution));
            final TestRunsReportBean bean = buildBean(run, issuesById.get(run.getTestIssueId()), execution, columns,
                    showCustomFields, showIterationsProgress);
            bean.setFirstID(firstId);
            // This is the start as requested, before clamping.
            bean.setStart(start);
            bean.setPageSize(pageSize == ALL_RESULTS ? total : pageSize);
            bean.setTotal(total);
            beans.add(bean);
        }
        return beans;
    }

    private TestRunsReportBean buildBean(final TestRun run, final Issue test, final Issue execution, final ExecutionColumns columns,
                                         final boolean showCustomFields, final boolean showIterationsProgress) {
        final TestRunsReportBean bean = new TestRunsReportBean(test.getKey(), execution.getKey());
        bean.setTestRunID(run.getID());
        bean.setTestSummary(test.getSummary());
        // A run whose test type or version can't be read still gets a row, with that column left
        // null.
        bean.setTestType(orNull(() -> testRunManager.getTestTypeName(run, null), "test type", run));
        bean.setTestVersion(orNull(() -> testRunManager.getTestVersionName(run), "test version", run));
        bean.setComponents(ReportDataHelper.names(test.getComponents(), ProjectComponent::getName));
        if (test.getPriority() != null) {
            bean.setTestPriority(test.getPriority().getName());
            bean.setTestPriorityIconUrl(test.getPriority().getCompleteIconUrl());
        }

        // Each row gets its own list. The plan keys and fix versions below are shared by every row
        // of the execution.
        bean.setTestEnvironements(new ArrayList<>(columns.environments));
        bean.setTestEnvironmentJqlModel(columns.environmentJqlModel);
        bean.setTestPlanKey(columns.testPlanKeys);
        bean.setFixVersions(columns.fixVersions);
        bean.setTestExecutionRevision(columns.revision);

        final TestRunStatus status = ReportDataHelper.statusOf(testStatusManager, run);
        bean.setTestRunStatus(status.getName());
        bean.setTestRunStatusColor(status.getColor());

        final ApplicationUser assignee = testRunManager.getAssigneeUser(run, execution);
        bean.setAssignee(assignee == null ? null : assignee.getDisplayName());
        final ApplicationUser executor = testRunManager.getUser(run);
        // A run whose executor is not a known user shows the stored user text, or "-" when it is
        // blank. The username column then holds that raw text.
        bean.setExecutedByUserExists(executor != null);
        if (executor != null) {
            bean.setExecutedBy(executor.getDisplayName());
            bean.setExecutedByUsername(executor.getName());
        } else {
            bean.setExecutedBy(StringUtils.defaultIfBlank(run.getUser(), NO_VALUE));
            bean.setExecutedByUsername(run.getUser());
        }

        bean.setStartDate(formatDate(run.getStartDate()));
        bean.setEndDate(formatDate(run.getFinishDate()));
        final Long elapsed = testRunManager.getElapsedTime(run);
        // A missing elapsed time is shown as zero.
        bean.setElapsedTime(testRunManager.formatTimeSpan(elapsed == null ? 0L : elapsed));
        bean.setTimeString(testRunManager.formatDuration(elapsed == null ? 0L : elapsed));
        bean.setTimeTrackingRunning(testRunManager.isTimeTrackingStarted(run));

        // Sorted sets hold distinct keys, so the counts below count each defect once and the links
        // list them in key order.
        final Set<String> openDefectKeys = new TreeSet<>();
        final Set<String> closedDefectKeys = new TreeSet<>();
        ReportDataHelper.collectDefects(defectManager, issueManager, Collections.singletonList(run), openDefectKeys, closedDefectKeys);
        bean.setOpenDefects((long) openDefectKeys.size());
        bean.setOpenDefectsLink(ReportDataHelper.searchLink(jiraBaseUrls, openDefectKeys));
        bean.setClosedDefects((long) closedDefectKeys.size());
        bean.setClosedDefectsLinks(ReportDataHelper.searchLink(jiraBaseUrls, closedDefectKeys));

        if (showCustomFields) {
            // Null when the run has no custom field values.
            bean.setFieldValuesBean(fieldManager.getRunFieldValues(run).orElse((FieldValuesBean) null));
            bean.setTestRunsCustomFieldsCSVBean(fieldManager.getRunCustomFields(run)
                    .orElse(Collections.emptyList()).stream()
                    .map(field -> new TestRunsReportCSVCustomFieldBean(field.getName(), field.getValue()))
                    .collect(Collectors.toList()));
        }
        if (showIterationsProgress) {
            final List<TestRunIteration> iterations = datasetMementoManager.getIterations(run.getID());
            // A run without iterations gets no progress bar, not an empty one.
            if (!iterations.isEmpty()) {
                bean.setIterationsProgress(executionStatusBeanFactory.createStatusBarFromIterations(iterations));
            }
        }
        return bean;
    }

    /**
     * The value, null when it cannot be worked out for the run (such as a run whose test version is gone).
     */
    private String orNull(final Supplier<String> value, final String what, final TestRun run) {
        try {
            return value.get();
        } catch (RuntimeException e) {
            // Only runtime exceptions are swallowed, and they are logged at debug level only.
            logger.debug("No {} for test run {}", what, run.getID(), e);
            return null;
        }
    }

    private static String formatDate(final Date date) {
        // A missing date is shown as "-".
        return date == null ? NO_VALUE : RavenDateFormatter.getInstance().formatRelative(date);
    }

    private String getRevision(final Issue execution) {
        final CustomField revisionField = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
        // When the revision field is missing, the revision is null for every execution.
        final Object value = revisionField == null ? null : execution.getCustomFieldValue(revisionField);
        return value == null ? null : value.toString().trim();
    }


    /**
     * The columns of a test execution, worked out once for all of its runs.
     */
    private final class ExecutionColumns {

        private final Set<String> environments;
        private final String environmentJqlModel;
        private final List<String> testPlanKeys;
        private final List<String> fixVersions;
        private final String revision;

        private ExecutionColumns(final Issue execution) {
            this.environments = customFieldValueProvider.getTestEnvironmentNames(execution);
            this.testPlanKeys = issueLinkManager.getOutwardLinkedUnarchivedIssues(execution, RavenIssueLinkType.TESTEXECUTION_TESTPLAN).stream()
                    .filter(Objects::nonNull)
                    .map(Issue::getKey)
                    .collect(Collectors.toList());
            this.fixVersions = ReportDataHelper.names(execution.getFixVersions(), Version::getName);
            // A blank revision is shown as "-".
            this.revision = StringUtils.defaultIfBlank(getRevision(execution), NO_VALUE);
            // This value does not depend on the execution; it is still stored with each
            // execution's columns.
            this.environmentJqlModel = ReportDataHelper.environmentJqlModel(issueTypeService);
        }
    }
}
