package com.soldara.raven.rest.internal.chart;

import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.reports.groupedtestruns.beans.TestRunGroupingFieldBean;
import com.soldara.raven.reports.groupedtestruns.beans.TestRunsSummaryFiltersBean;
import com.soldara.raven.reports.groupedtestruns.beans.chartjs.TestRunListBean;
import com.soldara.raven.reports.groupedtestruns.grouping.GroupingField;
import com.soldara.raven.requirement.grouping.GroupingProvider;
import com.soldara.raven.reports.groupedtestruns.service.TestRunChartDataProvider;
import com.soldara.raven.reports.groupedtestruns.service.TestRunFilterCriteria;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.QueryParamParser;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API Resource for the Test Runs Summary Chart.
 *
 */
@Path("/chart/testrun")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
@Produces({MediaType.APPLICATION_JSON})
public class TestRunChartDataResource extends LicenseCheckedResource {

	private static final Logger LOG = LoggerFactory.getLogger(TestRunChartDataResource.class);

	// Sentinel sent for status and priority meaning no filter; it is treated like a blank value
	// and never looked up.
	private static final String ALL_FILTER_VALUE = "__ALL__";

    // SimpleDateFormat keeps mutable parse state, so this one shared instance is used by one
    // request at a time, through parseDate.
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private final I18nHelper i18nHelper;
	private final SearchRequestService searchRequestService;
	private final TestRunChartDataProvider chartDataProvider;
	private final UserManager userManager;
	private final GroupingProvider groupingProvider;
	private final TestStatusManager testStatusManager;
	private final PriorityManager priorityManager;
	private final TestStatusManager statusManager;

    /**
     * Creates the resource.
     *
	 * @param searchRequestService {@link SearchRequestService}
     * @param chartDataProvider {@link TestRunChartDataProvider}
	 * @param userManager {@link UserManager}
     * @param licenseService The {@link LicenseService} used to get the license status.
     * @param i18nHelper The {@link I18nHelper} for translations.
	 * @param groupingProvider The {@link GroupingProvider}.
	 * @param testStatusManager The {@link TestStatusManager}.
	 * @param priorityManager The {@link PriorityManager}.
	 * @param statusManager The {@link TestStatusManager}.
     */
    public TestRunChartDataResource(SearchRequestService searchRequestService, TestRunChartDataProvider chartDataProvider, UserManager userManager, LicenseService licenseService, I18nHelper i18nHelper, GroupingProvider groupingProvider, TestStatusManager testStatusManager, PriorityManager priorityManager, TestStatusManager statusManager) {
        super(licenseService);
        this.searchRequestService = searchRequestService;
		this.chartDataProvider = chartDataProvider;
		this.userManager = userManager;
		this.i18nHelper = i18nHelper;
		this.groupingProvider = groupingProvider;
		this.testStatusManager = testStatusManager;
		this.priorityManager = priorityManager;
		this.statusManager = statusManager;
	}

	/**
	 * Returns the grouped test runs summary.
	 *
	 * @param grouping     the grouping field (if any)
	 * @param assignee     the assignee
	 * @param status       the status
	 * @param priority     the priority
	 * @param savedFilter  the saved filter ID
	 * @return the built summary
	 */
	@GET
	@Path("/summary")
	public Response getSummary(
			@QueryParam("groupingField") final String grouping,
			@QueryParam("testRunAssignee") final String assignee,
            @QueryParam("testRunStatus") final String status,
			@QueryParam("testRunPriority") final String priority,
            @QueryParam("savedFilter") final String savedFilter) {
		// The license check runs before any lookup so unlicensed callers get only the license
		// response.
		final Response response = licenseErrorOrNull();
		if (response != null) {
			return response;
		}

		ApplicationUser assigneeUser = null;
		// The assignee is looked up by user key, not user name; an unknown key ends the request
		// with 404.
		if (StringUtils.isNotBlank(assignee)) {
			assigneeUser = userManager.getUserByKey(assignee);
			if (assigneeUser == null) {
				final String message = i18nHelper.getText("test-runs-summary-chart-data.errors.assignee-notfound", assignee);
				return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
			}
		}

		TestRunStatus statusValue = null;
		// The sentinel and blank values both leave the status unset, meaning no status filter.
		if (StringUtils.isNotBlank(status) && !status.equals(ALL_FILTER_VALUE)) {
			statusValue = testStatusManager.getStatus(status);
			if (statusValue == null) {
				final String message = i18nHelper.getText("test-runs-summary-chart-data.errors.status-notfound", status);
				return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
			}
		}

		Priority priorityValue = null;
		if (StringUtils.isNotBlank(priority) && !priority.equals(ALL_FILTER_VALUE)) {
			priorityValue = priorityManager.getPriority(priority);
			if (priorityValue == null) {
				final String message = i18nHelper.getText("test-runs-summary-chart-data.errors.priority-notfound", priority);
				return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
			}
		}

		GroupingField groupingValue = null;
		// Grouping is trimmed before lookup, so " priority " and "priority" resolve to the same
		// field; an unknown name is a 400, not a 404.
		if (StringUtils.isNotBlank(grouping)) {
			final Optional<GroupingField> groupingField = groupingProvider.findGroupingField(grouping.trim());
			if (!groupingField.isPresent()) {
				final String message = i18nHelper.getText("test-runs-summary-chart-data.errors.invalid-grouping-field");
				return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
			}
			groupingValue = groupingField.get();
		}

		// The saved filter string is passed through unparsed; interpreting it is left to
		// TestRunFilterCriteria.
		final TestRunsSummaryFiltersBean filtersBean = new TestRunsSummaryFiltersBean(savedFilter);
		return buildSummary(assigneeUser, statusValue, priorityValue, groupingValue, filtersBean);
	}

