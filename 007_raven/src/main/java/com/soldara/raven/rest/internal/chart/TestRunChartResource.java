/*
 * Serves a test run summary gadget, with endpoints for summary data, the fields a summary can be
 * grouped by, settings validation, the gadget title and the list of test run status names. The
 * summary endpoint turns the assignee, status, priority and grouping parameters into domain
 * objects, failing with 404 or 400 on the first unknown value. It then uses the date-scope
 * parameters to pick one of three TestRunChartDataProvider calls. Validation checks the same
 * parameters in a fixed order and stops at the first failure. Title building only formats names
 * and never fails on a bad value. The sentinel "__ALL__" means "no restriction" for status and
 * priority.
 */
package com.soldara.raven.rest.internal.chart;

import static javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.gadget.beans.TitleBean;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.reports.groupedtestruns.beans.TestRunGroupingFieldBean;
import com.soldara.raven.reports.groupedtestruns.beans.TestRunsSummaryFiltersBean;
import com.soldara.raven.reports.groupedtestruns.grouping.GroupingField;
import com.soldara.raven.requirement.grouping.GroupingProvider;
import com.soldara.raven.reports.groupedtestruns.service.TestRunChartDataProvider;
import com.soldara.raven.reports.groupedtestruns.service.TestRunQuery;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Consumes({ APPLICATION_JSON, APPLICATION_FORM_URLENCODED })
@Produces({ APPLICATION_JSON })
@Path("/chart/testrun")
public class TestRunChartResource extends AbstractDataTableResource {

    private static final Logger logger = LoggerFactory.getLogger(TestRunChartResource.class);
    private final SearchRequestService searchRequestService;
    private final TestRunChartDataProvider testRunChartDataProvider;
    private final UserManager userManager;
    private final I18nHelper i18n;
    private final GroupingProvider groupingProvider;
    // Used for status lookups in the summary and in validation. Listing the statuses uses the
    // separately injected testStatusmanager instead.
    private final TestStatusManager statusManager;
    private final PriorityManager priorityManager;
    private final TestStatusManager testStatusmanager;

    public TestRunChartResource(
            final SearchRequestService searchRequestService,
            final TestRunChartDataProvider testRunChartDataProvider,
            final UserManager userManager,
            final LicenseService licenseService,
            final I18nHelper i18n,
            final GroupingProvider groupingProvider,
            final TestStatusManager statusManager,
            final PriorityManager priorityManager,
            final TestStatusManager testStatusManager,
            final IssueSearcher issueSearcher) {
        super(licenseService, issueSearcher);
        this.searchRequestService = searchRequestService;
        this.testRunChartDataProvider = testRunChartDataProvider;
        this.userManager = userManager;
        this.i18n = i18n;
        this.groupingProvider = groupingProvider;
        this.statusManager = statusManager;
        this.priorityManager = priorityManager;
        this.testStatusmanager = testStatusManager;
    }

