/*
 * Builds the data for a tests-evolution chart. It reports, for each day in a range, how many tests
 * had been created by the end of that day and how many of them were in each test-run status. Both
 * public entry points search executions and tests with JQL from buildQuery, return early when a
 * configured limit is exceeded, and compute cumulative daily totals. For each test,
 * collectActivity fetches run activities, drops repeated ones, picks one activity per day and adds
 * its status into per-day count lists held in a shared TestRunActivityState. buildSeriesByStatus
 * and addStatusDataSets then order, colour and reconcile those lists, and addTotalDataSet appends
 * the total line.
 */
package com.soldara.raven.reports.test.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.google.common.collect.Lists;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.dao.DaoException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.reports.test.beans.TestRunActivityState;
import com.soldara.raven.reports.test.beans.TestTestRunActivityBean;
import com.soldara.raven.reports.test.beans.TestTestRunActivityContextBean;
import com.soldara.raven.reports.test.beans.chartjs.TestsEvolutionBean;
import com.soldara.raven.reports.test.beans.chartjs.TestsEvolutionDataBean;
import com.soldara.raven.reports.test.service.ChartColor;
import com.soldara.raven.reports.test.service.ChartFilter;
import com.soldara.raven.reports.test.service.StringPair;
import com.soldara.raven.reports.test.service.TestChartDataProvider;
import com.soldara.raven.rest.internal.chart.ChartDateUtil;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.ColorUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request data in fields, so one instance can serve many chart requests; per-request
 * state lives in TestRunActivityState and local maps.
 */
public class DefaultTestChartDataProvider implements TestChartDataProvider {
    
    private static final Logger LOG = LoggerFactory.getLogger(DefaultTestChartDataProvider.class);
    /**
     * Sentinel status name; countStatus treats it as matching no status, so every series only
     * receives a zero for the day it is recorded on.
     */
    private static final String NO_STATUS = "␞no_status␞";
    /**
     * SimpleDateFormat keeps internal state while formatting, so every use goes through the
     * synchronized formatDate.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    private static final String WHITE_HEX = "#FFFFFF";
    private static final String BLUE_HEX = "#3572B0";
    /**
     * Draw order given to every status dataset; the total dataset is given ZERO_A instead.
     */
    private static final int SERIES_ORDER = 2;
    /**
     * The zero constants serve as start indexes, default counts and "no limit" thresholds; ONE is
     * both a one-day step and a count increment; THREE and SIX form the two-number list passed for
     * the total dataset only.
     */
    private static final int ZERO_A = 0;
    private static final int ZERO_B = 0;
    private static final int ZERO_C = 0;
    private static final int THREE = 3;
    private static final int SIX = 6;
    private static final int ONE = 1;
    private static final int ZERO_D = 0;

    private final I18nHelper i18nHelper;
    private final IssueSearcher issueSearcher;
    private final IssueManager issueManager;
    private final SearchRequestManager searchRequestManager;
    private final TestRunManager testRunManager;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final TestStatusManager testStatusManager;
    private final TestRunActivityManager testRunActivityManager;
    /**
     * Supplies only the test and execution limits, while configuration below supplies only the
     * active-only flag; both may be the same object.
     */
    private final RavenConfiguration limitConfiguration;
    private final RavenConfiguration configuration;

    public DefaultTestChartDataProvider(final IssueManager issueManager, final TestRunActivityManager testRunActivityManager,
                                        final TestStatusManager testStatusManager, final TestRunManager testRunManager,
                                        final RavenIssueTypeService ravenIssueTypeService, final IssueSearcher issueSearcher,
                                        final RavenConfiguration configuration, final I18nHelper i18nHelper,
                                        final SearchRequestManager searchRequestManager, final RavenConfiguration limitConfiguration) {
        this.issueManager = issueManager;
        this.testRunActivityManager = testRunActivityManager;
        this.testStatusManager = testStatusManager;
        this.testRunManager = testRunManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.issueSearcher = issueSearcher;
        this.configuration = configuration;
        this.i18nHelper = i18nHelper;
        this.searchRequestManager = searchRequestManager;
        this.limitConfiguration = limitConfiguration;
    }