    private Response buildSummary(ApplicationUser assigneeFilter, TestRunStatus statusFilter, Priority priorityFilter, GroupingField grouping, TestRunsSummaryFiltersBean filtersBean) {
        TestRunFilterCriteria filterCriteria = TestRunFilterCriteria.fromFiltersBean(filtersBean);
        return Response.ok(chartDataProvider.getSummaryData(assigneeFilter, statusFilter, priorityFilter, grouping, filterCriteria)).cacheControl(ResponseHelper.noCacheControl).build();
    }

	/**
	 * Returns the available grouping fields.
	 *
	 * @return the grouping fields
	 */
	@GET
	@Path("/groupingFields")
	public Response getGroupingFields() {
		// System grouping fields are listed before custom field ones, keeping that order in the
		// response.
		return Response.ok(Lists.newArrayList(
				Iterables.concat(groupingProvider.getSystemGroupingFields().stream().map(field -> new TestRunGroupingFieldBean(field, null)).collect(Collectors.toList()),
						groupingProvider.getCustomFieldGroupingFields().stream().map(cf -> new TestRunGroupingFieldBean(cf, null)).collect(Collectors.toList()))))
				.cacheControl(ResponseHelper.noCacheControl).build();
	}

	/**
	 * Validates the parameters the user has chosen for the gadget configurations.
	 *
	 * @param grouping the grouping
	 * @param numberResults the number of results to display
	 * @param testRunAssignee the test run assignee
	 * @param testRunStatus the status
	 * @param testRunPriority the priority
	 * @return the response
	 */
	@GET
    @Path("/validate")
    public Response validateSummaryParams(
    		@QueryParam("grouping") String grouping,
            @QueryParam("numberResults") String numberResults,
            @QueryParam("testRunAssignee") String testRunAssignee,
            @QueryParam("testRunStatus") String testRunStatus,
			@QueryParam("testRunPriority") String testRunPriority) {
		final Collection<ValidationError> errors = new ArrayList<>();
		String message;
		// Validation stops at the first failing field, so the response carries at most one error
		// even when several inputs are wrong.
		if(!isGroupingValid(grouping)) {
			message = i18nHelper.getText("test-runs-summary-chart-data.errors.grouping-notfound", grouping);
			errors.add(new ValidationError("grouping", message));
			return ResponseHelper.validationResponse(errors);
		}
        if(!isNumberResultsValid(numberResults)) {
            message = i18nHelper.getText("test-runs-summary-chart-data.errors.numberResults-invalid", numberResults);
            errors.add(new ValidationError("numberResults", message));
            return ResponseHelper.validationResponse(errors);
        }
        if (!isAssigneeValid(testRunAssignee)) {
        	message = i18nHelper.getText("test-runs-summary-chart-data.errors.assignee-notfound", testRunAssignee);
			errors.add(new ValidationError("testrun_assignee", message));
			return ResponseHelper.validationResponse(errors);
        }
        if (!isStatusValid(testRunStatus)) {
        	message = i18nHelper.getText("test-runs-summary-chart-data.errors.status-notfound", testRunStatus);
			errors.add(new ValidationError("testrun_status", message));
			return ResponseHelper.validationResponse(errors);
        }
        if (!isPriorityValid(testRunPriority)) {
        	message = i18nHelper.getText("test-runs-summary-chart-data.errors.priority-notfound", testRunPriority);
			errors.add(new ValidationError("testrun_priority", message));
			return ResponseHelper.validationResponse(errors);
        }
        return ResponseHelper.validationResponse(errors);
	}

