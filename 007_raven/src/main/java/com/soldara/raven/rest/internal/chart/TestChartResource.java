package com.soldara.raven.rest.internal.chart;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.lang.Pair;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.gadget.beans.TitleBean;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.reports.test.beans.TestsEvolutionFiltersBean;
import com.soldara.raven.reports.test.service.ChartFilter;
import com.soldara.raven.reports.test.service.TestChartDataProvider;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will expose methods for exporting tests data for use in various charts
 */
@Path("/chart/test")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
@Produces(MediaType.APPLICATION_JSON)
public class TestChartResource extends AbstractDataTableResource {

    // The logger is tagged with TestRunChartResource, so this class's messages appear under that
    // name.
    private static final Logger logger = LoggerFactory.getLogger(TestChartResource.class);

    /**
     * Special value for the test run status parameter, indicating there is no filter to be applied.
     */
    private static final String ALL_FILTER = "__ALL__";

    private final I18nHelper i18n;
    private final SearchRequestService searchRequestService;
    private final TestChartDataProvider testChartDataProvider;
    private final UserManager userManager;
    private final TestStatusManager testStatusManager;

    // allStatusManager is accepted but never stored; only testStatusManager is used for status
    // lookups.
    public TestChartResource(SearchRequestService searchRequestService, TestChartDataProvider testChartDataProvider,
                             UserManager userManager, LicenseService licenseService, I18nHelper i18n,
                             TestStatusManager testStatusManager, TestStatusManager allStatusManager, IssueSearcher issueSearcher) {
        super(licenseService, issueSearcher);
        this.searchRequestService = searchRequestService;
        this.testChartDataProvider = testChartDataProvider;
        this.userManager = userManager;
        this.i18n = i18n;
        this.testStatusManager = testStatusManager;
    }

    /**
     * Returns a JSON data set for use with the "Tests Evolution" chart.
     *
     * @param dateScope Date scope param (implicit, time frame or custom)
     * @param startDate Start custom date
     * @param endDate End custom date
     * @param timeFrame The time frame
     * @param lastDays The number of last time frames
     * @param testRunAssignee     The test run assignee
     * @param testRunStatus       The test run status
     * @param testSavedFilter          The Test Saved Filter used
     * @param testExecSavedFilter      The Execution Filter used
     * @return a valid JSON response holding a DataSet for the Evolution chart
     */
    @GET
    @Path("/evolution")
    public Response getEvolution(@QueryParam("dateScope")          String dateScope,
                                 @QueryParam("startDate") String startDate,
                                 @QueryParam("endDate") String endDate,
                                 @QueryParam("timeFrame") String timeFrame,
                                 @QueryParam("lastDays") String lastDays,
                                 @QueryParam("testRunAssignee") String testRunAssignee,
                                 @QueryParam("testRunStatus") String testRunStatus,
                                 @QueryParam("testSavedFilter") String testSavedFilter,
                                 @QueryParam("testExecSavedFilter") String testExecSavedFilter) {

        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        // A blank assignee means no assignee filter; a non-blank key that matches no user returns
        // 404.
        ApplicationUser assignee = null;
        if (StringUtils.isNotBlank(testRunAssignee)) {
            assignee = userManager.getUserByKey(testRunAssignee);

            if (assignee == null) {
                String error = i18n.getText("gadget.tests-evolution.errors.assignee-notfound", testRunAssignee);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }
        }

        // A blank status or ALL_FILTER means no status filter; any other value must name an
        // existing status or the call returns 404.
        TestRunStatus testStatus = null;
        if (StringUtils.isNotBlank(testRunStatus) && !testRunStatus.equals(ALL_FILTER)) {
            testStatus = testStatusManager.findStatus(testRunStatus);

            if (testStatus == null) {
                String error = i18n.getText("gadget.tests-evolution.errors.status-notfound", testRunStatus);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }
        }

        DateTime begin = null;
        DateTime end = null;

        // Scopes other than CUSTOM and TIME_FRAME leave begin and end null, which only the
        // IMPLICIT path below can use.
        ChartDateScope chartDateScope = ChartDateScope.fromName(dateScope);
        if (chartDateScope == ChartDateScope.CUSTOM) {
            try {
                // A missing or malformed date makes the parser throw IllegalArgumentException,
                // which is answered with the invalid date span error.
                begin = TestChartDataProvider.DATE_FORMATTER.parseDateTime(startDate);
                end = TestChartDataProvider.DATE_FORMATTER.parseDateTime(endDate);
            } catch (IllegalArgumentException e) {
                logger.error("Error parsing the begin and end dates.", e);
                String error = i18n.getText("gadget.common.errors.invalid-datespan");
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }

            // The custom range must end no later than now and must not start after it ends; equal
            // begin and end are accepted.
            if (end.isAfterNow() || begin.isAfter(end)) {
                String error = i18n.getText("gadget.common.errors.invalid-datespan");
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }
        } else if (chartDateScope == ChartDateScope.TIME_FRAME) {
            try {
                // Only a non-integer lastDays is caught here; other failures in timeFrameRange are
                // not handled at this level.
                Pair<DateTime, DateTime> range = ChartDateUtil.timeFrameRange(timeFrame, Integer.parseInt(lastDays));
                begin = range.first();
                end = range.second();
            } catch (NumberFormatException e) {
                String error = i18n.getText("gadget.common.errors.lastdays.invalid.number");
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }
        }

        TestsEvolutionFiltersBean filters = new TestsEvolutionFiltersBean(testSavedFilter, testExecSavedFilter);

        // The implicit scope ignores begin and end. Any other scope, including one fromName did
        // not recognise, goes to the range query with whatever dates were set, possibly null.
        if (chartDateScope == ChartDateScope.IMPLICIT) {
            return buildImplicitResponse(assignee, testStatus, filters);
        }

        return buildRangeResponse(assignee, testStatus, begin, end, filters);
    }

