package com.soldara.raven.datatable;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.beans.StatusBean;
import com.soldara.raven.customfield.bean.StatusResultBundle;
import com.soldara.raven.issue.view.requirement.TestCoverageBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;
import com.soldara.raven.layout.columns.requirement.TestCoverageColumnLayoutManager;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestStatusCalculator;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds coverage rows from the host's search, the scope's status calculation and the user's
 * column layout.
 */
public class TestCoverageDataSetServiceImpl implements TestCoverageDataSetService {

    private static final Logger logger = LoggerFactory.getLogger(TestCoverageDataSetServiceImpl.class);

    private final DataSetFactory dataSetFactory;
    private final RequirementService requirementService;
    private final TestStatusCalculator statusCalculator;
    private final StatusBundleContextResolver bundleContextResolver;
    private final TestCoverageColumnLayoutManager columnLayoutManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final RavenIssueTypeService issueTypeService;

    public TestCoverageDataSetServiceImpl(DataSetFactory dataSetFactory, RequirementService requirementService,
                                          TestStatusCalculator statusCalculator,
                                          StatusBundleContextResolver bundleContextResolver,
                                          TestCoverageColumnLayoutManager columnLayoutManager,
                                          FieldLayoutManager fieldLayoutManager,
                                          RavenIssueTypeService issueTypeService) {
        this.dataSetFactory = dataSetFactory;
        this.requirementService = requirementService;
        this.statusCalculator = statusCalculator;
        this.bundleContextResolver = bundleContextResolver;
        this.columnLayoutManager = columnLayoutManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public List<TestCoverageBean> getTestCoverage(ApplicationUser user, DataTableOptions options, Issue requirement,
                                                  RequirementScope<?> scope, String selectedStatuses) {
        // A null or blank list gives an empty set, which means no status filter. Entries are
        // trimmed, blank ones dropped and the rest upper-cased so matching ignores case: " passed,
        // ,FAIL" gives {PASSED, FAIL}.
        final Set<String> statuses = Stream.of(StringUtils.split(StringUtils.defaultString(selectedStatuses), ','))
                .map(StringUtils::trim)
                .filter(StringUtils::isNotEmpty)
                .map(StringUtils::upperCase)
                .collect(Collectors.toSet());
        // the same search, sort and filters, without paging
        final DataTableOptions allRows = new DataTableOptions().setSearch(options.getSearch());
        options.getSortColumns().forEach(allRows::addSortColumn);
        options.getSearchColumns().forEach(allRows::addSearchColumn);
        // No JQL filter here. The status filter applies after the rows are built, to the
        // upper-cased status name of each row.
        return fetch(user, requirementService.getNotArchivedRequirementTests(requirement), allRows, null, scope)
                .getRows().stream()
                .filter(bean -> statuses.isEmpty()
                        || statuses.contains(StringUtils.upperCase(bean.getStatusBean().getStatus())))
                .collect(Collectors.toList());
    }

    @Override
    public DataTableResult<TestCoverageBean> getTestCoverageDataSet(ApplicationUser user, Issue requirement,
                                                                    DataTableOptions options, String search,
                                                                    RequirementScope<?> scope) {
        return fetch(user, requirementService.getNotArchivedRequirementTests(requirement), options, search, scope);
    }

    @Override
    public DataTableResult<TestCoverageBean> getTestSetCoverageDataSet(ApplicationUser user, Issue requirement,
                                                                       DataTableOptions options, String search,
                                                                       RequirementScope<?> scope) {
        return fetch(user, requirementService.getAllNotArchivedRequirementTests(requirement), options, search, scope);
    }

    /**
     * Searches the tests with the options and the JQL filter, and builds the rows of the page:
     * tests outside a filtering scope (such as a Test Plan's) are shown as not applicable.
     */
    private DataTableResult<TestCoverageBean> fetch(ApplicationUser user, List<Issue> tests, DataTableOptions options,
                                                    String jqlFilter, RequirementScope<?> scope) {
        // The linked set drops duplicate tests and keeps their order.
        final Set<Long> testIds = tests.stream().map(Issue::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        // Copied into a hash set so each row's check costs the same whatever collection the scope
        // returns.
        final Set<Long> coveredIds = new HashSet<>(scope.filter(testIds));
        logger.debug("Test coverage of {} tests, {} in scope {}", testIds.size(), coveredIds.size(), scope.getName());

        // The search runs on the test ids. The JQL filter may be null, and then only the options
        // narrow it.
        final DataTableResult<Issue> page = dataSetFactory.createDataSet().searchIssuesWithJql(options, testIds, jqlFilter);
        // The column layout is read once per call, while the values are built for every row,
        // covered or not.
        final List<ColumnLayoutItem> columns = columnLayoutManager.getUserColumnLayout(user).getVisibleColumnLayoutItems();
        final List<TestCoverageBean> rows = page.getRows().stream()
                .map(test -> coveredIds.contains(test.getId())
                        ? coveredRow(test, columnValues(test, columns), scope)
                        : TestCoverageBean.createUncoveredTestBean(test, columnValues(test, columns)))
                .collect(Collectors.toList());
        // The status counts cover the rows of this page only; total and filtered come from the
        // search.
        return new DataTableResult<>(rows, page.getTotal(), page.getFiltered(), page.getStartPosition(),
                statusCounts(rows));
    }

    private TestCoverageBean coveredRow(Issue test, Map<String, String> columnValues, RequirementScope<?> scope) {
        // hasTestRuns is false both when no bundle comes back and when the bundle holds no
        // results. The status is resolved for the scope's environment either way.
        final Optional<StatusResultBundle> bundle = statusCalculator.calculateForIssue(test, scope);
        final TestRunStatus status = bundleContextResolver.resolveTestRunStatusWith(bundle, scope.getEnvironment());
        final boolean hasTestRuns = bundle.map(StatusResultBundle::getStatusResults)
                .map(results -> !results.isEmpty())
                .orElse(false);
        return TestCoverageBean.createCoveredTestBean(test, columnValues, new StatusBean(status), hasTestRuns);
    }

    /**
     * The column view of each visible field column, by column id.
     */
    private Map<String, String> columnValues(Issue test, List<ColumnLayoutItem> columns) {
        // The field layout of the test's project for the Test issue type is looked up for every
        // row. Without one, each field renders with a null layout item.
        final FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(test.getProjectObject(),
                issueTypeService.getIssueType(RavenIssueType.TEST).getId());
        final Map<String, String> values = new LinkedHashMap<>();
        for (ColumnLayoutItem column : columns) {
            // Only navigable field columns get a value; other visible columns are left out of the
            // map.
            if (column instanceof NavigableFieldColumnItem) {
                final FieldLayoutItem fieldLayoutItem = fieldLayout == null ? null : fieldLayout.getFieldLayoutItem(column.getId());
                values.put(column.getId(), ((NavigableFieldColumnItem) column).getField()
                        .getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), test));
            }
        }
        return values;
    }

    /**
     * The number of rows of the page in each status.
     */
    private Map<String, Integer> statusCounts(Collection<TestCoverageBean> rows) {
        // Statuses keep the order in which the page first shows them: rows PASS, FAIL, PASS give
        // {PASS=2, FAIL=1}. groupingBy rejects a null key, so every row needs a status name.
        return rows.stream()
                .collect(Collectors.groupingBy(row -> row.getStatusBean().getStatus(), LinkedHashMap::new,
                        Collectors.reducing(0, row -> 1, Integer::sum)));
    }
}