    /**
     * Test Run chart summary data.
     * 
     * @param groupingField A grouping field id.
     * @param testRunAssignee An assignee key.
     * @param testRunStatus A status name.
     * @param testRunPriority A priority id.
     * @param filterId An saved filter ID to search test runs.
     * @param dateScope The date scope: implicit, custom range or time frame.
     * @param startDate Only required for a custom date range.
     * @param endDate Only required for a custom date range.
     * @param timeFrame Only required if the date scope is a time frame.
     * @param lastDays Must be an integer number.
     * @param useDateRange Whether the date scope is applied.
     * @return The summary data.
     */
    @GET
    @Path("/summary")
    public Response getSummary(@QueryParam("groupingField") final String groupingField,
            @QueryParam("testRunAssignee") final String testRunAssignee,
            @QueryParam("testRunStatus") final String testRunStatus,
            @QueryParam("testRunPriority") final String testRunPriority, @QueryParam("savedFilter") final String filterId,
            @QueryParam("dateScope") final String dateScope, @QueryParam("startDate") final String startDate,
            @QueryParam("endDate") final String endDate, @QueryParam("timeFrame") final String timeFrame,
            @QueryParam("lastDays") final String lastDays, @QueryParam("useDateRange") final String useDateRange) {

        // The license check comes first, so no lookups run for an unlicensed request.
        final Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        // The assignee is looked up by user key, not username. A blank value leaves assignee null,
        // which means every assignee.
        ApplicationUser assignee = null;
        if (StringUtils.isNotBlank(testRunAssignee)) {
            assignee = userManager.getUserByKey(testRunAssignee);
            if (assignee == null) {
                final String error = i18n.getText("test-runs-summary-chart-data.errors.assignee-notfound", testRunAssignee);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }
        }

        // A blank value or "__ALL__" leaves status null. Any other name must be known to
        // TestStatusManager or the request ends with 404.
        TestRunStatus status = null;
        if (StringUtils.isNotBlank(testRunStatus) && !testRunStatus.equals("__ALL__")) {
            status = statusManager.getStatus(testRunStatus);
            if (status == null) {
                final String error = i18n.getText("test-runs-summary-chart-data.errors.status-notfound", testRunStatus);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }
        }

        // The value is treated as a priority id and follows the same "__ALL__" and blank rules as
        // status.
        Priority priority = null;
        if (StringUtils.isNotBlank(testRunPriority) && !testRunPriority.equals("__ALL__")) {
            priority = priorityManager.getPriority(testRunPriority);

            if (priority == null) {
                final String error = i18n.getText("test-runs-summary-chart-data.errors.priority-notfound", testRunPriority);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }
        }

        // Surrounding whitespace is trimmed before the lookup. An unknown field is a 400 rather
        // than the 404 used for the other parameters.
        GroupingField grouping = null;
        if (StringUtils.isNotBlank(groupingField)) {
            final Optional<GroupingField> res = groupingProvider.findGroupingField(groupingField.trim());

            if (!res.isPresent()) {
                final String error = i18n.getText("test-runs-summary-chart-data.errors.invalid-grouping-field");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, error);
            }
            grouping = res.get();
        }

        // Date Range applied to TR
        if (Boolean.parseBoolean(useDateRange)) {
            // Boolean.parseBoolean is true only for "true" in any letter case. A null or any other
            // value takes the filtered summary path below.
            return getDateScopedsummary(assignee, status, priority, grouping, filterId, dateScope, startDate, endDate, timeFrame, lastDays);
        }

