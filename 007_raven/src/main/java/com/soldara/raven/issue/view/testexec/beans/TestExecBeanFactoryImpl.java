package com.soldara.raven.issue.view.testexec.beans;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.user.UserBeanFactory;
import com.soldara.raven.beans.user.UserJsonBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTableResult;
import com.soldara.raven.datatable.TestRunDataTable;
import com.soldara.raven.datatable.dynamicfilter.TestRunFiltersHelper;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;
import com.soldara.raven.layout.columns.testrun.NativeTestRunColumnLayoutItem;
import com.soldara.raven.layout.columns.testrun.TestRunColumnLayoutManager;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.model.TestType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunCustomFieldsValidationService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.TestRunUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.workflow.TestRunStatusWorkflowProvider;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the beans of a Test Execution's tests panel. The rows are the execution's (not archived) test runs: their
 * tests must match the JQL filter, the search text and the issue column filters, the runs the test run filters
 * (test set, status, assignee, executed by, dates, defects, components); they are sorted by the issue columns, the
 * rank or the status, and cut to the page. Each row carries the columns of the user's test run column layout of
 * the execution's project.
 */
public class TestExecBeanFactoryImpl implements TestExecBeanFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TestExecBeanFactoryImpl.class);

    /**
     * The test types that can be executed from the exploratory app, when its link is enabled.
     */
    private static final Set<TestType> XEA_TEST_TYPES = Collections.unmodifiableSet(EnumSet.of(TestType.GENERIC, TestType.OTHER, TestType.MANUAL));

    private final ExecutionStatusBeanFactory executionStatusBeanFactory;
    private final TestRunManager testRunManager;
    private final TestRunRepository testRunRepository;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestStatusManager testStatusManager;
    private final TestRunStatusWorkflowProvider workflowProvider;
    private final PermissionService permissionService;
    private final TestRunColumnLayoutManager columnLayoutManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final RavenFieldManager ravenFieldManager;
    private final TestRunCustomFieldsValidationService customFieldsValidationService;
    private final DefectManager defectManager;
    private final RavenConfiguration configuration;
    private final UserBeanFactory userBeanFactory;
    private final RavenUserPreferences userPreferences;
    private final DataSetFactory dataSetFactory;
    private final CustomFieldManager customFieldManager;
    private final FieldManager fieldManager;
    private final RavenIssueLinkManager issueLinkManager;
    private final IssueSearcher issueSearcher;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;

    //CHECKSTYLE:OFF
    public TestExecBeanFactoryImpl(final ExecutionStatusBeanFactory executionStatusBeanFactory,
                                   final TestRunManager testRunManager,
                                   final TestRunRepository testRunRepository,
                                   final IssueManager issueManager,
                                   final RavenIssueTypeService issueTypeService,
                                   final TestStatusManager testStatusManager,
                                   final TestRunStatusWorkflowProvider workflowProvider,
                                   final PermissionService permissionService,
                                   final TestRunColumnLayoutManager columnLayoutManager,
                                   final FieldLayoutManager fieldLayoutManager,
                                   final RavenFieldManager ravenFieldManager,
                                   final TestRunCustomFieldsValidationService customFieldsValidationService,
                                   final DefectManager defectManager,
                                   final RavenConfiguration configuration,
                                   final UserBeanFactory userBeanFactory,
                                   final RavenUserPreferences userPreferences,
                                   final DataSetFactory dataSetFactory,
                                   final CustomFieldManager customFieldManager,
                                   final FieldManager fieldManager,
                                   final RavenIssueLinkManager issueLinkManager,
                                   final IssueSearcher issueSearcher,
                                   final DateTimeFormatterFactory dateTimeFormatterFactory) {
        this.executionStatusBeanFactory = executionStatusBeanFactory;
        this.testRunManager = testRunManager;
        this.testRunRepository = testRunRepository;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.testStatusManager = testStatusManager;
        this.workflowProvider = workflowProvider;
        this.permissionService = permissionService;
        this.columnLayoutManager = columnLayoutManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.ravenFieldManager = ravenFieldManager;
        this.customFieldsValidationService = customFieldsValidationService;
        this.defectManager = defectManager;
        this.configuration = configuration;
        this.userBeanFactory = userBeanFactory;
        this.userPreferences = userPreferences;
        this.dataSetFactory = dataSetFactory;
        this.customFieldManager = customFieldManager;
        this.fieldManager = fieldManager;
        this.issueLinkManager = issueLinkManager;
        this.issueSearcher = issueSearcher;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
    }
    //CHECKSTYLE:ON

    /**
     * The status bar of the execution's not archived test runs.
     */
    @Override
    public ExecStatusBarBean createStatusBar(final Issue testExec) {
        return executionStatusBeanFactory.createStatusBar(testExec);
    }

    /**
     * As {@link #createStatusBar}; null when the issue is no Test Execution (nor Sub Test Execution).
     */
    @Override
    public ExecStatusBarBean createStatusBarBean(final Issue testExec) {
        if (!isTestExecution(testExec)) {
            return null;
        }
        return createStatusBar(testExec);
    }

    /**
     * One page of the execution's test runs. The totals count the not archived runs; the archived ones are
     * counted apart. The status bar goes with the page as its meta data, and the aggregates map each matching
     * test's key to its run id.
     *
     * @param filterValues the panel's raw filter state; it is already applied to the options
     */
    @Override
    public DataWrapperBean<TestExecTestBean> createDataWrapper(final Issue testExec, final int echo, final DataTableOptions options,
                                                               final ExecStatusBarBean statusBar, final String jqlFilter,
                                                               final String filterValues, final String filterError) {
        final List<TestRunAdapter> testRuns = testRunManager.getTestRunAdaptersForExecution(testExec, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);
        // The archived runs are only counted. They are never rows of the page.
        final int archived = testRunManager.getTestRunAdaptersForExecution(testExec, ArchiveFilterMode.ARCHIVED_ENTITIES_ONLY).size();
        LOG.debug("Building the tests of {}: {} test runs, {} archived, filters '{}', JQL '{}'", testExec.getKey(), testRuns.size(),
                archived, filterValues, jqlFilter);

        // The JQL narrows the runs before the data table applies the options, so both the filtered
        // count and the page reflect it.
        final List<TestRunAdapter> candidates = filterByJql(testRuns, jqlFilter);
        final DataTableResult<TestRunAdapter> result = createDataTable().fetch(options, candidates);

        // The layout is resolved once per page, not once per row.
        final List<ColumnLayoutItem> columns = getUserColumns(testExec.getProjectObject());
        final List<TestExecTestBean> entries = result.getRows().stream()
                .map(adapter -> createBean(adapter.getTestRun(), adapter.getTestIssue(), testExec, columns))
                .collect(Collectors.toList());

        // Without a page length the whole filtered set counts as one page. For example, 42
        // matching runs give a display length of 42.
        final int displayLength = options.getPositionLength() == null ? result.getFiltered() : options.getPositionLength();
        // The total is the not archived runs before any filter. For example, 50 runs of which 42
        // pass the JQL and filters give total 50 and filtered 42. A null filter error becomes an
        // empty string.
        final DataWrapperBean<TestExecTestBean> wrapper = new DataWrapperBean<>(echo, testRuns.size(), result.getFiltered(), displayLength,
                options.getPositionStart(), entries, result.getAggregates(), StringUtils.defaultString(filterError), archived);
        wrapper.setMeta(statusBar);
        return wrapper;
    }

    /**
     * The row of the test's run in the execution; null when the test has no run there.
     */
    @Override
    public TestExecTestBean createTestExecTestBean(final Issue testExec, final Issue test) {
        // Either issue being null skips the lookup and yields null.
        final TestRun testRun = testExec == null || test == null ? null : testRunRepository.findTestRun(testExec.getId(), test.getId());
        if (testRun == null) {
            LOG.debug("No test run of {} in {}", test == null ? null : test.getKey(), testExec == null ? null : testExec.getKey());
            return null;
        }
        // testExec is not null here, because a run was only looked up when both issues were given.
        return createBean(testRun, test, testExec, getUserColumns(testExec.getProjectObject()));
    }

    /**
     * The rows of the runs, in their order, with the columns of the project's layout.
     */
    @Override
    public List<TestExecTestBean> createTestExecTestBeans(final List<TestRun> testRuns, final Project project) {
        // The empty result is immutable, so callers must not add to it.
        if (testRuns == null || testRuns.isEmpty()) {
            return Collections.emptyList();
        }
        final List<ColumnLayoutItem> columns = getUserColumns(project);
        // Runs of the same execution share one issue lookup. When getIssueObject returns null,
        // computeIfAbsent stores nothing, so that id is looked up again for each run and the rows
        // get a null execution.
        final Map<Long, Issue> testExecs = new LinkedHashMap<>();
        final List<TestExecTestBean> beans = new ArrayList<>(testRuns.size());
        for (TestRun testRun : testRuns) {
            final Issue testExec = testExecs.computeIfAbsent(testRun.getTestExecIssue(), issueManager::getIssueObject);
            // The test is looked up per run without caching. A missing test gives null, and
            // createBean then takes the key from the run.
            beans.add(createBean(testRun, issueManager.getIssueObject(testRun.getTestIssueId()), testExec, columns));
        }
        return beans;
    }

    /**
     * The filters the logged-in user saved for the execution's tests panel; empty when the execution is not found
     * or nothing was saved.
     */
    @Override
    public Optional<TestExecFiltersBean> findSavedFilters(final String testExecKey) {
        if (StringUtils.isBlank(testExecKey)) {
            return Optional.empty();
        }
        // The key is trimmed before the lookup.
        final Issue testExec = issueManager.getIssueObject(testExecKey.trim());
        if (testExec == null) {
            return Optional.empty();
        }
        final Pair<String, String> saved = userPreferences.getFilterPreference(UserUtil.getLoggedInUser(), testExec.getId());
        // Only both sides blank counts as nothing saved. One non-blank side is enough, and the
        // other side is passed on as stored.
        if (saved == null || (StringUtils.isBlank(saved.getLeft()) && StringUtils.isBlank(saved.getRight()))) {
            return Optional.empty();
        }
        return Optional.of(new TestExecFiltersBean(saved.getLeft(), saved.getRight()));
    }

    /**
     * The choices of the panel's filters: every test run status, and the logged-in user.
     */
    @Override
    public TestExecFiltersBean createFiltersBean() {
        final ApplicationUser user = UserUtil.getLoggedInUser();
        // Without a logged-in user the current user choice is null.
        final UserJsonBean currentUser = user == null ? null : userBeanFactory.createBean(user, user, true);
        // Null statuses are dropped.
        final List<TestRunStatusBean> statuses = testStatusManager.getAllStatuses().stream()
                .filter(Objects::nonNull)
                .map(TestRunStatusBean::new)
                .collect(Collectors.toList());
        return new TestExecFiltersBean(currentUser, statuses);
    }

    private boolean isTestExecution(final Issue issue) {
        // A null issue is no execution. Sub-task executions count as executions.
        return issue != null && (issueTypeService.isTestExecution(issue) || issueTypeService.isSubTaskTestExecution(issue));
    }

    private TestRunDataTable createDataTable() {
        // A new table is made per call, holding the logged-in user of the calling thread, so one
        // table is never shared between users.
        return new TestRunDataTable(customFieldManager, issueManager, fieldManager, issueLinkManager, UserUtil.getLoggedInUser(),
                testStatusManager, issueSearcher, new TestRunFiltersHelper(testStatusManager, testRunRepository));
    }

    /**
     * The runs whose tests match the JQL; all of them for a blank JQL.
     */
    private List<TestRunAdapter> filterByJql(final List<TestRunAdapter> testRuns, final String jqlFilter) {
        // The text "null", in any case and with surrounding spaces ignored, counts as a blank JQL.
        // With no runs there is nothing to search.
        if (testRuns.isEmpty() || StringUtils.isBlank(jqlFilter) || StringUtils.equalsIgnoreCase(jqlFilter.trim(), "null")) {
            return testRuns;
        }
        // Runs without a test id are left out of the search, so they never pass a non-blank JQL.
        final Set<Long> testIds = testRuns.stream().map(adapter -> adapter.getTestRun().getTestIssueId())
                .filter(Objects::nonNull).collect(Collectors.toCollection(HashSet::new));
        // The search takes default options, not the panel's. The panel's options apply afterwards
        // in the data table.
        final Set<Long> matching = dataSetFactory.createDataSet().searchIssuesWithJql(new DataTableOptions(), testIds, jqlFilter)
                .getRows().stream().map(Issue::getId).collect(Collectors.toSet());
        // The order of testRuns is kept. All runs of the same test pass or fail together.
        return testRuns.stream().filter(adapter -> matching.contains(adapter.getTestRun().getTestIssueId())).collect(Collectors.toList());
    }

    /**
     * The visible columns of the logged-in user's test run layout for the project.
     */
    private List<ColumnLayoutItem> getUserColumns(final Project project) {
        final ApplicationUser user = UserUtil.getLoggedInUser();
        return project == null ? columnLayoutManager.getColumnLayout(user).getVisibleColumnLayoutItems()
                : columnLayoutManager.getColumnLayout(user, project).getVisibleColumnLayoutItems();
    }

    private TestExecTestBean createBean(final TestRun testRun, final Issue test, final Issue testExec, final List<ColumnLayoutItem> columns) {
        // A test counts as existing only when it is present and created. Otherwise the key and
        // columns come from the run.
        final boolean exists = test != null && test.isCreated();
        final TestRunStatus status = getStatus(testRun);
        final ErrorCollection executeErrors = testRunManager.validateExecutable(testRun);
        final boolean canExecute = !executeErrors.hasAnyErrors();
        // All validation messages are joined with spaces: "A." and "B." give "A. B.". The message
        // is null when the run can be executed.
        final String disallowedMessage = canExecute ? null : StringUtils.join(executeErrors.getErrorMessages(), " ");
        final TestType testType = testRunManager.getTestKind(testRun);
        final ApplicationUser assignee = testRunManager.getAssignee2(testRun);
        final ApplicationUser user = UserUtil.getLoggedInUser();
        // A run without field values gets null.
        final FieldValuesBean entityValues = ravenFieldManager.getRunFieldValues(testRun).orElse(null);

        // The arguments must follow the constructor's order, and several neighbours are booleans,
        // so a swap still compiles. A missing test gets no columns. The exploratory link needs the
        // setting on and one of XEA_TEST_TYPES.
        return new TestExecTestBean(testRun.getID(),
                exists ? test.getKey() : testKeyOf(testRun),
                testRun.getTestIssueId(),
                testExec == null ? null : testExec.getProjectId(),
                testType,
                exists,
                testRun.getRank(),
                test == null ? Collections.emptyMap() : renderColumns(columns, testRun, test),
                new TestRunStatusBean(status),
                TestRunUtil.hasStarted(testRun),
                canExecute,
                getTransitions(testRun),
                assignee == null ? null : userBeanFactory.createBean(assignee, user),
                disallowedMessage,
                entityValues,
                !customFieldsValidationService.isValid(testRun),
                configuration.isShowXEAExecutionLink() && testType != null && XEA_TEST_TYPES.contains(testType),
                testRunManager.isAllowedToExecute(testRun));
    }

    /**
     * The key of a test that no longer exists: from the run's copy of the test, else the run's legacy key column.
     */
    private static String testKeyOf(final TestRun testRun) {
        // The run's copy of the test is used only when its key is not blank.
        if (testRun.getTestMemento() != null && StringUtils.isNotBlank(testRun.getTestMemento().getKey())) {
            return testRun.getTestMemento().getKey();
        }
        return testRun.getTestIssue();
    }

    /**
     * The status of the run; an unknown status id counts as TODO.
     */
    private TestRunStatus getStatus(final TestRun testRun) {
        return Optional.ofNullable(testStatusManager.getStatusById(testRun.getStatus())).orElse(NativeTestRunStatus.TODO);
    }

    /**
     * The statuses the workflow lets the run move to.
     */
    private List<TestRunStatusBean> getTransitions(final TestRun testRun) {
        final TestRunStatus[] allowed = workflowProvider.getWorkflow().getAllowedStatuses(testRun);
        // A null array from the workflow means no transitions. Null entries are dropped.
        if (allowed == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(allowed).filter(Objects::nonNull).map(TestRunStatusBean::new).collect(Collectors.toList());
    }

    /**
     * Column id to the column's HTML: the test's field view for field columns, the run's value for the test run
     * columns, in the layout's order.
     */
    private Map<String, String> renderColumns(final List<ColumnLayoutItem> columns, final TestRun testRun, final Issue test) {
        // Insertion order keeps the columns in the layout's order.
        final Map<String, String> values = new LinkedHashMap<>();
        final FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(test);
        for (ColumnLayoutItem column : columns) {
            try {
                if (column instanceof NavigableFieldColumnItem) {
                    // The column id is looked up as the field id in the test's field layout.
                    // Without a layout the field renders with a null layout item.
                    final FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(column.getId()) : null;
                    values.put(column.getId(), ((NavigableFieldColumnItem) column).getField()
                            .getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), test));
                } else if (column instanceof NativeTestRunColumnLayoutItem) {
                    // A run column that yields empty gets no entry at all, not an empty string.
                    // Field HTML is used as the field renders it, while run values are escaped in
                    // renderTestRunColumn.
                    renderTestRunColumn((NativeTestRunColumnLayoutItem) column, testRun)
                            .ifPresent(value -> values.put(column.getId(), value));
                }
            } catch (RuntimeException e) {
                // A failing column is logged and shown empty, so one broken field does not fail
                // the whole row or page.
                LOG.warn("Unable to render column '{}' of test run {}", column.getId(), testRun.getID(), e);
                values.put(column.getId(), "");
            }
        }
        return values;
    }

    /**
     * The escaped value of a test run column; empty for the columns the panel fills in itself.
     */
    private Optional<String> renderTestRunColumn(final NativeTestRunColumnLayoutItem column, final TestRun testRun) {
        // Every other run column gives empty and so is absent from the row's map.
        switch (column) {
            case TESTRUN_ASSIGNEE:
                return Optional.of(escape(displayName(testRun.getAssignee())));
            case TESTRUN_EXECUTED_BY:
                return Optional.of(escape(displayName(testRun.getUser())));
            case TESTRUN_STARTED:
                return Optional.of(escape(formatDate(testRun.getStartDate())));
            case TESTRUN_FINISHED:
                return Optional.of(escape(formatDate(testRun.getFinishDate())));
            case TESTRUN_COMMENT:
                return Optional.of(escape(testRun.getComment()));
            case TEST_VERSION:
                // A run without a test version gives empty, so the column is left out.
                return Optional.ofNullable(testRunManager.getTestVersion(testRun)).map(version -> escape(version.getName()));
            case DEFECT_COUNT:
                // A plain number, so it needs no escaping. This costs one defect lookup per row.
                return Optional.of(String.valueOf(defectManager.findDefectsOfRun(testRun).size()));
            default:
                return Optional.empty();
        }
    }

    private String formatDate(final Date date) {
        // Formatted for the logged-in user in the COMPLETE style. A null date is empty.
        return date == null ? "" : dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.COMPLETE).format(date);
    }

    /**
     * The display name of the user with the key; the key itself for an unknown user, empty for none.
     */
    private static String displayName(final String userKey) {
        if (StringUtils.isBlank(userKey)) {
            return "";
        }
        // Only the lookup uses the trimmed key. An unknown user shows the key as given, untrimmed.
        return UserUtil.getUserByKey(userKey.trim()).map(ApplicationUser::getDisplayName).orElse(userKey);
    }

    private static String escape(final String value) {
        // Null becomes empty before escaping, so the result is never null.
        return StringEscapeUtils.escapeHtml4(StringUtils.defaultString(value));
    }
}
