package com.soldara.raven.issue.view.test.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.DynamicFilterDateBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;
import com.soldara.raven.layout.columns.test.TestTestRunColumnLayoutManager;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.DynamicFilterTestRunUtil;
import com.soldara.raven.util.TestExecFilterProps;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the rows of a test's test runs panel. The Test Executions of the runs are searched with the JQL, the
 * search text, the issue column filters and the issue sort columns of the options; the runs of the matching
 * executions are then filtered by the test run filters (status, assignee, executed by, dates, comment), sorted by
 * the test run columns (status, started, finished) and cut to the page.
 */
public class TestTestRunBeanFactoryImpl implements TestTestRunBeanFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TestTestRunBeanFactoryImpl.class);

    private static final String ASC = "asc";
    /**
     * The token is framed by U+241E symbols so that it is not taken for an ordinary user key.
     */
    private static final String UNASSIGNED = "\u241eunassigned\u241e";

    /**
     * Columns of the test run itself; every other column belongs to the Test Execution issue.
     */
    private static final List<String> TEST_RUN_SORT_COLUMNS = Collections.unmodifiableList(Arrays.asList(
            DataTableColumn.STATUS.getColumn().getName(),
            DataTableColumn.FINISH_DATE.getColumn().getName(),
            DataTableColumn.START_DATE.getColumn().getName()));

    private final TestRunManager testRunManager;
    private final IssueManager issueManager;
    private final TestStatusManager testStatusManager;
    private final PermissionService permissionService;
    private final TestTestRunColumnLayoutManager testTestRunColumnLayoutManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final DataSetFactory dataSetFactory;
    private final RavenUserPreferences userPreferences;

    public TestTestRunBeanFactoryImpl(final TestRunManager testRunManager,
                                      final IssueManager issueManager,
                                      final TestStatusManager testStatusManager,
                                      final PermissionService permissionService,
                                      final TestTestRunColumnLayoutManager testTestRunColumnLayoutManager,
                                      final FieldLayoutManager fieldLayoutManager,
                                      final DataSetFactory dataSetFactory,
                                      final RavenUserPreferences userPreferences) {
        this.testRunManager = testRunManager;
        this.issueManager = issueManager;
        this.testStatusManager = testStatusManager;
        this.permissionService = permissionService;
        this.testTestRunColumnLayoutManager = testTestRunColumnLayoutManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.dataSetFactory = dataSetFactory;
        this.userPreferences = userPreferences;
    }

    @Override
    public DataWrapperBean<TestTestRunBean> createDataWrapper(final Issue test, final int echo, final DataTableOptions options,
                                                              final String jqlFilter, final String filterError) {
        // Archived runs are neither counted nor shown.
        final List<TestRunAdapter> testRuns = testRunManager.getAllTestRunAdaptersForTest(test, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY);

        // A test has one run per Test Execution, so the runs are keyed by their execution.
        final Map<Long, TestRunAdapter> runsByTestExec = new LinkedHashMap<>();
        for (TestRunAdapter testRun : testRuns) {
            // Runs without an execution issue are dropped and are not counted in the total. A
            // later run of the same execution replaces an earlier one.
            if (testRun.getTestExecutionIssue() != null) {
                runsByTestExec.put(testRun.getTestExecutionIssue().getId(), testRun);
            }
        }

        // The issue search keeps the executions' order of the issue sort columns; the sort below is stable.
        final List<TestRunAdapter> matching = new ArrayList<>();
        for (Issue testExec : searchTestExecutions(options, runsByTestExec.keySet(), jqlFilter)) {
            final TestRunAdapter testRun = runsByTestExec.get(testExec.getId());
            // A run whose execution is missing from the search result is left out, as is one
            // failing the run filters.
            if (testRun != null && matchesTestRunFilters(testRun.getTestRun(), options.getSearchColumns())) {
                matching.add(testRun);
            }
        }
        // With no test run sort column, the rows keep the order of the search.
        testRunComparator(options.getSortColumns()).ifPresent(matching::sort);

        // Example with 25 matches: start 20 and length 10 give rows 20 to 24. A null or negative
        // start counts as 0, a negative length gives an empty page, and a null length gives every
        // match.
        final int start = options.getPositionStart() == null ? 0 : Math.max(0, options.getPositionStart());
        final int end = options.getPositionLength() == null ? matching.size()
                : Math.min(matching.size(), start + Math.max(0, options.getPositionLength()));
        // The layout is read once per page, not once per row.
        final List<ColumnLayoutItem> columns = getUserColumns();
        final List<TestTestRunBean> entries = start >= end ? Collections.emptyList()
                : matching.subList(start, end).stream()
                        .map(testRun -> createBean(testRun.getTestRun(), testRun.getTestIssue(), testRun.getTestExecutionIssue(), columns))
                        .collect(Collectors.toList());

        // The requested length is reported back, not the number of rows returned, and the start is
        // passed back as it came, even when null.
        final int displayLength = options.getPositionLength() == null ? matching.size() : options.getPositionLength();
        // The total counts every run with an execution; the filtered count is the runs left after
        // the search and the run filters, before paging.
        return new DataWrapperBean<>(echo, runsByTestExec.size(), matching.size(), displayLength, options.getPositionStart(),
                entries, Collections.emptyMap(), StringUtils.defaultString(filterError));
    }

    @Override
    public TestTestRunBean createTestRunBean(final TestRun testRun) {
        // Either issue may be null; createBean then leaves its key and summary out.
        final Issue test = issueManager.getIssueObject(testRun.getTestIssueId());
        final Issue testExec = issueManager.getIssueObject(testRun.getTestExecIssue());
        return createBean(testRun, test, testExec, getUserColumns());
    }

    @Override
    public Optional<TestTestRunFiltersBean> buildSavedTableFilters(final String testKey) {
        if (StringUtils.isBlank(testKey)) {
            return Optional.empty();
        }
        final Issue test = issueManager.getIssueObject(testKey);
        if (test == null) {
            return Optional.empty();
        }
        final Pair<String, String> saved = userPreferences.getTestRunsFilterOptions(UserUtil.getLoggedInUser(), test.getId());
        if (saved == null || (StringUtils.isBlank(saved.getLeft()) && StringUtils.isBlank(saved.getRight()))) {
            return Optional.empty();
        }
        return Optional.of(new TestTestRunFiltersBean(saved.getLeft(), saved.getRight()));
    }

    /**
     * The Test Executions among the ids that match the JQL, the search text and the issue columns of the options,
     * in the order of the issue sort columns, unpaged.
     */
    private List<Issue> searchTestExecutions(final DataTableOptions options, final Set<Long> testExecIds, final String jqlFilter) {
        if (testExecIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Paging is not copied into the search, so it returns every match. The page is cut after
        // the run filters, which the search cannot apply.
        final DataTableOptions issueOptions = new DataTableOptions().setSearch(StringUtils.trimToNull(options.getSearch()));
        // Test run filters are not issue fields, so they are kept out of the issue search.
        options.getSearchColumns().entrySet().stream()
                .filter(column -> !isTestRunFilter(column.getKey()))
                .forEach(column -> issueOptions.addSearchColumn(column.getKey(), column.getValue()));
        options.getSortColumns().entrySet().stream()
                .filter(column -> !TEST_RUN_SORT_COLUMNS.contains(column.getKey()))
                .forEach(column -> issueOptions.addSortColumn(column.getKey(), column.getValue()));
        LOG.debug("Searching {} test executions with JQL '{}'", testExecIds.size(), jqlFilter);
        // A null JQL is searched as empty.
        return dataSetFactory.createDataSet().searchIssuesWithJql(issueOptions, testExecIds, StringUtils.defaultString(jqlFilter)).getRows();
    }

    /**
     * A test run filter key: a filter property, or a date filter's element name (property plus ":" suffix).
     */
    private boolean isTestRunFilter(final String key) {
        // The part before the first colon is checked too; a key without a colon is checked twice
        // as itself.
        return TestExecFilterProps.findByName(key).isPresent()
                || TestExecFilterProps.findByName(StringUtils.substringBefore(key, ":")).isPresent();
    }

    private boolean matchesTestRunFilters(final TestRun testRun, final Map<String, String> filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        final DynamicFilterDateBean beginDate = DynamicFilterTestRunUtil.parseBeginDate(filters).orElse(null);
        final DynamicFilterDateBean endDate = DynamicFilterTestRunUtil.parseEndDate(filters).orElse(null);
        final Set<String> executedBy = DynamicFilterTestRunUtil.parseExecutedBy(filters.get(TestExecFilterProps.TESTRUN_EXECUTED_BY.getName()));
        return matchesStatus(testRun, filters.get(TestExecFilterProps.TESTRUNSTATUS.getName()))
                && matchesAssignee(testRun, filters.get(TestExecFilterProps.TESTRUNASSIGNEE.getName()))
                && DynamicFilterTestRunUtil.isExecutedByUser(testRun, executedBy)
                && DynamicFilterTestRunUtil.isInsideDateCriteria(beginDate, testRun.getStartDate())
                && DynamicFilterTestRunUtil.isInsideDateCriteria(endDate, testRun.getFinishDate())
                && DynamicFilterTestRunUtil.containsOverallComment(testRun, filters.get(TestExecFilterProps.TESTRUN_OVERALL_COMMENTS.getName()));
    }

    /**
     * The filter is a comma separated list of status names (or ids); blank matches every run.
     */
    private boolean matchesStatus(final TestRun testRun, final String statusFilter) {
        // The comma list parser for executed-by is reused here. Names match ignoring case, ids
        // match exactly.
        final Set<String> statuses = DynamicFilterTestRunUtil.parseExecutedBy(statusFilter);
        if (statuses.isEmpty()) {
            return true;
        }
        final TestRunStatus status = getStatus(testRun);
        return statuses.stream().anyMatch(value -> value.equalsIgnoreCase(status.getName())
                || value.equals(String.valueOf(status.getId())));
    }

    /**
     * The filter is a comma separated list of user keys; a run without assignee matches the unassigned token.
     */
    private boolean matchesAssignee(final TestRun testRun, final String assigneeFilter) {
        final Set<String> assignees = DynamicFilterTestRunUtil.parseExecutedBy(assigneeFilter);
        if (assignees.isEmpty()) {
            return true;
        }
        // The run's assignee is trimmed before it is compared.
        return StringUtils.isBlank(testRun.getAssignee()) ? assignees.contains(UNASSIGNED) : assignees.contains(testRun.getAssignee().trim());
    }

    /**
     * The order of the test run sort columns present in the options, status first, then finished and started
     * dates; empty when none is.
     */
    private Optional<Comparator<TestRunAdapter>> testRunComparator(final Map<String, String> sortColumns) {
        Comparator<TestRunAdapter> comparator = null;
        // The list order sets the priority: status first, then finish date, then start date,
        // whatever order the options list them in.
        for (String column : TEST_RUN_SORT_COLUMNS) {
            if (!sortColumns.containsKey(column)) {
                continue;
            }
            Comparator<TestRunAdapter> byColumn;
            if (column.equals(DataTableColumn.STATUS.getColumn().getName())) {
                // Statuses sort by name ignoring case, not by id.
                byColumn = Comparator.comparing(testRun -> getStatus(testRun.getTestRun()).getName(), String.CASE_INSENSITIVE_ORDER);
            } else if (column.equals(DataTableColumn.FINISH_DATE.getColumn().getName())) {
                byColumn = byDate(testRun -> testRun.getTestRun().getFinishDate());
            } else {
                byColumn = byDate(testRun -> testRun.getTestRun().getStartDate());
            }
            // Any direction other than "asc" (in any case), including none, sorts descending.
            if (!StringUtils.equalsIgnoreCase(sortColumns.get(column), ASC)) {
                byColumn = byColumn.reversed();
            }
            comparator = comparator == null ? byColumn : comparator.thenComparing(byColumn);
        }
        return Optional.ofNullable(comparator);
    }

    private static Comparator<TestRunAdapter> byDate(final Function<TestRunAdapter, Date> date) {
        // Runs without the date sort last when ascending; reversed, they sort first.
        return Comparator.comparing(date, Comparator.nullsLast(Comparator.naturalOrder()));
    }

    /**
     * The status of the run; an unknown status id counts as TODO.
     */
    private TestRunStatus getStatus(final TestRun testRun) {
        return Optional.ofNullable(testStatusManager.getStatusById(testRun.getStatus())).orElse(NativeTestRunStatus.TODO);
    }

    /**
     * The field columns of the logged-in user's test run column layout.
     */
    private List<ColumnLayoutItem> getUserColumns() {
        return testTestRunColumnLayoutManager.getColumnLayout(UserUtil.getLoggedInUser()).getVisibleColumnLayoutItems();
    }

    private TestTestRunBean createBean(final TestRun testRun, final Issue test, final Issue testExec, final List<ColumnLayoutItem> columns) {
        // False without an execution issue. The execute permission on the issue is checked before
        // the run's own rule.
        final boolean canExecute = testExec != null && permissionService.canExecute(testExec) && testRunManager.isAllowedToExecute(testRun);
        return new TestTestRunBean(testRun.getID(),
                test == null ? null : test.getKey(),
                testExec == null ? null : testExec.getKey(),
                testExec == null ? testRun.getTestExecIssue() : testExec.getId(),
                testExec == null ? null : testExec.getSummary(),
                new TestRunStatusBean(getStatus(testRun)),
                displayName(testRun.getAssignee()),
                displayName(testRun.getUser()),
                testRun.getStartDate(),
                testRun.getFinishDate(),
                canExecute,
                testExec == null ? Collections.emptyMap() : renderColumns(columns, testExec));
    }

    /**
     * Column id to the column view of the Test Execution's field, in the layout's order.
     */
    private Map<String, String> renderColumns(final List<ColumnLayoutItem> columns, final Issue testExec) {
        final Map<String, String> values = new LinkedHashMap<>();
        final FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(testExec);
        for (ColumnLayoutItem column : columns) {
            // Columns that are not field columns get no entry in the map.
            if (column instanceof NavigableFieldColumnItem) {
                // Without a field layout, the field renders with a null layout item.
                final FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(column.getId()) : null;
                try {
                    values.put(column.getId(), ((NavigableFieldColumnItem) column).getField()
                            .getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), testExec));
                } catch (RuntimeException e) {
                    LOG.warn("Unable to render column '{}' of issue {}", column.getId(), testExec.getKey(), e);
                    values.put(column.getId(), "");
                }
            }
        }
        return values;
    }

    /**
     * The display name of the user with the key; the key itself for an unknown user, null for none.
     */
    private String displayName(final String userKey) {
        if (StringUtils.isBlank(userKey)) {
            return null;
        }
        // The key is trimmed for the lookup, but an unknown user shows the key as given,
        // untrimmed.
        return UserUtil.getUserByKey(userKey.trim()).map(ApplicationUser::getDisplayName).orElse(userKey);
    }
}
