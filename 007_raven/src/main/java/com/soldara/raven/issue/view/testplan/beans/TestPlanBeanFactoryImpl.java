package com.soldara.raven.issue.view.testplan.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.user.UserBeanFactory;
import com.soldara.raven.beans.user.UserJsonBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.dynamictestplan.DynamicTestPlanManager;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.NavigableFieldColumnItem;
import com.soldara.raven.layout.columns.test.TestPlanColumnItem;
import com.soldara.raven.layout.columns.test.TestPlanTestColumnLayoutManager;
import com.soldara.raven.layout.columns.testplan.TestPlanTestExecColumnItem;
import com.soldara.raven.layout.columns.testplan.TestPlanTestExecColumnLayoutItemRenderer;
import com.soldara.raven.layout.columns.testplan.TestPlanTestExecColumnLayoutManager;
import com.soldara.raven.layout.columns.testplan.TestPlanTestExecFieldColumnItem;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.requirement.RequirementItem;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.LinkQueryResult;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.service.TestPlanTestsSortHelper;
import com.soldara.raven.service.TestRunCustomFieldsValidationService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.TestStatusHelper;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.DynamicFilterTestRunUtil;
import com.soldara.raven.util.TestExecFilterProps;
import com.soldara.raven.util.TestRunUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.workflow.TestRunStatusWorkflowProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the beans of the Test Plan panel.
 * <p>
 * Tests tab: the rows are the plan's test links, in the plan's order (rank, or the test repository's order). The
 * tests must match the JQL, the search text and the issue column filters (through the issue search); then the
 * test plan filters of the options: test set ({@code test_set}, test set keys), status in the plan
 * ({@code testrun_status}, status names or ids) and test run assignee ({@code testrun_assignee}, user keys) of the
 * runs in the plan's executions of the environment ({@code test_environment} when no environment is given). They
 * are sorted by the issue columns, by the status in the plan or by rank, and cut to the page.
 * <p>
 * Test Executions tab: the rows are the plan's (not archived) test executions, searched and sorted in the same way;
 * the column {@code test_count} sorts by their number of test runs.
 */
public class TestPlanBeanFactoryImpl implements TestPlanBeanFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TestPlanBeanFactoryImpl.class);

    private static final String ASC = "asc";
    /**
     * This is the value in the assignee filter that stands for runs with no assignee. It is
     * compared literally with the parsed filter values.
     */
    private static final String UNASSIGNED = "\u241eunassigned\u241e";

    /**
     * The environment choices of the panel (see the tests context provider): every environment, and runs without
     * one.
     */
    private static final String ALL_ENVIRONMENTS = "-1";
    private static final String EMPTY_ENVIRONMENT = "__NULL__";

    /**
     * The filter id of a Test Plan without a saved filter.
     */
    private static final String NO_FILTER = "-1";

    /**
     * The test plan filters; they are no issue fields, so they stay out of the issue search.
     */
    private static final String TEST_SET_FILTER = TestExecFilterProps.TESTSET.getName();
    private static final String ASSIGNEE_FILTER = TestExecFilterProps.TESTRUNASSIGNEE.getName();
    private static final String STATUS_FILTER = "testrun_status";
    private static final String ENVIRONMENT_FILTER = "test_environment";
    private static final Set<String> TEST_PLAN_FILTERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            TEST_SET_FILTER, ASSIGNEE_FILTER, STATUS_FILTER, ENVIRONMENT_FILTER)));

    private static final String STATUS_COLUMN = DataTableColumn.STATUS.getColumn().getName();
    private static final String RANK_COLUMN = DataTableColumn.RANK.getColumn().getName();
    private static final String TEST_COUNT_COLUMN = TestPlanTestExecColumnItem.TEST_COUNT.getId();

    /**
     * The test types that can be executed from the exploratory app, when its link is enabled.
     */
    private static final Set<TestType> XEA_TEST_TYPES = Collections.unmodifiableSet(EnumSet.of(TestType.GENERIC, TestType.OTHER, TestType.MANUAL));

    private final RavenIssueLinkManager issueLinkManager;
    private final IssueManager issueManager;
    private final TestStatusHelper testStatusHelper;
    private final TestStatusManager testStatusManager;
    private final ExecutionStatusBeanFactory execStatusBeanFactory;
    private final PermissionService permissionService;
    private final TestRunManager testRunManager;
    private final TestRunStatusWorkflowProvider workflowProvider;
    private final TestRunCustomFieldsValidationService customFieldsValidationService;
    private final RavenConfiguration ravenConfiguration;
    private final RavenConfigurationService configurationService;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final UserBeanFactory userBeanFactory;
    private final RavenUserPreferences userPreferences;
    private final DataSetFactory dataSetFactory;
    private final TestPlanTestColumnLayoutManager testColumnLayoutManager;
    private final TestPlanTestExecColumnLayoutManager testExecColumnLayoutManager;
    private final TestPlanTestExecColumnLayoutItemRenderer testExecColumnRenderer;
    private final FieldLayoutManager fieldLayoutManager;
    private final TestPlanTestsSortHelper sortHelper;
    private final DynamicTestPlanManager dynamicTestPlanManager;
    private final FolderRepository folderRepository;
    private final RequirementService requirementService;
    private final DatasetService datasetService;
    private final I18nHelper i18nHelper;

    //CHECKSTYLE:OFF
    public TestPlanBeanFactoryImpl(final RavenIssueLinkManager issueLinkManager,
                                   final IssueManager issueManager,
                                   final TestStatusHelper testStatusHelper,
                                   final TestStatusManager testStatusManager,
                                   final ExecutionStatusBeanFactory execStatusBeanFactory,
                                   final PermissionService permissionService,
                                   final TestRunManager testRunManager,
                                   final TestRunStatusWorkflowProvider workflowProvider,
                                   final TestRunCustomFieldsValidationService customFieldsValidationService,
                                   final RavenConfiguration ravenConfiguration,
                                   final RavenConfigurationService configurationService,
                                   final RavenCustomFieldValueProvider customFieldValueProvider,
                                   final UserBeanFactory userBeanFactory,
                                   final RavenUserPreferences userPreferences,
                                   final DataSetFactory dataSetFactory,
                                   final TestPlanTestColumnLayoutManager testColumnLayoutManager,
                                   final TestPlanTestExecColumnLayoutManager testExecColumnLayoutManager,
                                   final TestPlanTestExecColumnLayoutItemRenderer testExecColumnRenderer,
                                   final FieldLayoutManager fieldLayoutManager,
                                   final TestPlanTestsSortHelper sortHelper,
                                   final DynamicTestPlanManager dynamicTestPlanManager,
                                   final FolderRepository folderRepository,
                                   final RequirementService requirementService,
                                   final DatasetService datasetService,
                                   final I18nHelper i18nHelper) {
        this.issueLinkManager = issueLinkManager;
        this.issueManager = issueManager;
        this.testStatusHelper = testStatusHelper;
        this.testStatusManager = testStatusManager;
        this.execStatusBeanFactory = execStatusBeanFactory;
        this.permissionService = permissionService;
        this.testRunManager = testRunManager;
        this.workflowProvider = workflowProvider;
        this.customFieldsValidationService = customFieldsValidationService;
        this.ravenConfiguration = ravenConfiguration;
        this.configurationService = configurationService;
        this.customFieldValueProvider = customFieldValueProvider;
        this.userBeanFactory = userBeanFactory;
        this.userPreferences = userPreferences;
        this.dataSetFactory = dataSetFactory;
        this.testColumnLayoutManager = testColumnLayoutManager;
        this.testExecColumnLayoutManager = testExecColumnLayoutManager;
        this.testExecColumnRenderer = testExecColumnRenderer;
        this.fieldLayoutManager = fieldLayoutManager;
        this.sortHelper = sortHelper;
        this.dynamicTestPlanManager = dynamicTestPlanManager;
        this.folderRepository = folderRepository;
        this.requirementService = requirementService;
        this.datasetService = datasetService;
        this.i18nHelper = i18nHelper;
    }
    //CHECKSTYLE:ON

    /**
     * The tests of the plan: every test when the plan is archived, else the not archived ones (the archived ones
     * are counted apart). The JQL of the saved filter with the id and the JQL field restrict the tests; so does the
     * folder of the test repository: {@code rootFolder} is a folder id (blank or -1 for every test) of the plan's
     * folders, or of the project's test repository when {@code repo} names it ("TEST"). The statuses count every
     * environment unless the options' environment filter names one.
     *
     * @param start the table's draw counter, passed back unchanged; the page comes from the options
     */
    @Override
    public DataWrapperBean<TestPlanTestBean> createTestBeans(final Issue testPlan, final String filterId, final int start,
                                                             final DataTableOptions options, final boolean isArchived,
                                                             final String rootFolder, final String filterKeyJQL, final String repo) {
        final List<RavenIssueLink> links;
        final int archived;
        if (isArchived) {
            // An archived plan shows every test, so nothing is counted as archived.
            links = new ArrayList<>(issueLinkManager.getOutwardIssueLinkObjects(testPlan, RavenIssueLinkType.TESTPLAN_TEST));
            archived = 0;
        } else {
            final LinkQueryResult unarchived = issueLinkManager.getLinksWithOutwardUnarchivedIssues(testPlan, RavenIssueLinkType.TESTPLAN_TEST);
            links = new ArrayList<>(unarchived.getLinks());
            archived = unarchived.getArchivedCount();
        }

        final Optional<Set<Long>> folderTests = findFolderTests(testPlan, rootFolder, repo);
        if (folderTests.isPresent()) {
            // An empty Optional leaves the links alone. A present but empty set, from a folder
            // with no leaves, removes every link.
            links.removeIf(link -> !folderTests.get().contains(link.getTargetIssue()));
        }

        // A blank filter id, "null" or -1 means no saved filter. An id whose filter JQL is not
        // found also adds nothing, so only the key JQL applies.
        final String filterJql = isNoValue(filterId) || NO_FILTER.equals(filterId.trim()) ? null
                : dynamicTestPlanManager.findFilterJql(filterId.trim()).orElse(null);
        final String jql = joinJql(filterJql, filterKeyJQL);
        final TestEnvironment environment = toEnvironment(options.getSearchColumns().get(ENVIRONMENT_FILTER));
        LOG.debug("Building the tests of {}: {} links, folder '{}' of '{}', JQL '{}'", testPlan.getKey(), links.size(), rootFolder, repo, jql);
        return buildTestsPage(testPlan, links, archived, environment, start, options, jql, "", ravenConfiguration);
    }

    /**
     * The not archived tests of the plan (the archived ones are counted apart). The filter values go back with
     * the page as its meta data.
     */
    @Override
    public DataWrapperBean<TestPlanTestBean> createTestsDataWrapper(final Issue testPlan, final String environment, final int echo,
                                                                    final DataTableOptions options, final RavenConfiguration configuration,
                                                                    final String jqlFilter, final String filterValues, final String filterError) {
        final LinkQueryResult result = issueLinkManager.getLinksWithOutwardUnarchivedIssues(testPlan, RavenIssueLinkType.TESTPLAN_TEST);
        // An explicit environment argument wins over the environment filter in the options.
        final TestEnvironment testEnvironment = isNoValue(environment)
                ? toEnvironment(options.getSearchColumns().get(ENVIRONMENT_FILTER))
                : toEnvironment(environment);
        LOG.debug("Building the tests of {}: {} links, {} archived, environment '{}', filters '{}', JQL '{}'", testPlan.getKey(),
                result.getLinks().size(), result.getArchivedCount(), environment, filterValues, jqlFilter);
        final DataWrapperBean<TestPlanTestBean> wrapper = buildTestsPage(testPlan, new ArrayList<>(result.getLinks()), result.getArchivedCount(),
                testEnvironment, echo, options, jqlFilter, filterError, configuration == null ? ravenConfiguration : configuration);
        // A blank value leaves the wrapper's meta data as it was built.
        if (StringUtils.isNotBlank(filterValues)) {
            wrapper.setMeta(filterValues);
        }
        return wrapper;
    }

    /**
     * The plan's not archived test executions; the archived ones are counted apart.
     *
     * @param start the table's draw counter, passed back unchanged; the page comes from the options
     */
    @Override
    public DataWrapperBean<TestPlanTestExecBean> createTestExecBeans(final Issue testPlan, final int start, final DataTableOptions options) {
        final LinkQueryResult result = issueLinkManager.getLinksWithInwardUnarchivedIssues(testPlan, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
        final List<RavenIssueLink> links = new ArrayList<>(result.getLinks());
        // Sorting by rank first gives the order an unsorted search keeps.
        links.sort(Comparator.comparingInt(RavenIssueLink::getRank));

        // The test count and rank columns are no issue fields; they are sorted here, after the
        // search.
        final Set<String> ownSortColumns = new HashSet<>(Arrays.asList(TEST_COUNT_COLUMN, RANK_COLUMN));
        final List<RavenIssueLink> matching = searchLinks(links, RavenIssueLink::getSourceIssue, options, null, ownSortColumns);

        final Map<Long, Issue> testExecs = new HashMap<>();
        final Function<RavenIssueLink, Issue> testExecOf = link -> testExecs.computeIfAbsent(link.getSourceIssue(), issueManager::getIssueObject);
        // Executions whose issue can no longer be loaded are dropped here. The total passed to the
        // wrapper, links.size(), still includes them.
        matching.removeIf(link -> testExecOf.apply(link) == null);

        final String testCountDir = options.getSortColumns().get(TEST_COUNT_COLUMN);
        final String rankDir = options.getSortColumns().get(RANK_COLUMN);
        // The test count sort wins over the rank sort when both are given. The sort is stable, so
        // executions with equal counts keep the order from the issue search.
        if (testCountDir != null) {
            final Map<Long, Integer> counts = new HashMap<>();
            // Counts are read lazily per execution id, once each. They count only the not archived
            // runs.
            final Comparator<RavenIssueLink> byCount = Comparator.comparingInt(link -> counts.computeIfAbsent(link.getSourceIssue(),
                    id -> testRunManager.getTestRunsForExecution(testExecOf.apply(link), ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY).size()));
            matching.sort(orient(byCount, testCountDir));
        } else if (rankDir != null) {
            matching.sort(orient(Comparator.comparingInt(RavenIssueLink::getRank), rankDir));
        }

        final List<RavenIssueLink> page = page(matching, options);
        final List<ColumnLayoutItem> columns = testExecColumnLayoutManager.getColumnLayout(UserUtil.getLoggedInUser()).getVisibleColumnLayoutItems();
        final List<TestPlanTestExecBean> entries = page.stream()
                .map(link -> createTestExecBean(link, testExecOf.apply(link), columns))
                .collect(Collectors.toList());

        // Without a length, the whole filtered list is shown on one page.
        final int displayLength = options.getPositionLength() == null ? matching.size() : options.getPositionLength();
        // The total counts every unarchived link, and the filtered count counts only the rows that
        // matched.
        return new DataWrapperBean<>(start, links.size(), matching.size(), displayLength, options.getPositionStart(), entries,
                null, "", result.getArchivedCount());
    }

    @Override
    public List<TestPlanTestRunBean> createTestRunBeans(final List<RequirementItem> requirementItems) {
        // A null or empty list gives an empty result, and null items are skipped.
        if (requirementItems == null || requirementItems.isEmpty()) {
            return Collections.emptyList();
        }
        return requirementItems.stream().filter(Objects::nonNull).map(this::createTestRunBean).collect(Collectors.toList());
    }

    /**
     * The run of a test in a test execution: the execution's key, summary and environments, the run's status,
     * the statuses the workflow lets it move to, its assignee, the link to execute it and what the logged-in user
     * may do with it.
     */
    @Override
    public TestPlanTestRunBean createTestRunBean(final RequirementItem requirementItem) {
        final TestRun testRun = requirementItem.getTestRun();
        // When the item carries no test execution, it is looked up from the run; it can still be
        // null, and then the execution fields are left null, or empty for the environments.
        final Issue testExec = requirementItem.getTestExecution() != null ? requirementItem.getTestExecution()
                : issueManager.getIssueObject(testRun.getTestExecIssue());
        final Issue test = testRun.getTestIssueId() == null ? null : issueManager.getIssueObject(testRun.getTestIssueId());
        final TestRunStatus status = Optional.ofNullable(requirementItem.getStatus())
                .orElseGet(() -> Optional.ofNullable(testStatusManager.getStatusById(testRun.getStatus())).orElse(NativeTestRunStatus.TODO));

        final ErrorCollection executeErrors = testRunManager.validateExecutable(testRun);
        final boolean canExecuteTestExecution = !executeErrors.hasAnyErrors();
        final String disallowedMessage = canExecuteTestExecution ? null : StringUtils.join(executeErrors.getErrorMessages(), " ");
        final TestType testType = testRunManager.getTestKind(testRun);
        final ApplicationUser assignee = testRunManager.getAssignee2(testRun);
        // When the test issue cannot be loaded, the key stored on the run is used in the execute
        // link.
        final String testKey = test != null ? test.getKey() : testRun.getTestIssue();

        return new TestPlanTestRunBean(testRun.getID(),
                testExec == null ? null : testExec.getKey(),
                testExec == null ? null : testExec.getSummary(),
                testExec == null ? "" : StringUtils.join(getEnvironments(testExec), ", "),
                status,
                getTransitions(testRun),
                TestRunUtil.hasStarted(testRun),
                testExec == null ? null : buildExecuteHref(testExec.getKey(), testKey),
                assignee == null ? null : userBeanFactory.createBean(assignee, UserUtil.getLoggedInUser()),
                test != null && permissionService.canExecuteTest(test),
                canExecuteTestExecution,
                disallowedMessage,
                testExec != null && permissionService.canAssignTestRunByConfig(testExec),
                !customFieldsValidationService.isValid(testRun),
                testType,
                ravenConfiguration.isShowXEAExecutionLink() && testType != null && XEA_TEST_TYPES.contains(testType));
    }

    /**
     * The choices of the panel's filters: every test run status, and the logged-in user.
     */
    @Override
    public TestPlanFiltersBean createFiltersBean() {
        final ApplicationUser user = UserUtil.getLoggedInUser();
        // With nobody logged in, the current user is null.
        final UserJsonBean currentUser = user == null ? null : userBeanFactory.createBean(user, user, true);
        final List<TestRunStatusBean> statuses = testStatusManager.getAllStatuses().stream()
                .filter(Objects::nonNull)
                .map(TestRunStatusBean::new)
                .collect(Collectors.toList());
        return new TestPlanFiltersBean(currentUser, statuses);
    }

    /**
     * The status bar of the plan's not archived tests; null for no issue.
     */
    @Override
    public ExecStatusBarBean createStatusBarBean(final Issue issue) {
        if (issue == null) {
            return null;
        }
        return execStatusBeanFactory.createTestPlanStatusBar(issue);
    }

    /**
     * The filters the logged-in user saved for the tests of the Test Plan with the key; empty when the plan is not
     * found or nothing was saved.
     */
    @Override
    public Optional<TestPlanFiltersBean> findFiltersBean(final String keyFilter) {
        if (StringUtils.isBlank(keyFilter)) {
            return Optional.empty();
        }
        final Issue testPlan = issueManager.getIssueObject(keyFilter.trim());
        if (testPlan == null) {
            return Optional.empty();
        }
        final Pair<String, String> saved = userPreferences.getTestsFilterOptions(UserUtil.getLoggedInUser(), testPlan.getId());
        // A saved pair counts only when at least one side is not blank.
        if (saved == null || (StringUtils.isBlank(saved.getLeft()) && StringUtils.isBlank(saved.getRight()))) {
            return Optional.empty();
        }
        return Optional.of(new TestPlanFiltersBean(saved.getLeft(), saved.getRight()));
    }

    /**
     * One page of the given test links of the plan, filtered and sorted by the options.
     */
    private DataWrapperBean<TestPlanTestBean> buildTestsPage(final Issue testPlan, final List<RavenIssueLink> links, final int archived,
                                                             final TestEnvironment environment, final int echo, final DataTableOptions options,
                                                             final String jql, final String filterError, final RavenConfiguration configuration) {
        // The links are put into the plan's order in place before searching. searchLinks keeps
        // that order whenever no issue column is sorted.
        sortHelper.sortLinks(links, testPlan.getKey());

        final Set<String> ownSortColumns = new HashSet<>(Arrays.asList(STATUS_COLUMN, RANK_COLUMN));
        final List<RavenIssueLink> searched = searchLinks(links, RavenIssueLink::getTargetIssue, options, jql, ownSortColumns);

        // These caches load each test and its plan status once per id. The status is computed only
        // for links that a filter, a sort or the page actually reaches.
        final Map<Long, Issue> tests = new HashMap<>();
        final Function<RavenIssueLink, Issue> testOf = link -> tests.computeIfAbsent(link.getTargetIssue(), issueManager::getIssueObject);
        final Map<Long, TestRunStatus> statuses = new HashMap<>();
        final Function<RavenIssueLink, TestRunStatus> statusOf = link -> statuses.computeIfAbsent(link.getTargetIssue(),
                id -> testStatusHelper.getStatusInTestPlan(testPlan, testOf.apply(link), environment));
        final PlanRuns planRuns = new PlanRuns(testPlan, environment);

        final Map<String, String> filters = options.getSearchColumns();
        final Set<Long> testSetTests = findTestSetTests(filters.get(TEST_SET_FILTER));
        final Set<String> statusFilter = DynamicFilterTestRunUtil.parseExecutedBy(filters.get(STATUS_FILTER));
        final Set<String> assigneeFilter = DynamicFilterTestRunUtil.parseExecutedBy(filters.get(ASSIGNEE_FILTER));

        final List<RavenIssueLink> matching = new ArrayList<>();
        for (RavenIssueLink link : searched) {
            final Issue test = testOf.apply(link);
            if (test == null) {
                continue;
            }
            // A null set means no test set was asked for. An empty set means only unknown test
            // sets were named, and then every test is rejected.
            if (testSetTests != null && !testSetTests.contains(test.getId())) {
                continue;
            }
            if (!statusFilter.isEmpty() && !matchesStatus(statusOf.apply(link), statusFilter)) {
                continue;
            }
            if (!assigneeFilter.isEmpty() && !matchesAssignee(planRuns.runsOf(test), assigneeFilter)) {
                continue;
            }
            matching.add(link);
        }

        final String statusDir = options.getSortColumns().get(STATUS_COLUMN);
        final String rankDir = options.getSortColumns().get(RANK_COLUMN);
        // The status sort wins over the rank sort, and both run after the issue search order.
        // List.sort is stable, so rows with equal status names keep the issue search order between
        // them.
        if (statusDir != null) {
            // Status names are compared without case.
            matching.sort(orient(Comparator.comparing(link -> statusOf.apply(link).getName(), String.CASE_INSENSITIVE_ORDER), statusDir));
        } else if (rankDir != null) {
            matching.sort(orient(Comparator.comparingInt(RavenIssueLink::getRank), rankDir));
        }

        // Rows can be dragged to a new rank only when they are shown in the plan's own order, unfiltered.
        final boolean planOrder = options.getSortColumns().keySet().stream().allMatch(RANK_COLUMN::equals)
                && !StringUtils.equalsIgnoreCase(rankDir, "desc")
                && StringUtils.isBlank(options.getSearch()) && options.getSearchColumns().isEmpty() && isNoValue(jql);
        // When the test repository order is on, it takes over from the rank order, so dragging
        // stays off even in plan order.
        final boolean repositoryOrder = configuration.isTestRepositoryEnabled() && configurationService.isTestRepositoryOrderEnabled();
        final boolean draggable = planOrder && !repositoryOrder && permissionService.canEdit(testPlan);

        final List<RavenIssueLink> page = page(matching, options);
        final List<ColumnLayoutItem> columns = testColumnLayoutManager.getColumnLayout(UserUtil.getLoggedInUser()).getVisibleColumnLayoutItems();
        final ApplicationUser user = UserUtil.getLoggedInUser();
        final List<TestPlanTestBean> entries = page.stream()
                .map(link -> createTestBean(testPlan, link, testOf.apply(link), statusOf.apply(link), columns, planRuns, draggable, user))
                .collect(Collectors.toList());

        final int displayLength = options.getPositionLength() == null ? matching.size() : options.getPositionLength();
        return new DataWrapperBean<>(echo, links.size(), matching.size(), displayLength, options.getPositionStart(), entries,
                null, StringUtils.defaultString(filterError), archived);
    }

    private TestPlanTestBean createTestBean(final Issue testPlan, final RavenIssueLink link, final Issue test, final TestRunStatus status,
                                            final List<ColumnLayoutItem> columns, final PlanRuns planRuns, final boolean draggable,
                                            final ApplicationUser user) {
        final boolean canExecute = permissionService.canExecuteTest(test);
        // The message is filled with the user's display name, or with null when nobody is logged
        // in.
        final String disallowedMessage = canExecute ? null : i18nHelper.getText("execute-test-action.user.permission.execute.error",
                user == null ? null : user.getDisplayName());
        // This is the assignee of the test issue, not of a run.
        final ApplicationUser assignee = test.getAssignee();
        return new TestPlanTestBean(link.getID(),
                test.getKey(),
                testPlan.getProjectId(),
                renderTestColumns(columns, link, test, planRuns),
                assignee == null ? null : userBeanFactory.createBean(assignee, user),
                status.getName(),
                canExecute,
                disallowedMessage,
                link.getRank(),
                draggable,
                test.getId());
    }

    private TestPlanTestExecBean createTestExecBean(final RavenIssueLink link, final Issue testExec, final List<ColumnLayoutItem> columns) {
        return new TestPlanTestExecBean(link.getID(),
                testExec.getId(),
                testExec.getKey(),
                testExec.getSummary(),
                testExec.getProjectId(),
                link.getRank(),
                renderTestExecColumns(columns, testExec),
                execStatusBeanFactory.createStatusBar(testExec),
                getEnvironments(testExec));
    }

    /**
     * The links whose issues match the JQL, the search text and the issue column filters of the options, in the
     * order of the issue sort columns, else in the links' order; unpaged. The test plan filters and the given
     * sort columns stay out of the issue search.
     */
    private List<RavenIssueLink> searchLinks(final List<RavenIssueLink> links, final Function<RavenIssueLink, Long> issueIdOf,
                                             final DataTableOptions options, final String jql, final Set<String> ownSortColumns) {
        // An empty plan returns before any search is made.
        if (links.isEmpty()) {
            return new ArrayList<>();
        }
        // The issue search gets only the search text, the non-blank issue column filters and the
        // sort columns it can handle. The position is not copied, so the search returns every
        // match; paging happens afterwards on the combined result.
        final DataTableOptions issueOptions = new DataTableOptions().setSearch(StringUtils.trimToNull(options.getSearch()));
        options.getSearchColumns().entrySet().stream()
                .filter(column -> !TEST_PLAN_FILTERS.contains(column.getKey()))
                .filter(column -> StringUtils.isNotBlank(column.getValue()))
                .forEach(column -> issueOptions.addSearchColumn(column.getKey(), column.getValue()));
        options.getSortColumns().entrySet().stream()
                .filter(column -> !ownSortColumns.contains(column.getKey()))
                .forEach(column -> issueOptions.addSortColumn(column.getKey(), column.getValue()));

        final boolean sorted = !issueOptions.getSortColumns().isEmpty();
        // With nothing to search or sort, the links are returned as they are and no search runs.
        if (!sorted && issueOptions.getSearch() == null && issueOptions.getSearchColumns().isEmpty() && isNoValue(jql)) {
            return new ArrayList<>(links);
        }

        // Several links can point to the same issue. Grouping them sends each issue id to the
        // search once and still returns every link. The LinkedHashMap keeps the ids in the links'
        // first-seen order.
        final Map<Long, List<RavenIssueLink>> byIssue = new LinkedHashMap<>();
        for (RavenIssueLink link : links) {
            byIssue.computeIfAbsent(issueIdOf.apply(link), id -> new ArrayList<>()).add(link);
        }
        final List<Issue> found = dataSetFactory.createDataSet()
                .searchIssuesWithJql(issueOptions, byIssue.keySet(), isNoValue(jql) ? "" : jql).getRows();
        final List<RavenIssueLink> result = new ArrayList<>();
        // With an issue sort column, the rows follow the search's order and each issue's links
        // come out together. Without one, the links keep their incoming order (plan or rank order)
        // and the search only decides which of them stay.
        if (sorted) {
            found.forEach(issue -> result.addAll(byIssue.getOrDefault(issue.getId(), Collections.emptyList())));
        } else {
            final Set<Long> foundIds = found.stream().map(Issue::getId).collect(Collectors.toSet());
            links.stream().filter(link -> foundIds.contains(issueIdOf.apply(link))).forEach(result::add);
        }
        return result;
    }

    private static <T> List<T> page(final List<T> rows, final DataTableOptions options) {
        // A negative start becomes 0, a missing length takes every row to the end, and a negative
        // length gives an empty page. For example, with 25 rows, start 20 and length 10 give rows
        // 20 to 24, and start 30 gives none. The sublist is copied so the page does not stay a
        // view of the list it came from.
        final int start = options.getPositionStart() == null ? 0 : Math.max(0, options.getPositionStart());
        final int end = options.getPositionLength() == null ? rows.size()
                : Math.min(rows.size(), start + Math.max(0, options.getPositionLength()));
        return start >= end ? Collections.emptyList() : new ArrayList<>(rows.subList(start, end));
    }

    private static <T> Comparator<T> orient(final Comparator<T> comparator, final String direction) {
        // Only "asc", in any case, keeps the ascending order. Any other value, including null,
        // reverses it.
        return StringUtils.equalsIgnoreCase(direction, ASC) ? comparator : comparator.reversed();
    }

    /**
     * The status filter is a set of status names (any case) or ids.
     */
    private static boolean matchesStatus(final TestRunStatus status, final Set<String> statusFilter) {
        // Names match in any case, but ids must match as exact strings; for example "2" matches
        // the status with id 2, while "02" does not.
        return statusFilter.stream().anyMatch(value -> value.equalsIgnoreCase(status.getName()) || value.equals(String.valueOf(status.getId())));
    }

    /**
     * The assignee filter is a set of user keys: a test matches when one of its runs in the plan is assigned to one
     * of them; a test with a run without assignee, or without runs, matches the unassigned token.
     */
    private static boolean matchesAssignee(final List<TestRun> runs, final Set<String> assigneeFilter) {
        if (runs.isEmpty()) {
            // A test with no runs in the plan's executions of this environment counts as
            // unassigned.
            return assigneeFilter.contains(UNASSIGNED);
        }
        // Each run is checked on its own, so one assigned run and one unassigned run let the test
        // match either filter value. Assignee keys are trimmed before the lookup.
        return runs.stream().anyMatch(run -> StringUtils.isBlank(run.getAssignee())
                ? assigneeFilter.contains(UNASSIGNED)
                : assigneeFilter.contains(run.getAssignee().trim()));
    }

    /**
     * The ids of the tests of the test sets with the keys (or ids), comma separated; null when no test set is
     * asked for. Unknown test sets add no test.
     */
    private Set<Long> findTestSetTests(final String testSetFilter) {
        final Set<String> testSets = DynamicFilterTestRunUtil.parseExecutedBy(testSetFilter);
        if (testSets.isEmpty()) {
            return null;
        }
        final Set<Long> testIds = new HashSet<>();
        for (String value : testSets) {
            // A value of only digits is looked up as an issue id, and anything else as a key.
            final Issue testSet = NumberUtils.isDigits(value) ? issueManager.getIssueObject(Long.valueOf(value)) : issueManager.getIssueObject(value);
            if (testSet != null) {
                testIds.addAll(issueLinkManager.getOutwardIssueIdLinks(testSet.getId(), RavenIssueLinkType.TESTSET_TEST));
            }
        }
        return testIds;
    }

    /**
     * The tests with a leaf in the folder or below it; empty (no restriction) when no folder is asked for. The
     * folders are the plan's, or the project's test repository when the repository is "TEST".
     */
    private Optional<Set<Long>> findFolderTests(final Issue testPlan, final String rootFolder, final String repo) {
        // Only plain digits name a folder. Blank, "null", "-1" (the minus sign fails isDigits) or
        // any other text means no folder restriction, and the result is empty.
        if (isNoValue(rootFolder) || !NumberUtils.isDigits(rootFolder.trim())) {
            return Optional.empty();
        }
        final int folderId = Integer.parseInt(rootFolder.trim());
        // The repository name is trimmed and compared without case. Any other value, null
        // included, selects the plan's own folders.
        final boolean projectRepository = StringUtils.equalsIgnoreCase(StringUtils.trim(repo), Folder.FolderKind.TEST.name());
        final Folder.FolderKind kind = projectRepository ? Folder.FolderKind.TEST : Folder.FolderKind.TESTPLAN;
        // The project repository's folders belong to the project id, and the plan's folders to the
        // plan id.
        final long entityId = projectRepository ? testPlan.getProjectId() : testPlan.getId();
        final Set<Long> testIds = new HashSet<>();
        for (Leaf leaf : folderRepository.findEntityLeaves(entityId, kind)) {
            if (isInFolder(leaf.getFolder(), folderId)) {
                testIds.add(leaf.getTestId());
            }
        }
        return Optional.of(testIds);
    }

    private static boolean isInFolder(final Folder folder, final int folderId) {
        final Set<Integer> seen = new HashSet<>();
        // The walk goes up from the leaf's folder through its parents, so a leaf anywhere below
        // the asked folder counts. The seen set ends the walk if the parent chain loops back on
        // itself.
        for (Folder current = folder; current != null && seen.add(current.getID()); current = current.getParent()) {
            if (current.getID() == folderId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Column id to the column's HTML: the test's field view for field columns, the plan's values for the plan
     * columns, in the layout's order.
     */
    private Map<String, String> renderTestColumns(final List<ColumnLayoutItem> columns, final RavenIssueLink link, final Issue test,
                                                  final PlanRuns planRuns) {
        final Map<String, String> values = new LinkedHashMap<>();
        // The field layout is loaded once per test, and only when a field column is shown.
        FieldLayout fieldLayout = null;
        for (ColumnLayoutItem column : columns) {
            try {
                if (column instanceof NavigableFieldColumnItem) {
                    if (fieldLayout == null) {
                        fieldLayout = fieldLayoutManager.getFieldLayout(test);
                    }
                    final FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(column.getId()) : null;
                    values.put(column.getId(), ((NavigableFieldColumnItem) column).getField()
                            .getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), test));
                } else if (TestPlanColumnItem.REQUIREMENTS.getId().equals(column.getId())) {
                    values.put(column.getId(), requirementService.getTestParentRequirements(test).stream()
                            .filter(Objects::nonNull)
                            .map(requirement -> issueLink(requirement.getKey()))
                            .collect(Collectors.joining(", ")));
                } else if (TestPlanColumnItem.TESTEXEC_COUNT.getId().equals(column.getId())) {
                    // The count is the number of distinct test executions among the test's runs in
                    // the plan for the chosen environment.
                    values.put(column.getId(), String.valueOf(planRuns.runsOf(test).stream()
                            .map(TestRun::getTestExecIssue).filter(Objects::nonNull).distinct().count()));
                } else if (TestPlanColumnItem.DATA_SET.getId().equals(column.getId())) {
                    final boolean hasDataset = datasetService.datasetExists(link.getID(), DatasetEntityType.TEST_TP);
                    values.put(column.getId(), escape(i18nHelper.getText(hasDataset ? "common.words.yes" : "common.words.no")));
                }
            } catch (RuntimeException e) {
                LOG.warn("Unable to render column '{}' of test {}", column.getId(), test.getKey(), e);
                values.put(column.getId(), "");
            }
        }
        return values;
    }

    /**
     * Column id to the column's HTML of a test execution, in the layout's order.
     */
    private Map<String, String> renderTestExecColumns(final List<ColumnLayoutItem> columns, final Issue testExec) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (ColumnLayoutItem column : columns) {
            try {
                if (column instanceof TestPlanTestExecFieldColumnItem) {
                    values.put(column.getId(), testExecColumnRenderer.renderField((TestPlanTestExecFieldColumnItem) column, testExec));
                } else if (column instanceof TestPlanTestExecColumnItem) {
                    // A null rendering becomes an empty string.
                    values.put(column.getId(), StringUtils.defaultString(
                            testExecColumnRenderer.renderTestExecColumn((TestPlanTestExecColumnItem) column, testExec)));
                } else if (column instanceof NavigableFieldColumnItem) {
                    final FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(testExec);
                    final FieldLayoutItem fieldLayoutItem = fieldLayout != null ? fieldLayout.getFieldLayoutItem(column.getId()) : null;
                    values.put(column.getId(), ((NavigableFieldColumnItem) column).getField()
                            .getColumnViewHtml(fieldLayoutItem, Collections.emptyMap(), testExec));
                }
            } catch (RuntimeException e) {
                LOG.warn("Unable to render column '{}' of test execution {}", column.getId(), testExec.getKey(), e);
                values.put(column.getId(), "");
            }
        }
        return values;
    }

    /**
     * The statuses the workflow lets the run move to.
     */
    private List<TestRunStatusBean> getTransitions(final TestRun testRun) {
        final TestRunStatus[] allowed = workflowProvider.getWorkflow().getAllowedStatuses(testRun);
        // A workflow that returns null gives no transitions.
        if (allowed == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(allowed).filter(Objects::nonNull).map(TestRunStatusBean::new).collect(Collectors.toList());
    }

    /**
     * The test environments of the test execution, sorted.
     */
    private List<String> getEnvironments(final Issue testExec) {
        final Set<Label> labels = customFieldValueProvider.getTestEnvironments(testExec);
        if (labels == null) {
            return new ArrayList<>();
        }
        // Null and blank labels are dropped. The rest are sorted in natural String order, which is
        // case-sensitive.
        return labels.stream().filter(Objects::nonNull).map(Label::getLabel).filter(StringUtils::isNotBlank)
                .sorted().collect(Collectors.toList());
    }

    /**
     * The page that executes the test in the test execution.
     */
    private static String buildExecuteHref(final String testExecKey, final String testKey) {
        final HttpServletRequest request = ExecutingHttpRequest.get();
        final String contextPath = request == null ? "" : StringUtils.defaultString(request.getContextPath());
        // Both keys are URL-encoded. Outside a request, the path has no context path.
        return contextPath + "/secure/XrayTestRun!default.jspa?testExecIssueKey=" + encode(testExecKey) + "&testIssueKey=" + encode(testKey);
    }

    private static String issueLink(final String key) {
        final HttpServletRequest request = ExecutingHttpRequest.get();
        final String contextPath = request == null ? "" : StringUtils.defaultString(request.getContextPath());
        // The key is HTML-escaped both in the attribute and in the link text.
        return "<a href=\"" + contextPath + "/browse/" + escape(key) + "\" class=\"issue-link\" data-issue-key=\"" + escape(key) + "\">"
                + escape(key) + "</a>";
    }

    private static String encode(final String value) {
        try {
            // Every Java platform supports UTF-8, so the fallback to the unencoded value does not
            // happen in practice.
            return URLEncoder.encode(StringUtils.defaultString(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return StringUtils.defaultString(value);
        }
    }

    private static String escape(final String value) {
        return StringEscapeUtils.escapeHtml4(StringUtils.defaultString(value));
    }

    /**
     * Blank, or the text "null" the browser sends for no value.
     */
    private static boolean isNoValue(final String value) {
        // "null" is matched after trimming and in any case.
        return StringUtils.isBlank(value) || StringUtils.equalsIgnoreCase(value.trim(), "null");
    }

    /**
     * The environment of the panel's choice: blank or -1 for every environment, __NULL__ for runs without one.
     */
    private static TestEnvironment toEnvironment(final String environment) {
        // The -1 comparison trims the value, but a named environment is passed on untrimmed.
        if (isNoValue(environment) || ALL_ENVIRONMENTS.equals(environment.trim())) {
            return TestEnvironment.all();
        }
        if (EMPTY_ENVIRONMENT.equals(environment.trim())) {
            return TestEnvironment.of("");
        }
        return TestEnvironment.fromState(environment);
    }

    /**
     * Both JQL queries, each in brackets, joined with AND; the one present, or null.
     */
    private static String joinJql(final String first, final String second) {
        final List<String> parts = new ArrayList<>();
        if (!isNoValue(first)) {
            // Each query is bracketed so an OR inside one cannot bind across the AND: "a OR b" and
            // "c" become "(a OR b) AND (c)".
            parts.add("(" + first.trim() + ")");
        }
        if (!isNoValue(second)) {
            parts.add("(" + second.trim() + ")");
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    /**
     * The test runs in the plan's test executions of one environment, read once per test.
     */
    private final class PlanRuns {

        private final Issue testPlan;
        private final TestEnvironment environment;
        /**
         * The set is filled on first use and then kept for every test of the page.
         */
        private Set<Long> executionIds;
        private final Map<Long, List<TestRun>> runsByTest = new HashMap<>();

        private PlanRuns(final Issue testPlan, final TestEnvironment environment) {
            this.testPlan = testPlan;
            this.environment = environment;
        }

        private List<TestRun> runsOf(final Issue test) {
            // Runs are cached per test id. When no execution is in scope, no run query is made.
            return runsByTest.computeIfAbsent(test.getId(), id -> {
                final Set<Long> ids = getExecutionIds();
                return ids.isEmpty() ? Collections.<TestRun>emptyList() : testRunManager.getTestRunsForTest(test, ids);
            });
        }

        private Set<Long> getExecutionIds() {
            if (executionIds == null) {
                final Collection<Long> linked = issueLinkManager.getInwardIssueIdLinks(testPlan.getId(), RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
                executionIds = linked.stream()
                        .filter(Objects::nonNull)
                        .filter(id -> environment == null || environment.isAll() || inEnvironment(id))
                        .collect(Collectors.toSet());
            }
            return executionIds;
        }

        /**
         * The execution has the environment (compared without case), or none when runs without one are asked for.
         */
        private boolean inEnvironment(final Long executionId) {
            final Issue execution = issueManager.getIssueObject(executionId);
            // An execution that cannot be loaded never matches an environment.
            if (execution == null) {
                return false;
            }
            final List<String> environments = getEnvironments(execution);
            // Asking for runs without an environment keeps only executions with no environments at
            // all.
            if (environment.isNone()) {
                return environments.isEmpty();
            }
            return environments.stream().anyMatch(name -> name.equalsIgnoreCase(environment.getName()));
        }
    }
}