	/**
	 * Builds the title to display in the gadget.
	 *
	 * @param customTitle the custom title
	 * @param useCustomTitle whether to use a custom title or not
	 * @param savedFilter the saved filter
	 * @param testRunAssignee the test run assignee
	 * @param testRunStatus the status
	 * @param testRunPriority the priority
	 * @param grouping the grouping
	 * @return the response with the title
	 */
	@GET
	@Path("/title")
	public Response getTitle(
			@QueryParam("customTitle") final String customTitle,
			@QueryParam("useCustomTitle") final Boolean useCustomTitle,
			@QueryParam("savedFilter") final String savedFilter,
			@QueryParam("testRunAssignee") final String testRunAssignee,
			@QueryParam("testRunStatus") final String testRunStatus,
			@QueryParam("testRunPriority") final String testRunPriority,
			@QueryParam("grouping") final String grouping) {

		final List<String> tokens = new ArrayList<>();
		// useCustomTitle is a boxed Boolean; if the parameter is absent it is null and the
		// generated title is used.
		if (Boolean.TRUE.equals(useCustomTitle)) {
			if (StringUtils.isNotBlank(customTitle)) {
				tokens.add(customTitle);
			}
		} else {
			// Tokens are added in a fixed order: filter name, assignee, status, priority,
			// grouping, then joined with " - ", e.g. "My Filter - admin - PASS".
			addFilterName(tokens, savedFilter);

			if (StringUtils.isNotBlank(testRunAssignee)) {
				tokens.add(testRunAssignee);
			}

			addParam(tokens, testRunStatus);
			addParam(tokens, testRunPriority);

			if (StringUtils.isNotBlank(grouping)) {
				// An unknown grouping is silently left out of the title rather than reported.
				groupingProvider.findGroupingField(grouping.trim()).ifPresent(groupingField ->
				{
					tokens.add(i18nHelper.getText(
							"gadget.test-runs-summary.common.field.grouped-by", groupingField.getName()));
				});
			}
		}

		return Response.ok(new GadgetTitleParams(tokens.stream().collect(Collectors.joining(" - "))))
			.cacheControl(ResponseHelper.noCacheControl).build();
	}

	/**
	 * Returns the test run statuses defined in the system.
	 *
	 * @return the response
	 */
	@GET
	@Path("/statuses")
	public Response getStatuses() {
		final Response response = licenseErrorOrNull();
		if (response != null) {
			return response;
		}

		return Response.ok(statusManager.getStatuses().stream().map(TestRunStatus::getName).collect(Collectors.toList()))
				.cacheControl(ResponseHelper.noCacheControl).build();
	}

	private boolean isGroupingValid(String grouping) {

		if(StringUtils.isBlank(grouping)) {
			return true;
		}

		return groupingProvider.findGroupingField(grouping.trim()).isPresent();
	}

