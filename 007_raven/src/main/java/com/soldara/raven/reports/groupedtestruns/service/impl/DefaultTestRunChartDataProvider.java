package com.soldara.raven.reports.groupedtestruns.service.impl;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.beans.TestRunBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.reports.groupedtestruns.beans.TestRunsSummaryFiltersBean;
import com.soldara.raven.reports.groupedtestruns.grouping.GroupingField;
import com.soldara.raven.reports.groupedtestruns.service.TestRunChartDataProvider;
import com.soldara.raven.reports.groupedtestruns.service.TestRunFilterCriteria;
import com.soldara.raven.reports.groupedtestruns.service.TestRunQuery;
import com.soldara.raven.reports.test.beans.chartjs.TestsEvolutionBean;
import com.soldara.raven.reports.test.beans.chartjs.TestsEvolutionDataBean;
import com.soldara.raven.reports.test.service.ChartColor;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.rest.internal.chart.ChartDateUtil;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.ColorUtil;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the test runs summary chart and the test runs list from the runs of the tests and test
 * executions of a saved filter. Archived runs are left out.
 * <p>
 * The date of a run is its finish date, else its start date, else its creation date.
 */
public class DefaultTestRunChartDataProvider implements TestRunChartDataProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultTestRunChartDataProvider.class);

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static final String NONE_KEY = "common.words.none";
    private static final String ALL_KEY = "common.words.all";

    private final IssueSearcher issueSearcher;
    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;
    private final TestRunRepository testRunRepository;
    private final TestRunManager testRunManager;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final TestStatusManager testStatusManager;
    private final RavenConfiguration configuration;
    private final I18nHelper i18nHelper;

    public DefaultTestRunChartDataProvider(final IssueSearcher issueSearcher, final IssueManager issueManager,
                                           final CustomFieldManager customFieldManager, final TestRunRepository testRunRepository,
                                           final TestRunManager testRunManager, final RavenIssueTypeService ravenIssueTypeService,
                                           final TestStatusManager testStatusManager, final RavenConfiguration configuration,
                                           final I18nHelper i18nHelper) {
        this.issueSearcher = issueSearcher;
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
        this.testRunRepository = testRunRepository;
        this.testRunManager = testRunManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.testStatusManager = testStatusManager;
        this.configuration = configuration;
        this.i18nHelper = i18nHelper;
    }

    @Override
    public TestsEvolutionBean getSummary(final ApplicationUser assignee, final TestRunStatus status, final Priority priority,
                                         final GroupingField grouping, final TestRunQuery query) {
        final long startTime = System.nanoTime();
        try {
            // The runs are already narrowed by assignee, status and priority, so the date scope
            // below can shrink with those filters.
            final List<TestRunAdapter> runs = findRuns(query.getSavedFilterId(), assignee, status, priority);
            // The implicit scope takes its dates from the data: the span of the runs' test
            // executions. Without both dates every run is kept.
            final List<Issue> executions = runs.stream()
                    .map(TestRunAdapter::getTestExecution)
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toList());
            // The begin bound keeps its time of day; only the end is widened to cover its whole
            // day.
            final Optional<DateTime> begin = ChartDateUtil.getBeginDate(executions, ravenIssueTypeService);
            final Optional<DateTime> end = ChartDateUtil.getEndDate(executions, ravenIssueTypeService);
            if (begin.isPresent() && end.isPresent()) {
                // The end day is included whole, as for a custom range.
                final Date endOfDay = end.get().withTimeAtStartOfDay().plusDays(1).minusMillis(1).toDate();
                return buildSummary(filterByDate(runs, begin.get().toDate(), endOfDay), status, grouping);
            }
            return buildSummary(runs, status, grouping);
        } finally {
            // Logged in finally, so the elapsed time is reported even when building the summary
            // throws.
            LOG.debug("Test runs summary built. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        }
    }

    @Override
    public TestsEvolutionBean getFilteredSummary(final ApplicationUser assignee, final TestRunStatus status, final Priority priority,
                                                 final GroupingField grouping, final TestRunQuery query) {
        return getSummaryData(assignee, status, priority, grouping, query.getCriteria());
    }

    @Override
    public TestsEvolutionBean getSummaryInRange(final ApplicationUser assignee, final TestRunStatus status, final Priority priority,
                                                final GroupingField grouping, final TestRunQuery query, final DateTime start,
                                                final DateTime end) {
        final List<TestRunAdapter> runs = findRuns(query.getSavedFilterId(), assignee, status, priority);
        // The bounds are used with their time of day, without the end-of-day widening that
        // getTestRuns applies. When both are null, runs without any date are kept too.
        return buildSummary(filterByDate(runs, start == null ? null : start.toDate(), end == null ? null : end.toDate()), status, grouping);
    }

    @Override
    public TestsEvolutionBean getSummaryData(final ApplicationUser assignee, final TestRunStatus status, final Priority priority,
                                             final GroupingField grouping, final TestRunFilterCriteria criteria) {
        // No date filter here, so runs without any date are counted as well.
        return buildSummary(findRuns(criteria.getSavedFilterId(), assignee, status, priority), status, grouping);
    }

    @Override
    public List<TestRunBean> getTestRuns(final TestRunsSummaryFiltersBean filters, final Date fromDate, final Date toDate,
                                         final String assigneeName, final String executedByName, final ProjectComponent component,
                                         final Priority priority, final TestRunStatus status) {
        final String savedFilterId = TestRunFilterCriteria.fromFiltersBean(filters).getSavedFilterId();
        // The assignee is passed as null and matched below by user name instead of by user key.
        Stream<TestRunAdapter> runs = findRuns(savedFilterId, null, status, priority).stream();

        if (StringUtils.isNotBlank(assigneeName)) {
            // The comparison is an exact, case-sensitive match on the effective assignee's user
            // name. Runs without an effective assignee drop out.
            runs = runs.filter(run -> Optional.ofNullable(testRunManager.getAssigneeUser(run.getTestRun(), run.getTestExecution()))
                    .map(ApplicationUser::getName)
                    .filter(assigneeName::equals)
                    .isPresent());
        }
        if (StringUtils.isNotBlank(executedByName)) {
            // "Executed by" is the run's own user only, with no fallback to the test execution.
            runs = runs.filter(run -> Optional.ofNullable(testRunManager.getUser(run.getTestRun()))
                    .map(ApplicationUser::getName)
                    .filter(executedByName::equals)
                    .isPresent());
        }
        if (component != null) {
            // The component is looked up on the run's test issue and matched by id.
            runs = runs.filter(run -> hasComponent(run.getTest(), component));
        }

        // The end day is included whole: a toDate of the 10th keeps runs up to the end of the 10th.
        final Date endExclusive = toDate == null ? null : new DateTime(toDate).withTimeAtStartOfDay().plusDays(1).toDate();
        // The time of fromDate is dropped, so the start day is also included whole. Once either
        // bound is set, runs without any date drop out.
        final Date startInclusive = fromDate == null ? null : new DateTime(fromDate).withTimeAtStartOfDay().toDate();
        runs = runs.filter(run -> {
            final Date date = runDate(run.getTestRun());
            return (startInclusive == null || (date != null && !date.before(startInclusive)))
                    && (endExclusive == null || (date != null && date.before(endExclusive)));
        });

        // Most recent first; runs without any date go last.
        final Comparator<TestRunAdapter> byDate = Comparator.comparing(run -> runDate(run.getTestRun()),
                Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
        // nullsFirst in ascending order puts null dates last once the order is reversed.
        Stream<TestRunAdapter> sorted = runs.sorted(byDate.reversed());

        // A null, zero or negative limit returns every matching run. The limit applies after
        // sorting, so the newest runs are the ones kept.
        final Integer limit = configuration.getTestRunsListLimit();
        if (limit != null && limit > 0) {
            sorted = sorted.limit(limit);
        }
        return sorted.map(run -> toBean(run.getTestRun())).collect(Collectors.toList());
    }

    /**
     * The runs of the tests and test executions of the saved filter (of every test and test
     * execution the current user can see when there is no filter), narrowed by assignee, status
     * and test priority.
     */
    private List<TestRunAdapter> findRuns(final String savedFilterId, final ApplicationUser assignee, final TestRunStatus status,
                                          final Priority priority) {
        final List<TestRunAdapter> runs = loadRuns(savedFilterId);
        Stream<TestRunAdapter> matching = runs.stream();
        if (status != null) {
            // Statuses compare by id.
            matching = matching.filter(run -> run.getTestRun().getStatus() == status.getId());
        }
        if (priority != null) {
            // When a priority is requested, runs whose test has no priority never match.
            matching = matching.filter(run -> run.getTest().getPriority() != null
                    && Objects.equals(run.getTest().getPriority().getId(), priority.getId()));
        }
        // Matched by user key here, whereas getTestRuns matches by user name.
        if (assignee != null) {
            // The effective assignee: the run's own, else the one of its test execution.
            matching = matching.filter(run -> Optional.ofNullable(testRunManager.getAssigneeUser(run.getTestRun(), run.getTestExecution()))
                    .map(ApplicationUser::getKey)
                    .filter(key -> key.equals(assignee.getKey()))
                    .isPresent());
        }
        return matching.collect(Collectors.toList());
    }

    private List<TestRunAdapter> loadRuns(final String savedFilterId) {
        final ApplicationUser user = UserUtil.getLoggedInUser();
        final List<Issue> issues;
        try {
            // An unlimited pager reads every matching issue in one search, run as the logged-in
            // user.
            issues = issueSearcher.searchIssues(buildQuery(savedFilterId), user, PagerFilter.getUnlimitedFilter());
        } catch (final SearchException e) {
            // A failed search is logged and yields no runs, so callers get an empty summary or
            // list instead of an error.
            LOG.error("Error searching the issues of saved filter {} for the test runs summary.", savedFilterId, e);
            return Collections.emptyList();
        }
        if (CollectionUtils.isEmpty(issues)) {
            LOG.debug("No tests or test executions found in filter {}.", savedFilterId);
            return Collections.emptyList();
        }

        final Map<Long, Issue> knownIssues = new HashMap<>();
        final Set<Long> executionIds = new LinkedHashSet<>();
        final List<Long> testIds = new ArrayList<>();
        for (final Issue issue : issues) {
            if (issue == null) {
                continue;
            }
            // Every found issue is remembered, so the tests and executions of the runs are not
            // loaded a second time.
            knownIssues.put(issue.getId(), issue);
            // The execution check comes first. Issues of any other type are only remembered in
            // knownIssues.
            if (ravenIssueTypeService.isExecutionIssue(issue)) {
                executionIds.add(issue.getId());
            } else if (ravenIssueTypeService.isTest(issue)) {
                testIds.add(issue.getId());
            }
        }

        // A run found both through its execution and through its test is counted once.
        final Map<Integer, TestRun> runsById = new LinkedHashMap<>();
        if (!executionIds.isEmpty()) {
            // Runs from executions go in first, so for a duplicate id the instance from
            // findByExecutions is the one kept.
            testRunRepository.findByExecutions(executionIds, null, ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY)
                    .forEach(run -> runsById.putIfAbsent(run.getID(), run));
        }
        if (!testIds.isEmpty()) {
            testRunRepository.findByTests(testIds.toArray(new Long[0]), ArchiveFilterMode.NOT_ARCHIVED_ENTITIES_ONLY)
                    .forEach(run -> runsById.putIfAbsent(run.getID(), run));
        }
        if (runsById.isEmpty()) {
            return Collections.emptyList();
        }

        // A run found through its execution may have a test outside the search result, and the
        // reverse. Those issues are loaded together in one call.
        final Set<Long> missingIssueIds = runsById.values().stream()
                .flatMap(run -> Stream.of(run.getTestIssueId(), run.getTestExecIssue()))
                .filter(Objects::nonNull)
                .filter(id -> !knownIssues.containsKey(id))
                .collect(Collectors.toSet());
        if (!missingIssueIds.isEmpty()) {
            final List<Issue> loaded = issueManager.getIssueObjects(missingIssueIds);
            // Null entries are skipped. An id that loads nothing stays absent, and its runs are
            // dropped just below.
            loaded.stream().filter(Objects::nonNull).forEach(issue -> knownIssues.put(issue.getId(), issue));
        }

        // Runs whose test or test execution no longer exists are left out.
        return runsById.values().stream()
                .map(run -> new TestRunAdapter(run, knownIssues.get(run.getTestIssueId()), knownIssues.get(run.getTestExecIssue())))
                .filter(run -> run.getTest() != null && run.getTestExecution() != null)
                .collect(Collectors.toList());
    }

    /**
     * Tests and test executions, of the saved filter when one is given.
     */
    private com.atlassian.query.Query buildQuery(final String savedFilterId) {
        // Issue types that cannot be resolved are left out of the type clause.
        final String[] issueTypeIds = Stream.of(RavenIssueType.TEST, RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION)
                .map(ravenIssueTypeService::safeGetIssueType)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(IssueConstant::getId)
                .toArray(String[]::new);
        // defaultAnd joins the type clause to the saved filter clause, so the search only finds
        // tests and executions inside the filter.
        final JqlClauseBuilder builder = JqlQueryBuilder.newBuilder().where().defaultAnd().issueType(issueTypeIds);
        if (savedFilterId != null) {
            builder.savedFilter(savedFilterId);
        }
        return builder.buildQuery();
    }

    /**
     * Keeps the runs dated from start to end, both included; a null bound is open.
     */
    private List<TestRunAdapter> filterByDate(final List<TestRunAdapter> runs, final Date start, final Date end) {
        // Both bounds are inclusive. Once a bound is set, a run without any date never matches.
        final Predicate<Date> inRange = date -> date != null
                && (start == null || !date.before(start))
                && (end == null || !date.after(end));
        // With no bound at all, the same list is returned, including undated runs.
        if (start == null && end == null) {
            return runs;
        }
        return runs.stream().filter(run -> inRange.test(runDate(run.getTestRun()))).collect(Collectors.toList());
    }

    /**
     * Returns null only when the finish, start and creation dates are all null.
     */
    private Date runDate(final TestRun run) {
        if (run.getFinishDate() != null) {
            return run.getFinishDate();
        }
        if (run.getStartDate() != null) {
            return run.getStartDate();
        }
        return run.getCreatedDate();
    }

    /**
     * Counts the runs of each group in each status. Labels are the groups, largest first (ties by
     * name); one dataset per status that has runs, in the order of the status manager, or only the
     * requested status.
     */
    private TestsEvolutionBean buildSummary(final List<TestRunAdapter> runs, final TestRunStatus statusFilter,
                                            final GroupingField grouping) {
        // With no runs there are no labels or datasets, and the i18n texts are not looked up.
        if (runs.isEmpty()) {
            return TestsEvolutionBean.empty();
        }
        final String noneLabel = i18nHelper.getText(NONE_KEY);
        final String allLabel = i18nHelper.getText(ALL_KEY);

        // group -> status id -> number of runs
        final Map<String, Map<Integer, Integer>> counts = new HashMap<>();
        final Map<String, Integer> groupTotals = new HashMap<>();
        for (final TestRunAdapter run : runs) {
            final Collection<String> groups;
            if (grouping == null) {
                // Without a grouping, every run falls into one group labelled with the localised
                // "all".
                groups = Collections.singletonList(allLabel);
            } else {
                final Set<String> values = groupValues(run, grouping);
                // A run without a value for the field counts under the localised "none" group.
                groups = values.isEmpty() ? Collections.singletonList(noneLabel) : values;
            }
            final int statusId = run.getTestRun().getStatus();
            for (final String group : groups) {
                // A multi-valued run adds one to each of its groups. A test labelled a and b gives
                // totals a=1 and b=1 from a single run, so the totals can add up to more than
                // runs.size().
                counts.computeIfAbsent(group, key -> new HashMap<>()).merge(statusId, 1, Integer::sum);
                groupTotals.merge(group, 1, Integer::sum);
            }
        }

        // Largest total first, with ties broken case-insensitively by name. For example, {x=3,
        // B=5, a=3} gives B, a, x.
        final List<String> labels = groupTotals.keySet().stream()
                .sorted(Comparator.<String, Integer>comparing(groupTotals::get).reversed()
                        .thenComparing(String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());

        // With a status filter, only that status can get a dataset. Otherwise every status from
        // the status manager is considered, in its order.
        final List<TestRunStatus> statuses = statusFilter != null
                ? Collections.singletonList(statusFilter)
                : testStatusManager.getAllStatuses();
        final List<TestsEvolutionDataBean> datasets = new ArrayList<>();
        int colorIndex = 0;
        for (final TestRunStatus status : statuses) {
            // counts.get(label) is never null, because every label comes from groupTotals, which
            // is filled in the same loop as counts.
            final List<Integer> data = labels.stream()
                    .map(label -> counts.get(label).getOrDefault(status.getId(), 0))
                    .collect(Collectors.toList());
            // A status with no run in any group gets no dataset and uses up no palette colour.
            if (data.stream().allMatch(count -> count == 0)) {
                continue;
            }
            // Statuses without a color get one from the chart palette, in turn.
            final String color;
            if (StringUtils.isNotBlank(status.getColor())) {
                color = ColorUtil.hexToRGBA(status.getColor());
            } else {
                // The palette index advances only for statuses without their own colour, and it
                // wraps after ChartColor.MAX_COLORS.
                color = ColorUtil.hexToRGBA(ChartColor.getColor(colorIndex++ % ChartColor.MAX_COLORS));
            }
            datasets.add(new TestsEvolutionDataBean(status.getName(), true, color, color, data, new ArrayList<>(), null));
        }
        // The total is the number of runs, not the sum of the data, which can be larger when runs
        // fall into several groups.
        return TestsEvolutionBean.withData(labels, datasets, runs.size());
    }

    /**
     * The values of the grouping field for the run; a run counts in each value of a multi-valued
     * field. Empty when the run has no value.
     */
    private Set<String> groupValues(final TestRunAdapter run, final GroupingField grouping) {
        final TestRun testRun = run.getTestRun();
        final Issue test = run.getTest();
        switch (grouping.getType()) {
            case TEST_RUN:
                return testRunValues(run, grouping.getId());
            case TEST:
                if (GroupingField.TEST_TYPE.equals(grouping.getId())) {
                    final CustomField testTypeField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
                    // When the Test Type custom field cannot be found, every run goes to the
                    // "none" group.
                    return testTypeField == null ? Collections.emptySet() : toValues(test.getCustomFieldValue(testTypeField));
                }
                if (GroupingField.TEST_VERSION.equals(grouping.getId())) {
                    return testVersionValues(testRun);
                }
                return Collections.emptySet();
            case ISSUE:
                return issueValues(test, grouping.getId());
            case CUSTOM:
                final CustomField customField = customFieldManager.getCustomFieldObject(grouping.getId());
                if (customField == null) {
                    return Collections.emptySet();
                }
                // Read from the test, else from the test execution, where fields such as the
                // test environments live.
                final Set<String> testValues = toValues(test.getCustomFieldValue(customField));
                // The execution is read only when the test has no value. It is never null here,
                // because loadRuns drops runs without one.
                return testValues.isEmpty() ? toValues(run.getTestExecution().getCustomFieldValue(customField)) : testValues;
            default:
                return Collections.emptySet();
        }
    }

    private Set<String> testRunValues(final TestRunAdapter run, final String fieldId) {
        if (GroupingField.TESTRUN_ASSIGNEE.equals(fieldId)) {
            // Users are grouped by display name (see addValues), while getTestRuns filters by user
            // name.
            return toValues(testRunManager.getAssigneeUser(run.getTestRun(), run.getTestExecution()));
        }
        if (GroupingField.TESTRUN_EXECUTED_BY.equals(fieldId)) {
            return toValues(testRunManager.getUser(run.getTestRun()));
        }
        if (GroupingField.TESTRUN_STATUS.equals(fieldId)) {
            // A status id unknown to the status manager counts under "none".
            final TestRunStatus status = testStatusManager.getStatus(run.getTestRun().getStatus());
            return status == null ? Collections.emptySet() : toValues(status.getName());
        }
        return Collections.emptySet();
    }

    private Set<String> testVersionValues(final TestRun testRun) {
        try {
            return toValues(testRunManager.getTestVersionName(testRun));
        } catch (final RuntimeException e) {
            // A run whose test version cannot be resolved goes to the group without value.
            LOG.debug("No test version for test run {}", testRun.getID(), e);
            return Collections.emptySet();
        }
    }

    private Set<String> issueValues(final Issue test, final String fieldId) {
        switch (fieldId) {
            // These are system field ids as the gadget sends them. Any other id puts every run
            // under "none".
            case "priority":
                return toValues(test.getPriority());
            case "components":
                return toValues(test.getComponents());
            case "labels":
                return toValues(test.getLabels());
            case "fixVersions":
                return toValues(test.getFixVersions());
            case "assignee":
                return toValues(test.getAssignee());
            case "reporter":
                return toValues(test.getReporter());
            case "status":
                return toValues(test.getStatus());
            default:
                return Collections.emptySet();
        }
    }

    /**
     * The display values of a field value: names of users, options, versions, components and issue
     * constants, label texts, issue keys, dates as yyyy-MM-dd; each element of a collection or map.
     */
    private Set<String> toValues(final Object value) {
        final Set<String> values = new LinkedHashSet<>();
        addValues(value, values);
        return values;
    }

    private void addValues(final Object value, final Set<String> values) {
        if (value == null) {
            return;
        }
        // Collections and map values are walked recursively, so nested values flatten into one
        // set.
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(element -> addValues(element, values));
            return;
        }
        if (value instanceof Map) {
            ((Map<?, ?>) value).values().forEach(element -> addValues(element, values));
            return;
        }
        final String text;
        // Users give their display name, not their user name or key.
        if (value instanceof ApplicationUser) {
            text = ((ApplicationUser) value).getDisplayName();
        } else if (value instanceof Option) {
            text = ((Option) value).getValue();
        } else if (value instanceof Version) {
            text = ((Version) value).getName();
        } else if (value instanceof ProjectComponent) {
            text = ((ProjectComponent) value).getName();
        } else if (value instanceof IssueConstant) {
            text = ((IssueConstant) value).getName();
        } else if (value instanceof Label) {
            text = ((Label) value).getLabel();
        } else if (value instanceof Issue) {
            text = ((Issue) value).getKey();
        } else if (value instanceof Date) {
            // Dates print in the default time zone, because the DateTime is built without a zone.
            text = DATE_FORMATTER.print(new DateTime(value));
        } else {
            text = value.toString();
        }
        // Blank texts are dropped, so a value that is only blanks counts under "none". The set
        // drops repeats, so two options both named "High" count once for the run.
        if (StringUtils.isNotBlank(text)) {
            values.add(text);
        }
    }

    private boolean hasComponent(final Issue test, final ProjectComponent component) {
        final Collection<ProjectComponent> components = test.getComponents();
        // Components compare by id, and null entries in the test's components are skipped.
        return components != null && components.stream()
                .filter(Objects::nonNull)
                .anyMatch(testComponent -> Objects.equals(testComponent.getId(), component.getId()));
    }

    private TestRunBean toBean(final TestRun run) {
        final TestRunBean.Builder builder = TestRunBean.createBuilder(run.getTestIssueId(), run.getTestExecIssue())
                .withId(run.getID())
                .withAssignee(run.getAssignee())
                .withUser(run.getUser())
                .withComment(run.getComment())
                .withCreatedDate(run.getCreatedDate())
                .withStartedDate(run.getStartDate())
                .withFinishDate(run.getFinishDate())
                .withStatus(run.getStatus())
                .withRank(run.getRank());
        if (run.getTestVersionId() != null) {
            builder.withTestVersionId(run.getTestVersionId());
        }
        return builder.build();
    }
}