    // Queries evolution data between begin and end with the assignee, status and saved filter
    // restrictions; null assignee or status means no restriction.
    private Response buildRangeResponse(ApplicationUser assignee, TestRunStatus testStatus, DateTime begin, DateTime end, TestsEvolutionFiltersBean filters) {
        ChartFilter chartFilter = ChartFilter.fromBean(filters);
        Object data = testChartDataProvider.getTestsEvolutionInRange(assignee, testStatus, begin, end, chartFilter);
        return Response.ok(data).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Queries evolution data with no explicit date range, leaving the span to the data provider.
    private Response buildImplicitResponse(ApplicationUser assignee, TestRunStatus testStatus, TestsEvolutionFiltersBean filters) {
        ChartFilter chartFilter = ChartFilter.fromBean(filters);
        Object data = testChartDataProvider.getTestsEvolution(assignee, testStatus, chartFilter);
        return Response.ok(data).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Tests if the "Tests Evolution" gadget settings are valid.
     *
     * @param dateScope Date scope param (implicit, time frame or custom)
     * @param beginDate Start custom date
     * @param endDate End custom date
     * @param timeFrame The time frame
     * @param lastDays The number of last time frames
     * @param testRunAssignee     The test run assignee
     * @param testRunStatus       The test run status
     * @param numberResults       The number of results to display
     * @return Validation result in JSON format
     */
    @GET
    @Path("/evolution/validate")
    public Response validateEvolution(@QueryParam("dateScope")          String dateScope,
                                      @QueryParam("startDate") String beginDate,
                                      @QueryParam("endDate") String endDate,
                                      @QueryParam("timeFrame") String timeFrame,
                                      @QueryParam("lastDays") String lastDays,
                                      @QueryParam("testRunAssignee") String testRunAssignee,
                                      @QueryParam("testRunStatus") String testRunStatus,
                                      @QueryParam("numberResults") String numberResults) {

        // At most one error is reported: the first failing check in validateEvolutionInputs.
        Optional<ValidationError> error = validateEvolutionInputs(dateScope, beginDate, endDate, timeFrame, lastDays, testRunAssignee, testRunStatus, numberResults);

        Collection<ValidationError> errors = error.map(Collections::singletonList)
                .orElse(Collections.emptyList());

        return ResponseHelper.validationResponse(errors);
    }

    // Checks run in a fixed order (date scope, assignee, status, number of results) and the first
    // failure is returned.
    private Optional<ValidationError> validateEvolutionInputs(String dateScope, String beginDate, String endDate, String timeFrame, String lastDays, String testRunAssignee, String testRunStatus, String numberResults) {
        List<ValidationError> tempList = new ArrayList<>();
        // validateDateScope fills tempList with its errors and returns false on failure; only the
        // first error is kept.
        if (!ChartDateUtil.validateDateScope(tempList, dateScope, beginDate, endDate, timeFrame, lastDays, i18n)) {
            return Optional.of(tempList.get(0));
        }

        if (StringUtils.isNotBlank(testRunAssignee) && userManager.getUserByKey(testRunAssignee) == null) {
            String err = i18n.getText("gadget.tests-evolution.errors.assignee-notfound", testRunAssignee);
            return Optional.of(new ValidationError("testrun_assignee", err));
        }

        // Unlike getEvolution, a blank but non-null status is still looked up here, and the lookup
        // goes through findStatusOrNull.
        if (testRunStatus != null && !ALL_FILTER.equals(testRunStatus) && testStatusManager.findStatusOrNull(testRunStatus) == null) {
            String err = i18n.getText("gadget.tests-evolution.errors.status-notfound", testRunStatus);
            return Optional.of(new ValidationError("testrun_status", err));
        }

        // numberResults is mandatory for validation even though getEvolution does not take it.
        if (StringUtils.isBlank(numberResults)) {
            String err = i18n.getText("gadget.tests-evolution.errors.numberResults-notfound", numberResults);
            return Optional.of(new ValidationError("numberResults", err));
        }

        try {
            // Parsed only to prove it is an integer; for example "10" passes and "ten" fails. The
            // value is not used afterwards.
            int num = Integer.parseInt(numberResults);
            logger.debug("Number of results:  {}", num);
        } catch (NumberFormatException e) {
            String err = i18n.getText("gadget.tests-evolution.errors.numberResults-invalid", numberResults);
            return Optional.of(new ValidationError("numberResults", err));
        }
        return Optional.empty();
    }

    /**
     * Gets the title for the Tests Evolution Chart based on the parameters passed
     *
     * @param title                    Title from user
     * @param useTitle                 Flag to know if it should use the title or create its own
     * @param testFilterId             Test filter id parameter
     * @param testExecFilterId         Test Execution filter id parameter
     * @param dateScope                Date scope param (implicit, time frame or custom)
     * @param startDate                Start custom date
     * @param endDate                  End custom date
     * @param timeFrame                The time frame
     * @param lastDays                 The number of last time frames
     * @param testRunAssignee          The test run assignee
     * @param testRunStatus            The test run status
     * @return Response with the title (if created or the one passed)
     */
    @GET
    @Path("/evolution/title")
    public Response getEvolutionTitle(@QueryParam("customTitle")       String title,
                                      @QueryParam("useCustomTitle")   Boolean useTitle,
                                      @QueryParam("testFilterId")     String testFilterId,
                                      @QueryParam("testExecFilterId") String testExecFilterId,
                                      @QueryParam("dateScope")         String dateScope,
                                      @QueryParam("startDate")         String startDate,
                                      @QueryParam("endDate")           String endDate,
                                      @QueryParam("timeFrame")         String timeFrame,
                                      @QueryParam("lastDays")          String lastDays,
                                      @QueryParam("testRunAssignee")  String testRunAssignee,
                                      @QueryParam("testRunStatus")    String testRunStatus) {

        // Title parts are joined with " - ". For example, filter "A", the date scope text and
        // assignee "u1" give "A - <scope> - u1"; an empty list gives an empty title.
        List<String> parts = new ArrayList<>();
        // useTitle is unboxed, so a missing useCustomTitle parameter throws a
        // NullPointerException. A blank custom title yields an empty title, not a generated one.
        if (useTitle) {
            if (StringUtils.isNotBlank(title)) {
                parts.add(title);
            }
        } else {
            appendFilterName(parts, testFilterId);
            appendFilterName(parts, testExecFilterId);
            ChartDateUtil.appendDateScope(i18n, parts, dateScope, timeFrame, lastDays, startDate, endDate);
            if (StringUtils.isNotBlank(testRunAssignee)) {
                // The assignee key is added as given, not as a display name.
                parts.add(testRunAssignee);
            }
            appendStatus(parts, testRunStatus);
        }
        return Response.ok(new TitleBean(String.join(" - ", parts))).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Adds the raw status value unless it is blank or the no-filter marker.
    private void appendStatus(List<String> parts, String statusId) {
        if (StringUtils.isNotBlank(statusId) && !ALL_FILTER.equals(statusId)) {
            parts.add(statusId);
        }
    }

    // Adds a saved filter's name when the ID parses and the filter is visible to the logged-in
    // user. A non-numeric ID or a failed lookup is logged and skipped, so the title is still
    // built.
    private void appendFilterName(List<String> parts, String testFilterId) {
        if (StringUtils.isNotBlank(testFilterId)) {
            try {
                Long id = Long.parseLong(testFilterId);

                SearchRequest filter = searchRequestService.getFilter(new JiraServiceContextImpl(UserUtil.getLoggedInUser()), id);
                if (filter != null) {
                    parts.add(filter.getName());
                }
            } catch (Exception e) {
                logger.warn("Invalid filter Id.");
            }
        }
    }

    /**
     * Returns a list with the name of all existing test statuses.
     * @return a response with a list of test statuses names
     */
    @GET
    @Path("/statuses")
    public Response getStatuses() {
        // Status names are only listed under a valid license.
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }
        Object data = testStatusManager.getStatuses().stream().map(TestRunStatus::getName).collect(Collectors.toList());
        return Response.ok(data)
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

}