	private boolean isNumberResultsValid(String numberResults) {
		// A missing numberResults is invalid, unlike the other optional fields, which accept
		// blank.
		if (StringUtils.isBlank(numberResults)) {
			return false;
		}

		try {
			// Zero and negative counts are rejected; a value beyond int range throws
			// NumberFormatException and is also rejected.
			return Integer.parseInt(numberResults) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
    }

    private boolean isAssigneeValid(String assignee) {
        return StringUtils.isBlank(assignee) || userManager.getUserByKey(assignee) != null;
    }

	private boolean isStatusValid(String status) {
        // Unlike getSummary, a blank but non-null status here goes to findStatus instead of being
        // accepted as no filter.
        return status == null || ALL_FILTER_VALUE.equals(status) || testStatusManager.findStatus(status) != null;
	}

	private boolean isPriorityValid(String priority) {
        // As with status, only null or the sentinel skip the lookup; a blank string is passed to
        // getPriority.
        return priority == null || ALL_FILTER_VALUE.equals(priority) || priorityManager.getPriority(priority) != null;
	}

    /**
	 * Retrieves the list gadget data given the provided values.
	 *
	 * @param filterId		  		the relevant JIRA filter for which this gadget will be displayed
     * @param startDate 	  		date from which the list gadget will start to show the data
     * @param endDate       		date from which the list gadget will end to show the data
     * @param assignee        		user name for the user which the list gadget will filter by
     * @param executedBy      		user name for the user which the list gadget will filter by
     * @param component       		the JIRA project component
	 * @param priority        		the Test Run priority
     * @param status          		the Test Run status
     * @return the data for the chart
     */
	@GET
    @Path("/list/data")
    public Response getListData(
    		@QueryParam("filterId") final String filterId,
            @QueryParam("startDate") final String startDate,
            @QueryParam("endDate") final String endDate,
            @QueryParam("testRunAssignee") final String assignee,
            @QueryParam("executedBy") final String executedBy,
			@QueryParam("component") final Long component,
			@QueryParam("priority") final String priority,
			@QueryParam("testRunStatus") final String status) {
        LOG.debug("Started creating test run list gadget data");

		final Response response = licenseErrorOrNull();
		if (response != null) {
            LOG.debug("Invalid license.");
			return response;
		}

        final TestRunsSummaryFiltersBean filtersBean = new TestRunsSummaryFiltersBean(filterId);
        try {
            // A blank date leaves that bound open; a present but unparseable value such as
            // "2024/01/05" throws ParseException and yields 400.
            final Date fromDate = StringUtils.isBlank(startDate) ? null : parseDate(startDate);
            final Date toDate = StringUtils.isBlank(endDate) ? null : parseDate(endDate);
            final String assigneeName = QueryParamParser.parseUser(assignee).map(ApplicationUser::getName).orElse(null);
            final String executedByName = QueryParamParser.parseUser(executedBy).map(ApplicationUser::getName).orElse(null);
            final ProjectComponent projectComponent = QueryParamParser.parseComponent(component).orElse(null);
            final Priority priorityValue = QueryParamParser.parsePriority(priority).orElse(null);
            final TestRunStatus testRunStatusValue = QueryParamParser.parseStatus(status).orElse(null);

            return Response.ok(new TestRunListBean(chartDataProvider.getTestRuns(filtersBean, fromDate, toDate, assigneeName, executedByName, projectComponent, priorityValue, testRunStatusValue))).cacheControl(ResponseHelper.noCacheControl).build();
        } catch (ParseException | InvalidParameterException e) {
            LOG.debug("Invalid parameter", e);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Invalid parameter");
        }
	}

	/**
	 * Validates the parameters the user has chosen for the list gadget configurations.
	 *
	 * @param startDate 	  the date from which to start showing results
     * @param endDate       the date at which to stop showing results
     * @param assignee        the test run assignee
     * @param executedBy      the test run executed by
     * @param priority        the priority
	 * @param component       the JIRA component
     * @param status          the test run status
     * @param numberOfResults the maximum number of results to show
     * @return the response with the validation results
	 */
	@GET
    @Path("/list/validate")
    public Response validateListParams(
    		@QueryParam("startDate") String startDate,
            @QueryParam("endDate") String endDate,
            @QueryParam("testRunAssignee") String assignee,
            @QueryParam("testRunExecutedBy") String executedBy,
			@QueryParam("component") Long component,
			@QueryParam("testPriority") final String priority,
			@QueryParam("testRunStatus") String status,
            @QueryParam("numberResults") String numberOfResults) {
		final Collection<ValidationError> errors = new ArrayList<>();
		String message;
		if(!isDateRangeValid(startDate, endDate)) {
			message = i18nHelper.getText("test-runs-list.errors.invalid-date-range", startDate, endDate);
			errors.add(new ValidationError("dates", message));
			return ResponseHelper.validationResponse(errors);
		}

		if (!isAssigneeValid(assignee)) {
			message = i18nHelper.getText("test-runs-summary-chart-data.errors.assignee-notfound", assignee);
			errors.add(new ValidationError("testrun_assignee", message));
			return ResponseHelper.validationResponse(errors);
		}

		// executedBy is checked with the assignee rule and the assignee-not-found message, but
		// reported under its own field key.
		if (!isAssigneeValid(executedBy)) {
			message = i18nHelper.getText("test-runs-summary-chart-data.errors.assignee-notfound", executedBy);
			errors.add(new ValidationError("testrun_executedby", message));
			return ResponseHelper.validationResponse(errors);
		}

		if (!QueryParamParser.isValidNumberOfResults(numberOfResults)) {
			message = i18nHelper.getText("gadget.common.field.error.number-results");
			errors.add(new ValidationError("numberResults", message));
			return ResponseHelper.validationResponse(errors);
		}

		return ResponseHelper.validationResponse(errors);
	}

	private boolean isDateRangeValid(String startDate, String endDate) {
		// If either bound is blank the range is open ended and always accepted; only two present
		// dates are compared.
		if (startDate == null || startDate.trim().length() <= 0 || endDate == null || endDate.trim().length() <= 0) {
			return true;
		}

		try {
            final Date start = parseDate(startDate);
            final Date end = parseDate(endDate);
			// Equal dates count as a valid range, so a single day such as 2024-01-05 to 2024-01-05
			// passes.
			return start.equals(end) || start.before(end);
		} catch (Exception e) {
            LOG.debug("Error validating date range", e);
		}

		return false;
	}

    private static Date parseDate(final String date) throws ParseException {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.parse(date);
        }
    }