        // Without a date range the provider's getFilteredSummary is used, which differs from the
        // implicit date scope: that scope calls getSummary instead.
        return getFilteredsummary(assignee, status, priority, grouping, new TestRunsSummaryFiltersBean(filterId));
    }

    /**
     * Gets the summary scoped by the given date scope: a custom range from startDate to endDate, a time frame
     * with a number of last days, or the implicit scope.
     *
     * @return The date scoped summary.
     */
    private Response getDateScopedsummary(final ApplicationUser assignee, final TestRunStatus status, final Priority priority,
            final GroupingField grouping, final String filterId, final String dateScope, final String startDate, final String endDate,
            final String timeFrame, final String lastDays) {
        // start and end stay null unless the CUSTOM or TIME_FRAME branch sets them.
        DateTime start = null;
        DateTime end = null;
        final ChartDateScope scope = ChartDateScope.fromName(dateScope);

        if (scope == ChartDateScope.CUSTOM) {
            try {
                start = ChartDateUtil.parseDate(startDate);
                // The end date is moved to the last millisecond of its day (23:59:59.999), so a
                // range that starts and ends on the same day covers that whole day.
                end = ChartDateUtil.parseDate(endDate).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999);

                // The end of today would lie in the future and fail the isAfterNow check below, so
                // it is replaced by the current instant.
                if (ChartDateUtil.isToday(end)) {
                    end = new DateTime();
                }
            } catch (final IllegalArgumentException e) {
                logger.error("Error parsing the begin and end dates.", e);
                final String error = i18n.getText("gadget.common.errors.invalid-datespan");
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }

            // This rejects an end day after today (only today was moved back to now) and a start
            // later than the end. For example, a start on day 3 and an end on day 1 fails.
            if (end.isAfterNow() || start.isAfter(end)) {
                final String error = i18n.getText("gadget.common.errors.invalid-datespan");
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }
        } else if (scope == ChartDateScope.TIME_FRAME) {
            Pair<DateTime, DateTime> range;
            try {
                // lastDays must parse as an int. Integer.parseInt also throws
                // NumberFormatException for null, so a missing value gets the same error.
                range = ChartDateUtil.getTimeFrameRange(timeFrame, Integer.parseInt(lastDays));
            } catch (final NumberFormatException numberFormatException) {
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18n.getText("gadget.common.errors.lastdays.invalid.number"));
            }
            start = range.first();
            end = range.second();
        }

        // The saved filter id travels in a TestRunsSummaryFiltersBean, which each builder turns
        // into a TestRunQuery.
        final TestRunsSummaryFiltersBean filters = new TestRunsSummaryFiltersBean(filterId);

        if (scope == ChartDateScope.IMPLICIT) {
            return buildSummary(assignee, status, priority, grouping, filters);
        } else {
            // Every scope except IMPLICIT reaches here. A scope that is neither CUSTOM nor
            // TIME_FRAME passes null start and end bounds.
            return buildRangeSummary(assignee, status, priority, grouping, filters, start, end);
        }
    }

    /**
     * Returns the Test Run Assignee, Status and Priority System Summary According to a Specific Filter and applied Grouping Field.
     *
     * @return Returns the Test Run Assignee, Status and Priority System Summary According to a Specific Filter and applied Grouping Field.
     */
    private Response buildSummary(final ApplicationUser assignee, final TestRunStatus status, final Priority priority,
            final GroupingField grouping, final TestRunsSummaryFiltersBean filters) {
        // Used only for the IMPLICIT date scope. It queries without date bounds through the
        // provider's getSummary.
        final TestRunQuery built = TestRunQuery.fromFilters(filters);
        return Response.ok(this.testRunChartDataProvider.getSummary(assignee, status, priority, grouping, built))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Used when no date range applies. It builds the query the same way as buildSummary but calls
    // the provider's getFilteredSummary.
    private Response getFilteredsummary(final ApplicationUser assignee, final TestRunStatus status, final Priority priority,
            final GroupingField grouping, final TestRunsSummaryFiltersBean filters) {
        final TestRunQuery built = TestRunQuery.fromFilters(filters);
        return Response.ok(this.testRunChartDataProvider.getFilteredSummary(assignee, status, priority, grouping, built)).
                cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Test Run chart summary data within a date range.
     * 
     * @param assignee The assignee.
     * @param status The test run status.
     * @param priority The priority.
     * @param grouping The grouping field.
     * @param filters The summary filters.
     * @param start The range start.
     * @param end The range end.
     * @return The summary data.
     */
    private Response buildRangeSummary(final ApplicationUser assignee, final TestRunStatus status, final Priority priority,
            final GroupingField grouping, final TestRunsSummaryFiltersBean filters, final DateTime start, final DateTime end) {
        // Passes the resolved bounds to getSummaryInRange. For CUSTOM, end is either the close of
        // the end day or the current instant.
        final TestRunQuery built = TestRunQuery.fromFilters(filters);
        return Response.ok(this.testRunChartDataProvider.getSummaryInRange(assignee, status, priority, grouping, built, start, end))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * @return The Field which are available for grouping the Test Run System in the view.
     */
    @GET
    @Path("/groupingFields")
    public Response getGroupingFields() {
        // The order of the result is fixed: test run fields, then test fields, then issue fields,
        // and custom fields last. Each field is wrapped in a bean with a null second argument.
        final List<TestRunGroupingFieldBean> staticGroupingFields = Stream.of(
                groupingProvider.getTestRunFields().stream(),
                groupingProvider.getTestFields().stream(),
                groupingProvider.getIssueFields().stream())
                .flatMap(fields -> fields)
                .map(field -> new TestRunGroupingFieldBean(field, null))
                .collect(Collectors.toList());

        final List<TestRunGroupingFieldBean> customGroupingFields = groupingProvider.getCustomFields().stream()
                .map(field -> new TestRunGroupingFieldBean(field, null))
                .collect(Collectors.toList());
        // Iterables.concat keeps the static fields ahead of the custom fields in the returned
        // list.
        return Response.ok(Lists.newArrayList(Iterables.concat(staticGroupingFields, customGroupingFields)))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Validates the test run data before using it
     *
     * @return The validation errors found.
     */
    @GET
    @Path("/validate")
    public Response validateTestRuns(@QueryParam("filterId") final String filterId,
            @QueryParam("grouping") final String grouping,
            @QueryParam("numberResults") final String numberResults,
            @QueryParam("testRunAssignee") final String testRunAssignee,
            @QueryParam("testRunStatus") final String testRunStatus,
            @QueryParam("testRunPriority") final String testRunPriority,
            @QueryParam("dateScope") final String dateScope,
            @QueryParam("startDate") final String startDate,
            @QueryParam("endDate") final String endDate,
            @QueryParam("timeFrame") final String timeFrame,
            @QueryParam("lastDays") final String lastDays,
            @QueryParam("useDateRange") final String useDateRange) {

        // Each check returns as soon as it fails, so the list holds one error at most, except
        // where the date-range validator adds its own.
        final List<ValidationError> errors = new ArrayList<>();

        // A saved filter is required here, unlike in getSummary, where the filter id may be
        // missing.
        if (!isFilterIdPresent(filterId)) {
            final String error = i18n.getText("test-runs-summary-chart-data.errors.filterId-notfound");
            errors.add(new ValidationError("filterId", error));
            return ResponseHelper.validationResponse(errors);
        }

        // Grouping is optional. A blank value passes, and any other value must match a known
        // grouping field after trimming.
        if (!isValidGrouping(grouping)) {
            final String error = i18n.getText("test-runs-summary-chart-data.errors.grouping-notfound", grouping);
            errors.add(new ValidationError("grouping", error));
            return ResponseHelper.validationResponse(errors);
        }

        // Unlike the other settings, the number of results is required and must be a positive
        // integer.
        if (!isValidNumberResults(numberResults)) {
            final String error = i18n.getText("test-runs-summary-chart-data.errors.numberResults-invalid", numberResults);
            errors.add(new ValidationError("numberResults", error));
            return ResponseHelper.validationResponse(errors);
        }

        // The error field names use the testrun_ prefix instead of the parameter names.
        if (!isValidAssignee(testRunAssignee)) {
            final String error = i18n.getText("test-runs-summary-chart-data.errors.assignee-notfound", testRunAssignee);
            errors.add(new ValidationError("testrun_assignee", error));
            return ResponseHelper.validationResponse(errors);
        }

        if (!isValidStatus(testRunStatus)) {
            final String error = i18n.getText("test-runs-summary-chart-data.errors.status-notfound", testRunStatus);
            errors.add(new ValidationError("testrun_status", error));
            return ResponseHelper.validationResponse(errors);
        }

        if (!isValidPriority(testRunPriority)) {
            final String error = i18n.getText("test-runs-summary-chart-data.errors.priority-notfound", testRunPriority);
            errors.add(new ValidationError("testrun_priority", error));
            return ResponseHelper.validationResponse(errors);
        }

        // The date checks run only when useDateRange is "true", and ChartDateUtil adds its errors
        // straight into the shared list.
        if (Boolean.parseBoolean(useDateRange)) {
            if (!ChartDateUtil.validateDateRange(errors, dateScope, startDate, endDate, timeFrame, lastDays, i18n)) {
                return ResponseHelper.validationResponse(errors);
            }
        }

        // Reaching here with an empty list means every check passed.
        return ResponseHelper.validationResponse(errors);
    }

    /**
     * Retrieves the Title of the gadget if it was not changed by user.
     *
     * @return The gadget title.
     */
    @GET
    @Path("/title")
    public Response getTitle(@QueryParam("customTitle") final String customTitle,
            @QueryParam("useCustomTitle") final Boolean useCustomTitle,
            @QueryParam("savedFilter") final String filterId,
            @QueryParam("testRunAssignee") final String testRunAssignee,
            @QueryParam("testRunStatus") final String testRunStatus,
            @QueryParam("testRunPriority") final String testRunPriority,
            @QueryParam("grouping") final String grouping,
            @QueryParam("dateScope") final String dateScope,
            @QueryParam("timeFrame") final String timeFrame,
            @QueryParam("lastDays") final String lastDays,
            @QueryParam("useDateRange") final String useDateRange,
            @QueryParam("startDate") final String startDate,
            @QueryParam("endDate") final String endDate) {

        // The parts are joined with " - " at the end. For example, a filter named "Regression" and
        // status "PASS" give "Regression - PASS".
        final List<String> titleComponents = new ArrayList<>();
        // With a custom title selected, a blank custom title adds nothing. The date range part is
        // still appended below, so the title may be empty or contain only that part.
        if (Boolean.TRUE.equals(useCustomTitle)) {
            if (StringUtils.isNotBlank(customTitle)) {
                titleComponents.add(customTitle);
            }
        } else {
            // Adds the saved filter's name. A bad or unknown filter id is skipped silently.
            appendFilterName(titleComponents, filterId);

            // The assignee is shown as the raw user key, without a lookup.
            if (StringUtils.isNotBlank(testRunAssignee)) {
                titleComponents.add(testRunAssignee);
            }

            // Status and priority are added as given, with blanks and "__ALL__" left out. The
            // priority therefore appears as its id.
            appendIfSet(titleComponents, testRunStatus);
            appendIfSet(titleComponents, testRunPriority);

            // An unknown grouping field is left out of the title instead of causing an error.
            if (StringUtils.isNotBlank(grouping)) {
                groupingProvider.findGroupingField(grouping.trim()).ifPresent(field -> {
                    titleComponents.add(i18n.getText("gadget.test-runs-summary.common.field.grouped-by", field.getLabel()));
                });
            }
        }

        // The date range part is added in both branches, after every other part.
        if (Boolean.parseBoolean(useDateRange)) {
            ChartDateUtil.appendDateRangeTitle(i18n, titleComponents, dateScope, timeFrame, lastDays, startDate, endDate);
        }

        return Response.ok(new TitleBean(String.join(" - ", titleComponents))).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Returns only the status names, in the order TestStatusManager gives them, after the license
    // check.
    @GET
    @Path("/statuses")
    public Response getStatuses() {
        final Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }
        final List<String> statuses = testStatusmanager.getAllStatuses().stream().map(TestRunStatus::getName).collect(Collectors.toList());
        return Response.ok(statuses).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Blank means "no grouping" and counts as valid. Otherwise the trimmed value must match a
    // known grouping field.
    private boolean isValidGrouping(final String grouping) {
        if (StringUtils.isBlank(grouping)) {
            return true;
        }
        final Optional<GroupingField> res = groupingProvider.findGroupingField(grouping.trim());
        return res.isPresent();
    }

    // Accepts only a string that parses as an int greater than zero. "10" passes, while "0", "-5",
    // "abc" and "99999999999" (too large for int) fail.
    private boolean isValidNumberResults(final String numberResults) {
        if (StringUtils.isBlank(numberResults)) {
            return false;
        }
        try {
            final Integer totalNumber = Integer.parseInt(numberResults);
            return totalNumber > 0;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    // Blank means every assignee and is valid. A value is valid only if it is an existing user
    // key.
    private boolean isValidAssignee(final String testRunAssignee) {
        boolean result = true;
        if (StringUtils.isNotBlank(testRunAssignee) && userManager.getUserByKey(testRunAssignee) == null) {
            result = false;
        }
        return result;
    }

    // Only null and "__ALL__" skip the lookup. An empty or blank string is still looked up through
    // findStatus, unlike getSummary, which skips blank values and uses getStatus.
    private boolean isValidStatus(final String testRunStatus) {
        boolean result = true;
        if (testRunStatus != null && !"__ALL__".equals(testRunStatus) && statusManager.findStatus(testRunStatus) == null) {
            result = false;
        }
        return result;
    }

    // Only null and "__ALL__" skip the lookup. Any other value must be a known priority id.
    private boolean isValidPriority(final String testRunPriority) {
        boolean result = true;
        if (testRunPriority != null && !"__ALL__".equals(testRunPriority)) {
            if (priorityManager.getPriority(testRunPriority) == null) {
                result = false;
            }
        }
        return result;
    }

    // Only checks that a value is present. Whether the filter exists is not checked here.
    private boolean isFilterIdPresent(final String filterId) {
        return StringUtils.isNotBlank(filterId);
    }

    private void appendFilterName(final List<String> titleComponents, final String filterId) {
        if (StringUtils.isNotBlank(filterId)) {
            try {
                // A non-numeric id throws here and is caught below, so the title simply has no
                // filter part.
                final Long filter = Long.parseLong(filterId);
                final ApplicationUser user = UserUtil.getLoggedInUser();
                // The filter is fetched on behalf of the logged-in user. Its name is added only if
                // the service returns a filter.
                final SearchRequest searchRequest = searchRequestService.getFilter(new JiraServiceContextImpl(user), filter);
                if (searchRequest != null) {
                    titleComponents.add(searchRequest.getName());
                }
            } catch (final Exception e) {
                // Every failure in the lookup, not only a parse error, is logged at debug level
                // and otherwise ignored.
                logger.debug("Invalid filter Id.");
            }
        }
    }

    // Adds the value only if it is not blank and not the "__ALL__" sentinel.
    private void appendIfSet(final List<String> titleComponents, final String comp) {
        if (StringUtils.isNotBlank(comp) && !"__ALL__".equals(comp)) {
            titleComponents.add(comp);
        }
    }

}