    /**
     * Uses the logged-in user for every search and the passed user only for the activity lookups;
     * any exception ends in an empty bean rather than propagating.
     */
    @Override
    public TestsEvolutionBean getTestsEvolution(final ApplicationUser user, final TestRunStatus testRunStatus, final ChartFilter filters) {
        LOG.debug("    ~^~^~^~^ #### Started generating data for the test runs summary chart...");

        // Start time for the elapsed-milliseconds figure logged in the finally block, which runs
        // on every return path.
        final long env = System.nanoTime();
        try {
            LOG.debug("Searching test executions...");

            //Get test executions belonging to the saved filter
            final ApplicationUser currentUser = UserUtil.getLoggedInUser();
            Query query;
            // The test filter id is passed as the include filter, so executions are narrowed to
            // those linked to tests in that saved filter.
            query = buildExecutionQuery(filters.getTestExecutionFilterId(), filters.getTestFilterId());
            final Integer testsLimit = limitConfiguration.getTestsLimit();
            final Integer executionsLimit = limitConfiguration.getTestExecutionsLimit();
            // Counts matches before fetching them; with a limit of 500 and 501 matching executions
            // the chart returns a limit-exceeded message instead of data.
            if (exceedsLimit(currentUser, query, executionsLimit)) {
                LOG.debug("Test executions limit exceeded...");
                return TestsEvolutionBean.withLimitExceeded(i18nHelper.getText("gadget.tests-evolution.common.test-exec-exceeded", executionsLimit));
            }
            // The execution ids both bound the date range and scope every later activity lookup
            // via TestRunActivityState.
            final Set<Long> filterTestExecutionIssueIds = issueSearcher.searchIssueIdsSet(query, currentUser);
            // An empty result is only logged; processing continues, and the missing begin/end
            // dates below usually end it with an empty bean.
            if (CollectionUtils.isEmpty(filterTestExecutionIssueIds)) {
                LOG.debug("No test executions found in filter {}...", filters.getTestExecutionFilterId());
            }

            LOG.debug("Searching tests...");
            //Make a search for all tests that are linked to the test executions found before
            query  = buildTestQuery(filters.getTestExecutionFilterId(), filters.getTestFilterId());
            // Same guard as for executions, applied to the test query with the test limit.
            if (exceedsLimit(currentUser, query, testsLimit)) {
                LOG.debug("Tests limit exceeded...");
                return TestsEvolutionBean.withLimitExceeded(i18nHelper.getText("gadget.tests-evolution.common.test-exceeded", testsLimit));
            }
            // A positive limit caps the fetch to the first limit results starting at offset 0; a
            // null, zero or negative limit fetches everything.
            final PagerFilter pagerFilter = Optional.ofNullable(testsLimit)
                    .filter(limit -> limit > ZERO_A)
                    .map(limit -> PagerFilter.newPageAlignedFilter(ZERO_A , limit))
                    .orElseGet(PagerFilter::getUnlimitedFilter);
            final List<Issue> testIssues = issueSearcher.searchIssues(query, currentUser, pagerFilter);
            if (CollectionUtils.isEmpty(testIssues)) {
                LOG.debug("No data found for the tests evolution chart.");
                return TestsEvolutionBean.empty();
            }

            // Loads the full execution issues because the begin and end dates are read from their
            // fields, not from the ids.
            List<Issue> testExecutionIssues = issueManager.getIssueObjects(filterTestExecutionIssueIds);


            // The range spans the begin and end dates of the filtered executions as computed by
            // ChartDateUtil; if either is missing there is nothing to plot.
            final Optional<DateTime> startDate = ChartDateUtil.getBeginDate(testExecutionIssues, ravenIssueTypeService);
            final Optional<DateTime> endDate = ChartDateUtil.getEndDate(testExecutionIssues, ravenIssueTypeService);

            if(!startDate.isPresent() || !endDate.isPresent()) {
                LOG.error("No Test Execution from filter {} has Begin Date/End Date", filters.getTestExecutionFilterId());
                return TestsEvolutionBean.empty();
            }

            final DateTime startDateTime = startDate.get();
            // An end date in the future is clamped to the current moment, so no buckets are
            // produced for days that have not happened yet.
            final DateTime endDateTime = endDate.get().isAfterNow() ? new DateTime() : endDate.get();

            // The daily totals fix the number of buckets; the status series built next are
            // expected to have one entry per bucket.
            final Map<Date, Integer> testCountPerDay = buildDailyCounts(testIssues, startDateTime, endDateTime);

            return buildEvolutionBean(testIssues, filterTestExecutionIssueIds, testCountPerDay, startDateTime, endDateTime, user, testRunStatus);
        } catch (final Exception e) {
            // Search, DAO-free runtime and parse failures (for example a non-numeric filter id in
            // buildQuery) all land here and fall through to the empty bean below.
            LOG.error("Error occurred when generating data bean for the tests evolution chart.", e);
        } finally {
            LOG.debug("     ~^~^~^~^ #### Finished generating data bean for the tests evolution chart. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - env));
        }
        // Reached only after an exception, since every successful path returns inside the try
        // block.
        return TestsEvolutionBean.empty();
    }

    /**
     * Same flow as getTestsEvolution, except that the range comes from the caller, so no execution
     * issues are loaded and no clamping to now is applied.
     */
    @Override
    public TestsEvolutionBean getTestsEvolutionInRange(final ApplicationUser user, final TestRunStatus testRunStatus, final DateTime from, final DateTime to, final ChartFilter filters) {
        LOG.debug("    ~^~^~^~^ #### Started generating data for the test runs summary chart...");

        final long env = System.nanoTime();
        try {
            LOG.debug("Searching test executions...");

            //Get test executions belonging to the saved filter
            final ApplicationUser currentUser = UserUtil.getLoggedInUser();
            Query query;
            query = buildExecutionQuery(filters.getTestExecutionFilterId(), filters.getTestFilterId());
            final Integer testsLimit = limitConfiguration.getTestsLimit();
            final Integer executionsLimit = limitConfiguration.getTestExecutionsLimit();
            if (exceedsLimit(currentUser, query, executionsLimit)) {
                LOG.debug("Test executions limit exceeded...");
                return TestsEvolutionBean.withLimitExceeded(i18nHelper.getText("gadget.tests-evolution.common.test-exec-exceeded", executionsLimit));
            }
            final Set<Long> filterTestExecutionIssueIds = issueSearcher.searchIssueIdsSet(query, currentUser);
            if (CollectionUtils.isEmpty(filterTestExecutionIssueIds)) {
                LOG.debug("No test executions found in filter {}...", filters.getTestExecutionFilterId());
            }

            LOG.debug("Searching tests...");
            //Make a search for all tests that are linked to the test executions found before
            query  = buildTestQuery(filters.getTestExecutionFilterId(), filters.getTestFilterId());
            if (exceedsLimit(currentUser, query, testsLimit)) {
                LOG.debug("Tests limit exceeded...");
                return TestsEvolutionBean.withLimitExceeded(i18nHelper.getText("gadget.tests-evolution.common.test-exceeded", testsLimit));
            }
            final PagerFilter pagerFilter = Optional.ofNullable(testsLimit)
                    .filter(limit -> limit > ZERO_A)
                    .map(limit -> PagerFilter.newPageAlignedFilter(ZERO_A , limit))
                    .orElseGet(PagerFilter::getUnlimitedFilter);
            final List<Issue> testIssues = issueSearcher.searchIssues(query, currentUser, pagerFilter);
            if (CollectionUtils.isEmpty(testIssues)) {
                LOG.debug("No data found for the tests evolution chart.");
                return TestsEvolutionBean.empty();
            }

            // Used as given: a "to" in the future produces buckets up to that date, and "from"
            // after "to" produces no buckets.
            final DateTime startDateTime = from;
            final DateTime endDateTime = to;

            final Map<Date, Integer> testCountPerDay = buildDailyCounts(testIssues, startDateTime, endDateTime);

            return buildEvolutionBean(testIssues, filterTestExecutionIssueIds, testCountPerDay, startDateTime, endDateTime, user, testRunStatus);
        } catch (final Exception e) {
            LOG.error("Error occurred when generating data bean for the tests evolution chart.", e);
        } finally {
            LOG.debug("     ~^~^~^~^ #### Finished generating data bean for the tests evolution chart. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - env));
        }
        return TestsEvolutionBean.empty();
    }


    /** Builds a daily count map for tests. */
    private Map<Date, Integer> buildDailyCounts(final List<Issue> testIssues, final DateTime startDate, final DateTime endDate) {
        // Insertion order is kept so that labels and totals come out in day order when fillLabels
        // iterates the map.
        final Map<Date, Integer> dailyCounts = new LinkedHashMap<>();
        DateTime current = new DateTime(startDate);

        // Steps one day at a time from startDate while the day is not after endDate; a start of 1
        // Mar 10:00 and an end of 3 Mar 09:00 give two buckets, 1 Mar and 2 Mar.
        while (!current.isAfter(endDate)) {
            // The cut-off is the same time of day one day later, not midnight, so with a 10:00
            // start a test created on 2 Mar at 09:00 counts for 1 Mar.
            final Timestamp nextDay =
                    new Timestamp(current.plusDays(ONE).toDate().getTime());
            // Counts every test created before the cut-off, so the totals are cumulative and never
            // decrease from one day to the next; tests with no created date are never counted.
            final int countForDay = (int) testIssues
                    .parallelStream()
                    .map(Issue::getCreated)
                    .filter(Objects::nonNull)
                    .filter(created -> created.before(nextDay))
                    .count();
            dailyCounts.put(current.toDate(), countForDay);
            current = current.plusDays(ONE);
        }
        return dailyCounts;
    }

    /** Builds the evolution bean with the status datasets and the total series. */
    private TestsEvolutionBean buildEvolutionBean(final List<Issue> testsIssues, final Set<Long> testExecutions,
                                                  final Map<Date, Integer> dailyCounts, final DateTime startDate, final DateTime endDate,
                                                  final ApplicationUser user, final TestRunStatus testRunStatus) {
        // When set, activity picking prefers runs whose latest status is final (see
        // findFinalOrFallback).
        final boolean activeOnly = configuration.isActiveOnly();
        // One state object collects counts across all tests, so each test adds to the same per-day
        // lists rather than creating its own.
        final TestRunActivityState state = new TestRunActivityState(testExecutions, activeOnly, user, testRunStatus);
        // Tests are processed in search order, and each call appends to or increments the shared
        // lists at indexes 0..n-1, one per day.
        for (final Issue test : testsIssues) {
            collectActivity(test.getId(), startDate, endDate, state);
            // A database failure for any single test discards the whole chart instead of showing
            // partial counts.
            if (state.hasError()) {
                return TestsEvolutionBean.empty();
            }
        }

        final List<TestsEvolutionDataBean> datasets = new ArrayList<>();
        // State holds a status-name-to-daily-counts map; it is turned into coloured, ordered
        // series before the datasets are built.
        final Map<StringPair, List<Integer>> statusSeries = buildSeriesByStatus(state.getStatusCounts());
        addStatusDataSets(datasets, statusSeries, dailyCounts);

        final List<Integer> totalDataPoints = new ArrayList<>();
        // Fills totalDataPoints as a side effect, in the same day order as the labels.
        final List<String> labels = fillLabels(dailyCounts, totalDataPoints);
        addTotalDataSet(datasets, totalDataPoints);
        LOG.debug("Finished generating Tests Evolution Data.");

        // The last argument counts distinct tests whose recorded status matched the selected
        // status on at least one day, or all tests with any recorded status when no status is
        // selected.
        return TestsEvolutionBean.withData(labels, datasets, state.getMatchingTestIds().size());
    }

    /** Iterates dates and records the correct status per test. */
    private void collectActivity(final Long testId, final DateTime startDate, final DateTime endDate,
                                 final TestRunActivityState state) {

        // The end is pushed out by one day so that activities logged during the last day are
        // included in the fetch.
        final TestTestRunActivityContextBean request = new TestTestRunActivityContextBean(testId, state.getTestExecutionIds(),
                startDate, endDate.plusDays(ONE), state.isActiveOnly(), state.getUser());
        final List<TestTestRunActivityBean> activities;
        try {
            activities = testRunActivityManager.getActivities(request);

        } catch (final DaoException e) {
            // Sets the shared error flag and returns; buildEvolutionBean checks it after each test
            // and aborts the chart.
            LOG.error("Error while fetching data from database:", e);
            state.setError(true);
            return;
        }

        // Duplicates must go before grouping, otherwise a run updated several times on one date
        // would show up several times in that date's bucket.
        filterActivities(activities, state.isActiveOnly());
        final Map<Date, List<TestTestRunActivityBean>> activitiesByDate = groupByActivityDate(activities);

        // fallbackActivity is the state known at the start of the range, lastActivity the most
        // recent daily pick, and activity the one recorded for the current day.
        Optional<TestTestRunActivityBean> fallbackActivity = Optional.empty();
        Optional<TestTestRunActivityBean> lastActivity = Optional.empty();
        Optional<TestTestRunActivityBean> activity = Optional.empty();

        // Index of the bucket being filled; it must advance in step with buildDailyCounts' days so
        // that list positions line up.
        int dayIndex = ZERO_B;
        // Returns an empty list when the range already holds activities keyed exactly at
        // startDate, leaving day 0 to the daily loop.
        final List<TestTestRunActivityBean> activitiesBeforeStart = fetchDayActivities(testId, startDate, activitiesByDate, state);

        if (state.hasError()) {
            return;
        }

        filterActivities(activitiesBeforeStart, state.isActiveOnly());
        // Names are lowercased, while statuses taken from activities keep their own case, so the
        // set can hold two spellings of one status.
        final Set<String> configuredStatuses = testStatusManager.getStatuses().stream()
                .map(s -> s.getName().toLowerCase()).collect(Collectors.toSet());
        configuredStatuses.addAll(collectStatuses(activities, activitiesBeforeStart));

        // resolveActivity always records something at index 0 here, so the loop below starts at
        // the next day to avoid counting day 0 twice.
        if (CollectionUtils.isNotEmpty(activitiesBeforeStart)) {
            fallbackActivity = resolveActivity(activitiesBeforeStart, testId, startDate, configuredStatuses, state);
            dayIndex++;
        }
        // Starts at startDate plus one day when day 0 was already filled, otherwise at startDate
        // itself.
        DateTime currentDay = new DateTime(startDate).plusDays(dayIndex);

        // Uses the same start and end test as buildDailyCounts, so both produce the same number of
        // days when day 0 was not pre-filled.
        while (!currentDay.isAfter(endDate)) {
            // Grouped keys are raw entry dates, so a day only finds activities whose entry date
            // equals that day's midnight exactly.
            final Date dateKey = currentDay.withTimeAtStartOfDay().toDate();
            final List<TestTestRunActivityBean> dayActivities = activitiesByDate.get(dateKey);
            boolean hasNext = false;

            // A day with activities picks a new one; otherwise the last pick is carried forward,
            // and before any pick exists, the state at the start of the range is used.
            if (CollectionUtils.isNotEmpty(dayActivities)) {
                final Optional<TestTestRunActivityBean> selected =
                        pickActivity(dayActivities, state.isActiveOnly(), lastActivity.orElse(null), fallbackActivity.orElse(null));
                activity = selected;
                lastActivity = selected;
                hasNext = true;
            } else if (lastActivity.isPresent()) {
                activity = lastActivity;
                hasNext = true;
            } else if (fallbackActivity.isPresent()) {
                activity = fallbackActivity;
                hasNext = true;
            }
            // With neither a pick nor a fallback, the test adds a zero to every status for this
            // day, so the lists stay aligned.
            if (!activity.isPresent()) {
                LOG.debug("Test Run Activity is not present for Test {} on {}", testId, formatDate(dateKey));
                recordNoStatus(state, configuredStatuses, dayIndex);
            } else {
                recordStatus(state, testId, activity.get(), configuredStatuses, hasNext, dayIndex);
            }
            // Advances in step with currentDay so that each day writes to its own position in the
            // count lists.
            dayIndex++;
            currentDay = currentDay.plusDays(1);
        }
    }

    /** Fetches the activities anchored at the start date when the range holds none for that day. */
    private List<TestTestRunActivityBean> fetchDayActivities(final Long testId,
                                                             final DateTime startDate,
                                                             final Map<Date, List<TestTestRunActivityBean>> activitiesByDate,
                                                             final TestRunActivityState state) {
        // Keyed lookup with the unmodified start instant, so a start that is not exactly an entry
        // date misses and triggers the extra query below.
        final List<TestTestRunActivityBean> sameDayActivities = activitiesByDate.get(startDate.toDate());
        if (CollectionUtils.isEmpty(sameDayActivities)) {
            // Built without an end date, unlike the range request in collectActivity.
            final TestTestRunActivityContextBean currentDayRequest =
                    new TestTestRunActivityContextBean(testId, state.getTestExecutionIds(), startDate, state.isActiveOnly(),
                            state.getUser());
            try {
                return testRunActivityManager.getActivities(currentDayRequest);
            } catch (DaoException e) {
                LOG.error("Error while fetching data from database:", e);
                // After flagging the error the method falls through to the empty list; callers
                // must check hasError before using the result.
                state.setError(true);
            }
        }
        return Collections.emptyList();
    }

    /** Removes repeated activities of the same test run on the same date. */
    private void filterActivities(final List<TestTestRunActivityBean> activities, final boolean stopOnCompletionFlag) {
        // Walks the list from the end, so for each run id the activity nearest the end of the list
        // wins within a block of equal dates.
        final List<TestTestRunActivityBean> activitiesToRemove = new ArrayList<>();
        final List<Long> addedActivityIds = new ArrayList<>();

        Date previousDate = null;
        ListIterator<TestTestRunActivityBean> activityIterator =
                activities.listIterator(activities.size());

        // Example: [A(run 1, d1), B(run 1, d1), C(run 2, d1)] keeps C and B, and marks A as a
        // repeat of run 1 on d1.
        while (activityIterator.hasPrevious()) {
            final TestTestRunActivityBean activity = activityIterator.previous();
            // The entry date is preferred, and the run's created date is used only when the entry
            // date is missing.
            Date activityDate = activity.getActivityEntryCreatedDate() != null
                    ? activity.getActivityEntryCreatedDate()
                    : activity.getTestRunCreatedDate();

            // Activities with no date at all are left in the list and do not change previousDate.
            if (activityDate == null) {
                LOG.debug("Test Run {} doesn't have Activity Date neither Created Date.", activity.getTestRunId());
                continue;
            }

            // The seen-run list only covers one date; a change of date starts a new block.
            if (!activityDate.equals(previousDate)) {
                addedActivityIds.clear();
            }

            // The first dated activity in the walk has nothing to compare with, so its run is
            // simply recorded as seen.
            if (previousDate != null) {
                if (stopOnCompletionFlag) {
                    if (activity.getActivityEntryCreatedDate() != null) {
                        keepByEntryDate(activitiesToRemove, addedActivityIds, previousDate, activity);
                    } else {
                        keepByRunCreatedDate(activitiesToRemove, addedActivityIds, previousDate, activity);
                    }
                } else {
                    // Without the active-only flag, a repeat is detected only when the run's
                    // created date equals the date of the activity visited just before it, even if
                    // this activity has an entry date.
                    keepByRunCreatedDate(activitiesToRemove, addedActivityIds, previousDate, activity);
                }
            } else {
                addedActivityIds.add(activity.getTestRunId());
            }

            previousDate = activityDate;
        }

        // Removal happens after the walk so that the list iterator is never invalidated.
        activities.removeAll(activitiesToRemove);
    }

    /** Marks repeated activities of a test run on the previous date, compared by entry date. */
    private void keepByEntryDate(final List<TestTestRunActivityBean> activitiesToRemove, final List<Long> addedActivityIds,
                                 final Date previousDate, final TestTestRunActivityBean activity) {
        // Same date as the previously visited activity: a run already seen on that date is
        // dropped; otherwise the run is recorded as seen.
        if (previousDate.compareTo(activity.getActivityEntryCreatedDate()) == 0) {
            if (addedActivityIds.contains(activity.getTestRunId())) {
                activitiesToRemove.add(activity);
            } else {
                addedActivityIds.add(activity.getTestRunId());
            }
        } else {
            addedActivityIds.add(activity.getTestRunId());
        }
    }

    /** Marks repeated activities of a test run on the previous date, compared by run creation date. */
    private void keepByRunCreatedDate(final List<TestTestRunActivityBean> activitiesToRemove, final List<Long> addedActivityIds,
                                      final Date previousDate, final TestTestRunActivityBean activity) {
        // A missing run created date never matches, so such an activity is kept and its run
        // recorded.
        if (activity.getTestRunCreatedDate() != null && previousDate.compareTo(activity.getTestRunCreatedDate()) == 0) {
            if (addedActivityIds.contains(activity.getTestRunId())) {
                activitiesToRemove.add(activity);
            } else {
                addedActivityIds.add(activity.getTestRunId());
            }
        } else {
            addedActivityIds.add(activity.getTestRunId());
        }
    }

    /** Groups test run activities by their activity entry created date. */
    private Map<Date, List<TestTestRunActivityBean>> groupByActivityDate(final List<TestTestRunActivityBean> activities) {
        // Each group keeps the input order, which the pickers rely on when they take the last
        // element as the most recent.
        final Map<Date, List<TestTestRunActivityBean>> activitiesByDate = new HashMap<>();
        activities.forEach(activity -> {
            // A null entry date becomes a key of its own, since HashMap accepts null keys; such
            // activities are never looked up by the daily loop.
            List<TestTestRunActivityBean> groups = activitiesByDate.get(activity.getActivityEntryCreatedDate());
            if(CollectionUtils.isNotEmpty(groups)){
                groups.add(activity);
            } else {
                groups = Lists.newArrayList(activity);
            }
            activitiesByDate.put(activity.getActivityEntryCreatedDate(), groups);
        });
        return activitiesByDate;
    }

    /** Resolves the last known activity for the first day by applying final status logic or no-status fallback. */
    private Optional<TestTestRunActivityBean> resolveActivity(final List<TestTestRunActivityBean> activitiesBeforeStart,
                                                      final Long testId, final DateTime startDate,
                                                      final Set<String> configuredStatuses, final TestRunActivityState state) {
        // Everything recorded here goes to the first bucket.
        int dayIndex = ZERO_A;

        if (CollectionUtils.isNotEmpty(activitiesBeforeStart)) {
            // Never empty for a non-empty list, because findFinalActivity falls back to the last
            // element.
            final Optional<TestTestRunActivityBean> testRunActivity = findFinalActivity(activitiesBeforeStart, state.isActiveOnly());
            if (!testRunActivity.isPresent()) {
                LOG.debug("Test Run Activity is not present for Test {} on {}", testId, formatDate(startDate));
                return Optional.empty();
            }

            // Used only if its run was created on or before the start instant; a run created later
            // records no status for day 0 and provides no fallback.
            if (testRunActivity.get().getTestRunCreatedDate() != null && !testRunActivity.get().getTestRunCreatedDate().after(startDate.toDate())) {
                recordStatus(state, testId, testRunActivity.get(), configuredStatuses, true, dayIndex);
                return testRunActivity;
            }
            // Keeps day 0 aligned with a zero in every series when the candidate run did not yet
            // exist.
            countStatus(NO_STATUS, configuredStatuses, state, dayIndex);
        } else {
            countStatus(NO_STATUS, configuredStatuses, state, dayIndex);
        }
        return Optional.empty();
    }

    /** Records a status count or a no-status count depending on availability. */
    private void recordStatus(final TestRunActivityState state, final Long testId, final TestTestRunActivityBean activity,
                              final Set<String> configuredStatuses, final boolean hasActivity, final int dayIndex) {
        // Only a status that passes the selected-status check marks the test as matching; a
        // no-status day never does.
        if (hasActivity) {
            if (countStatus(activity.getStatus(), configuredStatuses, state, dayIndex)) {
                state.addMatchingTestId(testId);
            }

        } else {
            countStatus(NO_STATUS, configuredStatuses, state, dayIndex);
        }
    }

    /** Applies status counts to the day index (or no-status) and returns whether the status matches the selected status. */
    private boolean countStatus(final String status, final Set<String> configuredStatuses,
                                final TestRunActivityState state, final int dayIndex) {
        // Configured status lists act as per-day counters: a matching status adds 1 at dayIndex,
        // every other status only pads a missing slot with 0.
        boolean complete = false;
        for (final String configuredStatus : configuredStatuses) {
            // For a status not stored in state, a fresh list is used, and it is kept only if the
            // put below happens.
            final List<Integer> statusCounts = state.getStatusCounts().getOrDefault(configuredStatus, new ArrayList<>());

            // Example: with lists of size 2 and dayIndex 2, a "pass" activity appends 1 to "pass"
            // and 0 to all others; a later test on the same day then increments "pass" at index 2.
            if (NO_STATUS.equals(status) || !status.equalsIgnoreCase(configuredStatus)) {
                if (statusCounts.size() == dayIndex) {
                    statusCounts.add(ZERO_D);
                }
            } else if (statusCounts.size() > dayIndex) {
                // Replaces the value at dayIndex in place, so other days keep their counts.
                final int currentCount = statusCounts.get(dayIndex) == null ? ZERO_D : statusCounts.get(dayIndex);
                statusCounts.remove(dayIndex);
                statusCounts.add(dayIndex, currentCount + ONE);
            } else {
                // Reached when the list has no slot for this day yet, so the first count for the
                // day is appended.
                statusCounts.add(ONE);
            }

            // With a selected status, only that status's list is stored, so the chart shows a
            // single status series.
            if (state.getTestRunStatus() == null || state.getTestRunStatus().getName().equalsIgnoreCase(configuredStatus)) {
                state.putStatusCounts(configuredStatus, statusCounts);
            }

            // The result is true if the selected status matches the recorded status; with no
            // selection it is true whenever any status is configured.
            if (state.getTestRunStatus() == null || state.getTestRunStatus().getName().equalsIgnoreCase(status)) {
                complete = true;
            }
        }
        return complete;
    }

    /** Records zero counts for all statuses when no activity exists for the day. */
    private void recordNoStatus(final TestRunActivityState state, final Set<String> configuredStatuses, final int dayIndex) {
        // Same padding as the no-match branch of countStatus, without the match check or return
        // value.
        for (final String configuredStatus : configuredStatuses) {
            final List<Integer> statusCounts = state.getStatusCounts().getOrDefault(configuredStatus, new ArrayList<>());
            // Only pads when the list has exactly dayIndex entries, so a slot already filled by an
            // earlier test is left as it is.
            if (statusCounts.size() == dayIndex) {
                statusCounts.add(ZERO_C);
            }

            // Same selected-status restriction as countStatus, keeping unselected statuses out of
            // the stored map.
            if (state.getTestRunStatus() == null || state.getTestRunStatus().getName().equalsIgnoreCase(configuredStatus)) {
                state.putStatusCounts(configuredStatus, statusCounts);
            }
        }
    }

    /** Chooses the most relevant activity for the start date based on completion rules. */
    private Optional<TestTestRunActivityBean> findFinalActivity(final List<TestTestRunActivityBean> activitiesBeforeStart,
                                                                final boolean activeOnly) {
        Optional<TestTestRunActivityBean> activity = Optional.empty();

        // Without the active-only flag, the latest activity before the start is used as it is.
        if (activeOnly) {
            activity = findLastFinalActivity(activitiesBeforeStart);
        }

        // The list is non-empty here, so the last element is always a valid fallback.
        if (!activity.isPresent()) {
            activity = Optional.of(activitiesBeforeStart.get(activitiesBeforeStart.size() - ONE));
        }

        return activity;
    }

    /** Finds the last final-status activity, tracking seen runs. */
    private Optional<TestTestRunActivityBean> findLastFinalActivity(final List<TestTestRunActivityBean> activitiesBeforeStart) {
        // Finds a run whose latest activity in the list carries a final status, scanning from the
        // newest activity backward.
        Optional<TestTestRunActivityBean> finalActivity = Optional.empty();
        final List<Long> seenRunIds = new ArrayList<>();

        ListIterator<TestTestRunActivityBean> activityIterator =
                activitiesBeforeStart.listIterator(activitiesBeforeStart.size());

        while (activityIterator.hasPrevious()) {
            final TestTestRunActivityBean activity = activityIterator.previous();
            final TestRunStatus status = testStatusManager.getStatusByName(activity.getStatus());

            // Example: [run 1 final, run 1 non-final] yields nothing, because run 1's newer
            // non-final activity is seen first.
            if (status != null && status.isFinal() && seenRunIds.stream().noneMatch(id -> id == activity.getTestRunId())) {
                finalActivity = Optional.of(activity);
                break;
            }
            seenRunIds.add(activity.getTestRunId());
        }
        return finalActivity;
    }

    /** Selects an activity for the day, preferring final statuses when enabled. */
    private Optional<TestTestRunActivityBean> pickActivity(final List<TestTestRunActivityBean> dayActivities,
                                                   final boolean activeOnly,
                                                   final TestTestRunActivityBean previousActivity,
                                                   final TestTestRunActivityBean firstActivity) {
        // Always returns a present value for a non-empty list, so callers always get a pick.
        Optional<TestTestRunActivityBean> activity = Optional.empty();
        if (activeOnly) {
            // previousActivity and firstActivity are passed in this order from collectActivity as
            // the last pick and the fallback respectively.
            activity = findFinalOrFallback(dayActivities, previousActivity, firstActivity);
        }
        if (!activity.isPresent()) {
            // Without a final candidate, the newest activity of the day is taken.
            activity = Optional.of(dayActivities.get(dayActivities.size() - ONE));
        }
        return activity;
    }

    /** Finds an activity that represents a final status, including fallback candidates. */
    private Optional<TestTestRunActivityBean> findFinalOrFallback(final List<TestTestRunActivityBean> dayActivities,
                                                          final TestTestRunActivityBean previousActivity,
                                                          final TestTestRunActivityBean firstActivity) {

        // Applies the same backward scan as findLastFinalActivity to one day's activities.
        Optional<TestTestRunActivityBean> finalActivity = Optional.empty();
        final List<Long> seenRunIds = new ArrayList<>();

        ListIterator<TestTestRunActivityBean> activityIterator = dayActivities.listIterator(dayActivities.size());
        while (activityIterator.hasPrevious()) {
            final TestTestRunActivityBean activity = activityIterator.previous();

            final TestRunStatus status = testStatusManager.getStatusByName(activity.getStatus());
            // A run counts only through its newest activity of the day; older entries of the same
            // run are skipped once it is seen.
            if (status != null && status.isFinal() && seenRunIds.stream().noneMatch(id -> id == activity.getTestRunId())) {
                finalActivity = Optional.of(activity);
                break;
            }
            seenRunIds.add(activity.getTestRunId());
        }

        // Earlier candidates are considered only when no run of this day is final.
        if (!finalActivity.isPresent()) {
            // The state at the start of the range is tried first, provided its status is final and
            // its run did not appear today.
            if (firstActivity != null && testStatusManager.getStatusByName(firstActivity.getStatus()) != null
                    && testStatusManager.getStatusByName(firstActivity.getStatus()).isFinal() && !seenRunIds.contains(firstActivity.getTestRunId())) {
                return Optional.of(firstActivity);
            }

            // Then the previous day's pick under the same conditions; otherwise the empty result
            // makes pickActivity use the newest activity of the day.
            if (previousActivity != null && testStatusManager.getStatusByName(previousActivity.getStatus()) != null && testStatusManager.getStatusByName(previousActivity.getStatus()).isFinal()
                    && !seenRunIds.contains(previousActivity.getTestRunId())) {
                return Optional.of(previousActivity);
            }
        }
        return finalActivity;
    }

    /** Collects unique statuses from the full chart range and current day. */
    private Set<String> collectStatuses(final List<TestTestRunActivityBean> activities,
                                        final List<TestTestRunActivityBean> activitiesBeforeStart) {
        // Statuses keep their original case, so they can coexist with the lowercased configured
        // names.
        final Set<String> statuses = activities.stream().map(TestTestRunActivityBean::getStatus)
                .collect(Collectors.toSet());
        statuses.addAll(activitiesBeforeStart.stream().map(TestTestRunActivityBean::getStatus)
                .collect(Collectors.toSet()));
        return statuses;
    }

    /** Builds configured status pairs and removes them from the raw status set. */
    private List<StringPair> buildStatusPairs(final Set<String> statuses) {
        // Follows the configured status order, giving configured statuses their own colours and
        // the first places in the series.
        List<StringPair> statColors = new ArrayList<>();
        testStatusManager.getStatuses().forEach(status -> {
            // Matching ignores case, and for each configured status only the first matching name
            // is taken and removed.
            Optional<String> correctStatus = statuses.stream()
                    .filter(intStatus -> intStatus.equalsIgnoreCase(status.getName())).findFirst();
            if (correctStatus.isPresent()) {
                statColors.add(new StringPair(correctStatus.get(), status.getColor()));
                // Removing matched names leaves only the statuses without configured colours in
                // the caller's set.
                statuses.remove(correctStatus.get());
            }
        });
        return statColors;
    }

    /** Removes statuses already covered by known status pairs. */
    private Set<String> removeKnownStatuses(final Set<String> statuses, final List<StringPair> statColors) {
        // Also removes one remaining name per pair that differs only in case from an already
        // paired status, so it gets no palette colour.
        final Set<String> toRemove = new HashSet<>();
        statColors.forEach(statColor -> statuses.stream()
                .filter(status -> status.equalsIgnoreCase(statColor.getFirst())).findFirst()
                .ifPresent(toRemove::add));
        statuses.removeAll(toRemove);
        return statuses;
    }

    /** Creates status pairs for remaining statuses using the chart palette. */
    private List<StringPair> buildPairsWithColors(final Set<String> statuses) {
        // Statuses are coloured in the iteration order of the set passed in.
        final List<StringPair> statColors = new ArrayList<>();
        final int maxColors = ChartColor.MAX_COLORS;
        // Each colour index is the number of pairs already built, wrapping at MAX_COLORS, so
        // colours repeat once the palette is used up.
        statuses.forEach(status -> statColors.add(new StringPair(status, ChartColor.getColor(statColors.size() % maxColors))));
        return statColors;
    }

    /** Builds a map of status series in rendering order. */
    private Map<StringPair, List<Integer>> buildSeriesByStatus(final Map<String, List<Integer>> statusCount) {
        // Linked map so series keep the order: configured statuses first, then the
        // palette-coloured ones.
        final Map<StringPair, List<Integer>> statusSeries = new LinkedHashMap<>();
        // A copy, so that the pairing steps do not change the key set of the state map they read
        // from.
        final Set<String> statuses = new HashSet<>(statusCount.keySet());
        final List<StringPair> statColors = buildStatusPairs(statuses);
        // Returns the same set it was given, so statuses and remainingStatuses refer to the same
        // set of uncoloured names.
        final Set<String> remainingStatuses = removeKnownStatuses(statuses, statColors);

        statColors.addAll(buildPairsWithColors(remainingStatuses));
        // Passing that set as the include filter marks which series are palette-coloured.
        statColors.forEach(statusColor -> addSeries(statusSeries, statuses, statusColor, statusCount.get(statusColor.getFirst())));

        return statusSeries;
    }

    /** Adds a series; statuses without a configured color are added only when they have a positive count. */
    private void addSeries(final Map<StringPair, List<Integer>> statusSeries, final Set<String> includeFilterStatuses,
                           final StringPair status, final List<Integer> statusCounts) {
        // Palette-coloured statuses are dropped when every day is zero; configured statuses are
        // always kept.
        if (includeFilterStatuses.contains(status.getFirst())) {
            if (statusCounts.stream().anyMatch(current -> current > ZERO_A)) {
                statusSeries.put(status, statusCounts);
            }
        } else {
            statusSeries.put(status, statusCounts);
        }
    }

    /** Builds labels and totals matching daily buckets. */
    private List<String> fillLabels(final Map<Date, Integer> testCountPerDay, final List<Integer> allDataPoints) {
        // Labels and totals share the map's day order, so label i and total i describe the same
        // day.
        final List<String> labels = new ArrayList<>();
        for (Map.Entry<Date, Integer> count : testCountPerDay.entrySet()) {
            final Date date = count.getKey();
            labels.add(formatDate(date));
            allDataPoints.add(count.getValue());
        }
        return labels;
    }

    /** Formats a value with the shared date format, one caller at a time. */
    private static String formatDate(final Object date) {
        // Locks the shared formatter so that concurrent chart requests cannot corrupt each other's
        // output.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /** Adds status datasets while filling missing To Do data points. */
    private void addStatusDataSets(final List<TestsEvolutionDataBean> datasets, final Map<StringPair, List<Integer>> statusSeries,
                                   final Map<Date, Integer> testCountPerDay) {
        // Non-null points are collected before any To Do adjustment, so a series with only null
        // entries is skipped.
        statusSeries.forEach((stringPair, dataPoints) -> {
            final List<Integer> actualDataPoints = dataPoints.stream().filter(Objects::nonNull).collect(Collectors.toList());
            // Compared ignoring case with the native To Do status name.
            final boolean isTodo = stringPair.getFirst().equalsIgnoreCase(NativeTestRunStatus.TODO.getName());
            if (isTodo) {
                // The To Do list is adjusted in place, so the dataset built below carries the
                // reconciled values.
                fillTodoRemainder(statusSeries, dataPoints, testCountPerDay.values());
            }
            if (!actualDataPoints.isEmpty()) {
                // Labels are uppercased, and fill and border use the same colour converted from
                // hex.
                datasets.add(new TestsEvolutionDataBean(stringPair.getFirst().toUpperCase(), false, ColorUtil.hexToRGBA(stringPair.getSecond()),
                        ColorUtil.hexToRGBA(stringPair.getSecond()), dataPoints, Arrays.asList(ZERO_B, ZERO_B), SERIES_ORDER));
            }
        });
    }

    /** Fills missing To Do values so totals reconcile per day. */
    private void fillTodoRemainder(final Map<StringPair, List<Integer>> statusSeries, final List<Integer> dataPoints,
                                   final Collection<Integer> allDataPoints) {
        // Makes the sum of all series on each day equal that day's test total by adding the
        // difference to To Do.
        for (int index = ZERO_B; index < dataPoints.size(); index++) {
            final int finalIndex = index;
            // Reads the total for the same day position, relying on the day order of
            // testCountPerDay.
            final int total = allDataPoints.stream().collect(Collectors.toList()).get(finalIndex);
            // Includes the To Do series itself; example: total 10, Pass 4, Fail 2, To Do 1 gives
            // sum 7 and To Do becomes 4, so Pass + Fail + To Do = 10.
            final int counts = statusSeries.values().stream().map(list -> list.get(finalIndex))
                    .reduce(ZERO_C, Integer::sum);
            // A negative difference lowers To Do when statuses counted more than the total for
            // that day.
            int todoValue = total - counts;
            dataPoints.set(index, dataPoints.get(index) + todoValue);
        }
    }

    /** Adds the total series line to the dataset list. */
    private void addTotalDataSet(final List<TestsEvolutionDataBean> datasets, final List<Integer> allExecutions) {
        // Label comes from the i18n bundle; white fill, blue border and draw order ZERO_A set it
        // apart from the status datasets.
        datasets.add(new TestsEvolutionDataBean(i18nHelper.getText("gadget.tests-evolution.total"), false, ColorUtil.hexToRGBA(WHITE_HEX),
                ColorUtil.hexToRGBA(BLUE_HEX), allExecutions, Arrays.asList(THREE, SIX), ZERO_A));
    }

    /**
     * Search failures propagate as SearchException to the calling method's catch block.
     */
    private boolean exceedsLimit(final ApplicationUser currentUser, Query query, final Integer limit) throws SearchException {
        // A null limit is treated as 0, meaning unlimited.
        int limitInt = Optional.ofNullable(limit).orElse(ZERO_A);
        // The count search runs only for a positive limit, and the check only fails when the count
        // is strictly greater than the limit.
        return limitInt > ZERO_A && issueSearcher.count(query, currentUser) > limitInt;
    }

    /**
     * Covers both execution issue types, and adds the saved-filter clause and the function clause
     * only for non-null ids.
     */
    private Query buildExecutionQuery(@Nullable String savedFilterId, @Nullable String includeFilterId) {
        String[] executionIssueTypeId = getIssueTypeIds(RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION);
        // Without an include filter, the query is restricted by issue type and saved filter only.
        if (includeFilterId == null) {
            return buildQuery(executionIssueTypeId,savedFilterId,null);
        }
        // Restricts executions with the "testTestExecutions" function over the tests in the given
        // saved filter.
        final SearchFilter searchFilter = new SearchFilter("testTestExecutions", includeFilterId);
        return buildQuery(executionIssueTypeId,savedFilterId,searchFilter);
    }

    /**
     * Here the execution filter id drives the function clause, while the test filter is applied as
     * a saved filter.
     */
    private Query buildTestQuery(@Nullable String includeFilterId, @Nullable String savedFilterId) {
        String[] testTypeId = getIssueTypeIds(RavenIssueType.TEST);
        if (includeFilterId == null) {
            return buildQuery(testTypeId,savedFilterId,null);
        }
        // Restricts tests with the "testExecutionTests" function over the executions in the given
        // saved filter.
        final SearchFilter searchFilter = new SearchFilter("testExecutionTests", includeFilterId);
        return buildQuery(testTypeId,savedFilterId,searchFilter);
    }

    /**
     * Clauses are joined with AND: issue type, then optional saved filter, then optional "issue in
     * function(filter name)".
     */
    private Query buildQuery(String[] issueTypeId,@Nullable String savedFilterId,@Nullable SearchFilter filter){
        JqlClauseBuilder jqlQuery;
        // defaultAnd means the savedFilter clause added later is also ANDed with the issue type
        // clause.
        jqlQuery = JqlQueryBuilder.newBuilder()
               .where().defaultAnd().issueType(issueTypeId);

        // The saved filter is referenced by its id string.
        if (savedFilterId != null ) {
            jqlQuery.savedFilter(new String[]{savedFilterId});
        }

        if(filter != null){
            // A non-numeric value throws NumberFormatException, which the public methods catch and
            // turn into an empty bean.
            final long searchRequestId = Long.parseLong((filter.getValue()));
            final SearchRequest searchRequest = searchRequestManager.getSearchRequestById(searchRequestId);
            // The function receives the saved filter's name, not its id, looked up through
            // SearchRequestManager.
            jqlQuery.and().addFunctionCondition("issue", Operator.IN, filter.getName() , searchRequest.getName());
        }
        return jqlQuery.buildQuery();
    }

    @NotNull
    private String[] getIssueTypeIds(final RavenIssueType... issueTypes) {
        // Issue types that cannot be resolved are skipped, so the result can be shorter than the
        // input or empty.
        return Stream.of(issueTypes)
                .map(ravenIssueTypeService::safeGetIssueType)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(IssueConstant::getId)
                .toArray(String[]::new);
    }

    /** JQL function name paired with the id of the saved filter passed to it. */
    static class SearchFilter {
        /**
         * name is the JQL function to call; value is the numeric id, as a string, of the saved
         * filter whose name becomes its argument.
         */
        private String name;
        private String value;

        SearchFilter(@NotNull final String name, @NotNull final String value) {
            this.name = name;
            this.value = value;
        }

        String getName() {
            return name;
        }

        String getValue() {
            return value;
        }
    }
}