	private void addFilterName(final List<String> tokens, final String savedFilter) {
		if (StringUtils.isNotBlank(savedFilter)) {
			try {
				// A non-numeric id or a failed lookup is swallowed, so the title is built without
				// the filter name.
				final Long filterId = Long.parseLong(savedFilter);
				// The filter is fetched as the current user, so a filter that user cannot see
				// yields no name.
				final SearchRequest filter = searchRequestService.getFilter(
						new JiraServiceContextImpl(UserUtil.getLoggedInUser()), filterId);
				if (filter != null) {
					tokens.add(filter.getName());
				}
			} catch (Exception e) {
				LOG.debug("Invalid filter Id.");
			}
		}
	}

	/**
	 * Returns the list gadget title.
	 *
	 * @param useCustomTitle whether to use a custom title or not
	 * @param savedFilter the saved filter
	 * @param customTitle the custom title
	 * @param startDate the start date
	 * @param endDate the end date
	 * @param assignee the assignee filter
	 * @param executedBy the executed by filter
	 * @param component the component filter
	 * @param priority the priority filter
	 * @param status the status filter
	 * @return return the title
	 */
	@GET
	@Path("/list/title")
    public Response getListTitle(
    		@QueryParam("useCustomTitle") final Boolean useCustomTitle,
    		@QueryParam("savedFilter") final String savedFilter,
    		@QueryParam("customTitle") final String customTitle,
    		@QueryParam("startDate") final String startDate,
			@QueryParam("endDate") final String endDate,
			@QueryParam("testRunAssignee") final String assignee,
			@QueryParam("testRunExecutedBy") final String executedBy,
			@QueryParam("component") final Long component,
			@QueryParam("priority") final String priority,
            @QueryParam("status") final String status) {

		// As in getTitle, a missing useCustomTitle parameter falls back to the generated
		// title.
		if (Boolean.TRUE.equals(useCustomTitle)) {
			return Response.ok(
					new GadgetTitleParams(customTitle)).cacheControl(ResponseHelper.noCacheControl).build();
		}

		final List<String> tokens = new ArrayList<>();
		addFilterName(tokens, savedFilter);

		if (StringUtils.isNotBlank(assignee)) {
			tokens.add(assignee);
		}

		try{
            // Priority is resolved to its display name for the title; a bad value only logs and
            // omits the token.
            QueryParamParser.parsePriority(priority).ifPresent(priorityBean -> addParam(tokens, priorityBean.getName()));
		} catch (InvalidParameterException e){
			LOG.error("Error fetching priority for chart title", e);
		}

		// Status and dates are added as raw strings, in this order, after the priority.
		addParam(tokens, status);
		addParam(tokens, startDate);
		addParam(tokens, endDate);

		return Response.ok(
				new GadgetTitleParams(tokens.stream().collect(Collectors.joining(" - "))))
				.cacheControl(ResponseHelper.noCacheControl).build();
	}

    private void addParam(final List<String> list, final String param) {
        // Blank values and the sentinel are skipped so "__ALL__" never appears in a title.
        if (StringUtils.isNotBlank(param) && !ALL_FILTER_VALUE.equals(param)) {
            list.add(param);
        }
	}

	// Wrapper so the title is serialised as an object with a titleParams field rather than a bare
	// string.
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class GadgetTitleParams {
		private String titleParams;

		public GadgetTitleParams(final String titleParams) {
			this.titleParams = titleParams;
		}

		public String getTitleParams() {
			return titleParams;
		}

		public void setTitleParams(final String titleParams) {
			this.titleParams = titleParams;
		}
	}

}
