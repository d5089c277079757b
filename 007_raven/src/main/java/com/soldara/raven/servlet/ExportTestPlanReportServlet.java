/*
 * Serves a GET request that exports Test Plan issues as a semicolon-delimited CSV download. doGet
 * asks getIssueBeans for the rows. getIssueBeans turns request parameters into a JQL search,
 * splits the matched issue ids into batches of 1000 and builds one TestPlanBean per issue from the
 * data provider. getCsvString then writes a header and one row per bean, building both from the
 * same status and environment lists so the columns line up. streamFileData sends the bytes with
 * attachment headers, and most failures are logged and answered with a redirect to the report page
 * carrying an error text.
 */
package com.soldara.raven.servlet;

import org.apache.commons.lang.exception.ExceptionUtils;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.bean.StatisticAccessorBean;
import com.atlassian.query.Query;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.beans.ErrorCollection;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.reports.testplan.beans.TestPlanBean;
import com.soldara.raven.reports.testplan.service.TestPlanReportDataProvider;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.rest.internal.report.testplan.ProgressByStatusCount;
import com.soldara.raven.rest.internal.report.testplan.TestPlanDetailsCount;
import com.soldara.raven.rest.internal.report.testplan.TestTypeCountBean;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.search.LuceneBulkPageSizes;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IdSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No field changes after construction; all request data lives in locals and method parameters.
 */
public class ExportTestPlanReportServlet extends HttpServlet {

	private static final Logger LOG = LoggerFactory.getLogger(ExportTestPlanReportServlet.class);
	
	/**
	 * Number of issue ids loaded per issueManager call, so 2500 matches become batches of 1000,
	 * 1000 and 500.
	 */
	private static final int BATCH_LUCENE_ISSUE_LOAD = 1000;

	/**
	 * Pattern for the start and end date cells: day first, then month and year, then a 24-hour
	 * time.
	 */
	private static final String DATE_TIME_PATTERN = "dd/MM/yyyy HH:mm";

	/**
	 * Column delimiter, which differs from MULTI_VALUE_SEP because that one joins several values
	 * inside a single cell (versions, environments, defect keys).
	 */
	private static final char CSV_SEP = ';';
	private static final String MULTI_VALUE_SEP = ",";

	/**
	 * The download is named this prefix, then the current time as formatted by RavenDateFormatter,
	 * then CSV_FILE_TYPE.
	 */
	private static final String CSV_FILE_NAME_PREFIX = "Test Plan Report ";
	private static final String CSV_FILE_TYPE = ".csv";
	private static final String RESPONSE_TYPE_CSV = "text/csv";

	private static final String ARGUMENT_PROJECTID = "projectId";
	private static final String ARGUMENT_PROJECTS = "projects";
	private static final String ARGUMENT_ASSIGNEE = "assignee";
	private static final String ARGUMENT_RESOLUTION = "resolution";
	private static final String ARGUMENT_STATUSID = "statusId";
	private static final String ARGUMENT_FIXVERSION = "fixVersion";
	private static final String ARGUMENT_CONTAINS = "contains";
	private static final String ARGUMENT_SAVEDFILTER = "savedFilter";
	private static final String ARGUMENT_PREVIOUSVERSIONS = "previousVersions";

	/**
	 * Key under which a bean's environment success-rate map holds runs with no environment; the
	 * extra localized empty-environment column reads its value from here.
	 */
	private static final String ENVIRONMENT_EMPTY_SAVEDCHAR = "-";
	/**
	 * Separates status ids in the statusId parameter and the status names derived from them;
	 * processBatch also uses it to join issue type ids.
	 */
	private static final String STATUS_TOKEN = ",";
	private static final char PERCENT_CHAR = '%';

	private final TestPlanReportDataProvider dataProvider;
	private final UserManager userManager;
	private final ResolutionManager resolutionManager;
	private final ProjectManager projectManager;
	private final StatusManager statusManager;
	private final RavenIssueTypeService issueTypeService;
	private final VersionManager versionManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final IssueManager issueManager;
	private final SearchService searchService;
	private final IssueSearcher issueSearcher;
	private final TestStatusManager testStatusManager;
	private final I18nHelper i18n;
	private final XrayEventPublisherService publisherService;
	private final ReportService reportService;
	

	public ExportTestPlanReportServlet(final TestPlanReportDataProvider dataProvider, final UserManager userManager,
			final ResolutionManager resolutionManager, final ProjectManager projectManager,
			final StatusManager statusManager, final RavenIssueTypeService issueTypeService,
			final VersionManager versionManager, final JiraAuthenticationContext jiraAuthenticationContext,
			final IssueManager issueManager, final SearchService searchService, final IssueSearcher issueSearcher,
			final TestStatusManager testStatusManager,final I18nHelper i18n, final XrayEventPublisherService publisherService, 
			final ReportService reportService) {
		this.dataProvider = dataProvider;
		this.userManager = userManager;
		this.resolutionManager = resolutionManager;
		this.projectManager = projectManager;
		this.statusManager = statusManager;
		this.issueTypeService = issueTypeService;
		this.versionManager = versionManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.issueManager = issueManager;
		this.searchService = searchService;
		this.issueSearcher = issueSearcher;
		this.testStatusManager = testStatusManager;
		this.i18n = i18n;
		this.publisherService = publisherService;
		this.reportService = reportService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Published before any work, so the export is counted even when generation later fails.
		publisherService.publish(AnalyticsEventType.EXPORTED_REPORT_TEST_PLANS);

		// The whole CSV is built in memory before any byte is sent, so its size is known for the
		// Content-Length header. getIssueBeans runs before projectId is read for the environments,
		// and an empty Optional from getCsvString becomes an empty body.
		try(ByteArrayOutputStream csvStream = new ByteArrayOutputStream()) {
			csvStream.write(getCsvString(getIssueBeans(req, resp), req.getParameter(ARGUMENT_PROJECTID), resp)
					.orElse("").getBytes(StandardCharsets.UTF_8));
			streamFileData(resp, getCsvFileName(), csvStream, RESPONSE_TYPE_CSV);
		} catch (Exception e) {
			// Any exception reaches this point, including a NumberFormatException from a missing
			// or non-numeric projectId, start or pageSize parameter. In that case the user gets
			// the redirect below instead of a file.
			LOG.error("An Error occured while generating the Test Plan report CSV file", e);
			// Redirect user to report error response page
			final String redirectString = "/secure/XrayReport!default.jspa?" + "hasErrors=true" + "&error=" + JiraUrlCodec.encode(i18n.getText("testplan-report-export-generating-file"));
			try {
				resp.sendRedirect(redirectString);
			} catch (IOException e1) {
				LOG.error("Error occured while redirecting to: " + redirectString, e1);
			}
		}
	}

	/**
	 * Concatenates prefix, formatted current time and extension in that order.
	 */
	private String getCsvFileName() {
		final StringBuilder builder = new StringBuilder();
		builder.append(CSV_FILE_NAME_PREFIX);
		builder.append(RavenDateFormatter.getInstance().format(new Date()));
		builder.append(CSV_FILE_TYPE);
		return builder.toString();
	}

	/**
	 * Statuses and environments are fetched once, so every row has the same columns as the header.
	 * The environments come from a HashSet whose order is not fixed, but header and rows share
	 * this one list, so the columns stay aligned. The localized empty-environment label is
	 * appended last, adding one more success-rate column. An IOException from the printer yields
	 * an empty Optional.
	 */
	private Optional<String> getCsvString(List<TestPlanBean> beans, String projectId, final HttpServletResponse resp) {
		final List<TestRunStatus> statuses = testStatusManager.getTestRunStatuses();
		final List<String> environments = new ArrayList<>(getTestEnvironments(Long.valueOf(projectId), resp));
		environments.add(i18n.getText("testplan-report-export-header-testenvironment-empty"));
		final StringBuilder builder = new StringBuilder();
		// The EXCEL format quotes a cell when it contains the delimiter, a quote or a line break,
		// so summaries containing ';' stay in one column.
		try (final CSVPrinter printer = new CSVPrinter(builder, CSVFormat.EXCEL.withDelimiter(CSV_SEP))){
			printer.printRecord(getCsvHeader(statuses, environments));
			for(TestPlanBean bean: beans)
				printer.printRecord(getCsvRow(bean, statuses, environments));
			return Optional.of(builder.toString());
		} catch (IOException e) {
			LOG.error("Error while generating report csv content", e);
			return Optional.empty();
		}
	}

	/**
	 * Column order is 9 fixed columns, one tests-in column per status, four test-type columns plus
	 * progress and success rate, one success-rate column per environment, then open and closed
	 * defects. With 5 statuses and 3 environments (the last being the empty label) that gives
	 * 9+5+6+3+2 = 25 columns, and getCsvRow must add cells in exactly this order.
	 */
	private Collection<String> getCsvHeader(final List<TestRunStatus> statuses, final List<String> environments) {
		final ArrayList<String> headerList = Lists.newArrayList(
				i18n.getText("common.label.key"),
				i18n.getText("common.label.summary"),
				i18n.getText("common.label.version"),
				i18n.getText("testplan-report-export-header-startdate"),
				i18n.getText("testplan-report-export-header-enddate"),
				i18n.getText("common.label.environments"),
				i18n.getText("testplan-report-export-header-testexecs"),
				i18n.getText("testplan-report-export-header-testruns"),
				i18n.getText("testplan-report-export-header-totaltests"));
		final List<String> statusList = statuses.stream().map(x -> i18n.getText("testplan-report-export-header-prefix-testsin") + x.getName()).collect(Collectors.toList());
		final List<String> testTypeList = Lists.newArrayList(
				i18n.getText("testplan-report-export-header-manualtests"),
				i18n.getText("testplan-report-export-header-cucumbertests"),
				i18n.getText("testplan-report-export-header-generictests"),
				i18n.getText("testplan-report-export-header-othertypetests"),
				i18n.getText("testplan-report-export-header-progress"),
				i18n.getText("testplan-report-export-header-successrate"));
		final List<String> successRateList = Lists.newArrayList();
		for(String env: environments)
			successRateList.add(i18n.getText("testplan-report-export-header-prefix-successrate") + env);
		final List<String> defectJqlList = Lists.newArrayList(
				i18n.getText("testplan-report-export-header-opendefects"),
				i18n.getText("testplan-report-export-header-closeddefects"));
		Iterators.addAll(headerList, statusList.iterator());
		Iterators.addAll(headerList, testTypeList.iterator());
		Iterators.addAll(headerList, successRateList.iterator());
		Iterators.addAll(headerList, defectJqlList.iterator());
		return headerList;
	}

	/**
	 * Adds cells in the same order as getCsvHeader. A null start or end date becomes an empty
	 * cell, and null counts become 0 through getIntValue.
	 */
	private String[] getCsvRow(TestPlanBean bean, List<TestRunStatus> statuses, List<String> environments) {
		List<String> row = new ArrayList<>();
		row.add(bean.getIssueKey());
		row.add(bean.getIssueSummary());
		row.add(bean.getVersion());
		row.add(bean.getStartDate() != null ? bean.getStartDate() : "");
		row.add(bean.getEndDate() != null ? bean.getEndDate() : "");
		// Joins the bean's environments with commas and no trailing separator, so Chrome and
		// Firefox give "Chrome,Firefox".
		boolean firstElement = true;
		StringBuilder envs = new StringBuilder();
		for(final String e : bean.getTestEnvironments()) {
			if(!firstElement)
				envs.append(MULTI_VALUE_SEP);
			firstElement = false;
			envs.append(e);
		}
		row.add(envs.toString());
		row.add(Integer.toString(getIntValue(bean.getTestExecutionCount())));
		row.add(Integer.toString(getIntValue(bean.getTestRunCount())));
		row.add(Integer.toString(getIntValue(bean.getTestCount())));
		// Counts are keyed by status name, so a status missing from the map prints 0.
		final Map<String, Double> testCountByStatus = bean.getTestCountByStatus().getCountByStatus();
		for(TestRunStatus status : statuses)
			row.add(Integer.toString(getIntValue(testCountByStatus.get(status.getName()))));
		row.add(getTestTypeCountValue(bean.getTestCountByTestType().getManualType()));
		row.add(getTestTypeCountValue(bean.getTestCountByTestType().getCucumberType()));
		row.add(getTestTypeCountValue(bean.getTestCountByTestType().getGenericType()));
		row.add(getTestTypeCountValue(bean.getTestCountByTestType().getOtherType()));
		final Double progressValue = bean.getProgress();
		// Whole values drop their fraction, so 50.0 prints "50%" and 33.5 prints "33.5%".
		// Double.equals treats NaN as equal to itself, so NaN takes the integer branch and prints
		// "0%".
		row.add((progressValue.equals(Math.floor(progressValue)) ? String.valueOf(bean.getProgress().intValue()) : bean.getProgress().toString()) + PERCENT_CHAR);
		final Double successValue = bean.getSuccessRate();
		row.add((successValue.equals(Math.floor(successValue)) ? String.valueOf(bean.getSuccessRate().intValue()) : bean.getSuccessRate().toString()) + PERCENT_CHAR);
		for(String env : environments) {
			// handle empty environment name
			boolean emptyEnv = env.equals(i18n.getText("testplan-report-export-header-testenvironment-empty"));
			// The extra empty-environment column is looked up under ENVIRONMENT_EMPTY_SAVEDCHAR
			// rather than its display text. An environment with no entry in the bean's map prints
			// "0%".
			final Double value = Optional.ofNullable(bean.getEnvironmentSuccessRate().get(emptyEnv ? ENVIRONMENT_EMPTY_SAVEDCHAR : env)).orElse(0D);
			row.add((value.equals(Math.floor(value)) ? String.valueOf(value.intValue()) : value.toString()) + PERCENT_CHAR);
		}
		// These cells hold the comma-joined defect keys that createTestPlanBean stores in the
		// bean, not a JQL string.
		row.add(bean.getDefectOpenJql());
		row.add(bean.getDefectClosedJql());
		return row.toArray(new String[row.size()]);
	}

	/**
	 * Truncates toward zero, so 2.9 gives 2; null gives 0.
	 */
	private int getIntValue(Double value) {
		return value == null ? 0 : value.intValue();
	}

	/**
	 * A missing type count prints "0" instead of failing.
	 */
	private String getTestTypeCountValue(TestTypeCountBean typeCount) {
		return typeCount == null ? "0" : Long.toString(typeCount.getCount());
	}

	/**
	 * Collects every Test Environments label used in the given project, for the logged-in user.
	 * The result decides how many per-environment success-rate columns the CSV gets.
	 */
	public Set<String> getTestEnvironments(Long projectId, final HttpServletResponse resp) {
		ErrorCollection label = new ErrorCollection();
		List<String> errorMessages = new ArrayList<String>();
		label.setErrorMessages(errorMessages);
		final CustomField environmentsCustomField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
		// The statistics bean runs over all issues of the project, using the "project = id"
		// request from getProjectFilter.
		final StatisticAccessorBean testEnvironmentsStatistics = new StatisticAccessorBean(UserUtil.getLoggedInUser(), getProjectFilter(projectId));
		Set<String> testEnvironments = Sets.newHashSet();
		// Without the Test Environments field no search is made, and the CSV then gets only the
		// empty-environment column.
		if (environmentsCustomField == null)
			return Sets.newHashSet();

		try {
			// Groups by the field's values and keeps the label text of each key, dropping null
			// labels and null text. The natural ascending order is lost once the labels go into
			// the HashSet.
			testEnvironments.addAll(testEnvironmentsStatistics.getAllFilterBy(environmentsCustomField.getId(), StatisticAccessorBean.OrderBy.NATURAL,
							StatisticAccessorBean.Direction.ASC)
					.keySet().stream()
					.filter(l -> l != null && l.getLabel() != null)
					.map(Label::getLabel)
					.collect(Collectors.toList())
			);
		} catch (SearchException e) {
			LOG.error("Problem fetching filters for TestPlan:", e);
			// The full stack trace is put into the message list, which is URL-encoded into the
			// redirect's error parameter.
			errorMessages.add(ExceptionUtils.getStackTrace(e));
			String redirectString = "/secure/XrayReport!default.jspa?" + "hasErrors=true" + "&error=" + JiraUrlCodec.encode(errorMessages.toString());
			try {
				resp.sendRedirect(redirectString);
			} catch (IOException ioe) {
				LOG.error("Error occured while getting Test Environments");
			}
			// Returning an empty set lets the caller keep building the header, with only the
			// empty-environment column.
			return Sets.newHashSet();
		}
		return testEnvironments;
	}

	/**
	 * Wraps "project = id" as an unsaved SearchRequest, which StatisticAccessorBean needs as its
	 * filter.
	 */
	private SearchRequest getProjectFilter(Long projectId) {
		final JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newBuilder().where();
		jqlClauseBuilder.project(projectId);
		final Query query = jqlClauseBuilder.buildQuery();
		return new SearchRequest(query);
	}

	/**
	 * Turns request parameters into TestPlanBeans, one per matching Test Plan issue. On a
	 * project-resolution failure or a SearchException it sends a redirect and returns an empty
	 * list, and doGet then continues with no rows.
	 */
	private List<TestPlanBean> getIssueBeans(HttpServletRequest req, final HttpServletResponse resp) {
		final ApplicationUser user = getUserFromParameters(req);
		final Resolution resolution = getResolutionFromParameters(req);
		final String statuses = getStatusesFromParameters(req);
		final String projectIdString = req.getParameter(ARGUMENT_PROJECTID);
		// A missing or non-numeric projectId makes Long.parseLong throw. That exception is not
		// caught in this method and reaches doGet's handler.
		OperationResult operationResult = reportService.resolveProjects(Long.parseLong(projectIdString),
				req.getParameter(ARGUMENT_PROJECTS));
		// On failure the redirect keeps the selected project key so the report page reopens on the
		// same project.
		if (operationResult.failed()) {
			try {
				resp.sendRedirect("/secure/XrayReport!default.jspa?" + "selectedProjectKey=" +
						projectManager.getProjectObj(Long.valueOf(projectIdString)).getKey() + "&hasErrors=true" +
						"&error=" + operationResult.getMessage());
			} catch (IOException e) {
				LOG.error("Error occurred while sending error response for non numerical project ID", e);
			}
			return Lists.newArrayList();
		}
		// Only the project keys are needed, because the search query refers to projects by key.
		final List<String> projects = ((List<Project>) operationResult.get()).stream().map(Project::getKey).collect(Collectors.toList());
		try {
			// Only the Test Plan issue type is searched. previousVersions counts as set only when
			// its value is exactly "true".
			final IdSearchResults issuesData = searchIssuesResults(Lists.newArrayList(issueTypeService.findIssueType(RavenIssueType.TESTPLAN)),
							projects,
							req.getParameter(ARGUMENT_FIXVERSION),
							statuses,
							resolution,
							user,
							req.getParameter(ARGUMENT_CONTAINS),
							req.getParameter(ARGUMENT_SAVEDFILTER),
							req.getParameter(ARGUMENT_PREVIOUSVERSIONS) != null && req.getParameter(ARGUMENT_PREVIOUSVERSIONS).equals("true"),
							jiraAuthenticationContext.getLoggedInUser(),
							LuceneBulkPageSizes.START.getValue(),
							LuceneBulkPageSizes.UNLIMITED.getValue()
					).orElse(IdSearchResults.EMPTY);

			// Iterables.partition keeps search order; only the last batch can be smaller than
			// BATCH_LUCENE_ISSUE_LOAD.
			final List<List<Long>> issuesLuceneBatches = Lists.newArrayList(Iterables.partition(
							issuesData.getResults(), BATCH_LUCENE_ISSUE_LOAD
					));
			// start and pageSize are parsed inside the lambda, once per batch. When the search
			// finds nothing there is no batch, and those parameters are never read. The beans of
			// all batches are concatenated in search order.
			return issuesLuceneBatches.stream().map(ids -> processBatch(ids,
					Integer.parseInt(req.getParameter("start")),
					Integer.parseInt(req.getParameter("pageSize")),
					issuesData.getTotal())).flatMap(List::stream).collect(Collectors.toList());

		} catch (SearchException e) {
			LOG.error("Export execution result completed with internal errors", e);
			try {
				// The error text is localized and URL-encoded before being added to the redirect.
				resp.sendRedirect("/secure/XrayReport!default.jspa?" + "hasErrors=true" + "&error=" + JiraUrlCodec.encode(i18n.getText("testplan-report-export-completewitherrors")));
			} catch (IOException ioe) {
				LOG.error(e.getMessage());
			}
		}
		return Lists.newArrayList();
	}

	/**
	 * Builds one JQL template shared by every plan in the batch, loads the batch's issues in one
	 * call, and turns each issue into a bean.
	 */
	private List<TestPlanBean> processBatch(List<Long> ids, int start, int pageSize, int total) {
		LOG.debug("Processing batch of '{}' testPlans...", ids.size());

		// later we will join this to use in JQL
		final IssueType testExecution = issueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION);
		final Optional<CustomField> testPlanCf = Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_PLAN));
		final Optional<CustomField> testEnvironmentsCf = Optional.ofNullable(CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS));

		final StringBuilder builder = new StringBuilder();
		// The subtask execution type is optional. Ids 11 and 12 give "issuetype in (11,12)", and
		// without the subtask type the result is "issuetype in (12)".
		if(testExecution != null) 
			builder.append(testExecution.getId()).append(STATUS_TOKEN);
		final String commonExecutionId = issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId();

		StringBuilder jqlBuilder = new StringBuilder();
		jqlBuilder.append("issuetype in (").append(builder.toString()).append(commonExecutionId).append(")");
		// The %s placeholder is filled by String.format with each plan's key in
		// createTestPlanBean. When the Test Plan field is missing there is no placeholder, and
		// format ignores the extra key argument.
		if(testPlanCf.isPresent())
			jqlBuilder.append(" and ").append("\"").append(testPlanCf.get().getName()).append("\"").append(" = %s");
		if(testEnvironmentsCf.isPresent())
			jqlBuilder.append(" and ").append("\"").append(testEnvironmentsCf.get().getName()).append("\"").append(" = ");
		String jql = jqlBuilder.toString();
		List<Issue> issuesList = issueManager.getIssueObjects(ids);
		
		return issuesList.stream().map(x -> createTestPlanBean(x, jql, start, pageSize, total)).collect(Collectors.toList());
	}

	private TestPlanBean createTestPlanBean(Issue issue, String jql, int start, int pageSize, int total) {
		Pair<TestPlanDetailsCount, ProgressByStatusCount> dataPair = dataProvider.getDataPair(issue);
		final ProgressByStatusCount countsByStatus = dataPair.getRight();
		final TestPlanDetailsCount counts = dataPair.getLeft();
		// Details counts feed the counts, success rate and defect data, while status counts feed
		// progress and execution rate. A pageSize of -1 is replaced by the total, so an unlimited
		// export records its real size.
		TestPlanBean bean = new TestPlanBean(issue.getKey(),
				issue.getSummary(),
				issue.getFixVersions().stream().map(Version::getName).collect(Collectors.joining(MULTI_VALUE_SEP)),
				counts.getTestsCount(),
				counts.getTestRunsCount(),
				counts.getTestExecCount(),
				counts.getEnvironmentLabels(),
				counts.getClosedDefects(),
				counts.getOpenDefects(),
				Double.valueOf(dataProvider.getProgress(countsByStatus)),
				dataProvider.getSuccessRate(counts),
				countsByStatus,
				counts.getTestByTestTypeCount(),
				getTestPlanStartDate(issue),
				getTestPlanEndDate(issue),
				Double.valueOf(dataProvider.getExecutionRate(countsByStatus)),
				Sets.newHashSet(),
				Sets.newHashSet(),
				String.format(jql, issue.getKey()),
				start,
				(pageSize == -1) ? total : pageSize,
				total);
		// Replaces the defect values with comma-joined issue keys, so keys A-1 and A-2 give
		// "A-1,A-2". These are the values getCsvRow prints in the last two columns.
		bean.setDefectOpenJql(counts.getOpenDefectKeys().stream().collect(Collectors.joining(MULTI_VALUE_SEP)));
		bean.setDefectClosedJql(counts.getClosedDefectKeys().stream().collect(Collectors.joining(MULTI_VALUE_SEP)));
		return bean;
	}	

	private String getTestPlanStartDate(Issue issue) {
		return getTestPlanDates(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE), issue);
	}

	private String getTestPlanEndDate(Issue issue) {
		return getTestPlanDates(CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE), issue);
	}

	/**
	 * Reads the given date field from the plan and formats it with DATE_TIME_PATTERN. The cast
	 * assumes the field holds a java.util.Date.
	 */
	private String getTestPlanDates(CustomField customField, Issue issue) {
		final Object value = issue.getCustomFieldValue(customField);
		return RavenDateFormatter.getInstance().formatWithPattern((Date) value, DATE_TIME_PATTERN);
	}
	
	/**
	 * Returns an empty Optional when no issue type is given or when the built JQL does not parse.
	 * getIssueBeans turns that into IdSearchResults.EMPTY, giving a CSV with a header and no rows
	 * rather than an error.
	 */
	private Optional<IdSearchResults> searchIssuesResults(final List<IssueType> issueTypeList,
			final List<String> projects,
			final String versionName,
			final String statusName,
			final Resolution resolution,
			final ApplicationUser user,
			final String contains,
			final String projectFilter,
			final boolean previousFlag,
			final ApplicationUser authenticatedUser,
			final int start,
			final int pageSize) throws SearchException {

		if(issueTypeList.isEmpty())
			return Optional.empty();

		final String searchRequestQueryString = buildTestPlanIssuesSearchQuery(issueTypeList, projects, versionName, statusName, resolution, user, contains, projectFilter, previousFlag);
		LOG.debug("Search for Requirement Issues JQL: {}",searchRequestQueryString);
		// The query is parsed as the logged-in user, so the search honours that user's
		// permissions.
		SearchService.ParseResult result = searchService.parseQuery(authenticatedUser, searchRequestQueryString);
		if(!result.isValid())
			return Optional.empty();
		// A pageSize of -1 returns every match; any other value requests one page aligned at
		// start.
		final PagerFilter pagerFilter = (pageSize != -1) ? PagerFilter.newPageAlignedFilter(start, pageSize) : PagerFilter.getUnlimitedFilter();
		return Optional.of(issueSearcher.searchIds(result.getQuery(), authenticatedUser, pagerFilter));
	}

	/**
	 * Builds the JQL string for Test Plan issues, always ordered by issue key descending. Each
	 * criterion is appended only when its argument is present.
	 */
	private String buildTestPlanIssuesSearchQuery(final List<IssueType> issueTypeList,
			final List<String> projects,
			final String versionName,
			final String statusName,
			final Resolution resolution,
			final ApplicationUser user,
			final String contains,
			final String projectFilter,
			final boolean previousFlag) {
		if(issueTypeList.isEmpty())
			return "";
		final List<String> issueTypeNames = issueTypeList.stream().map(x -> '"' + x.getName() + '"').collect(Collectors.toList());  
		String query = "issueType in (" + Joiner.on(", ").join(issueTypeNames) + ")";
		// With a saved filter only the filter and possibly one project are applied. Version,
		// status, resolution, assignee and text criteria are ignored on this path.
		if(projectFilter != null) {
			String jqlFilterQuery = query + " and filter = \"" + escapeJqlValue(projectFilter) + '"';
			// Only the first resolved project is added, and only when the report service says
			// projects are not restricted.
			if( CollectionUtils.isNotEmpty(projects) && !reportService.isProjectRestricted() )
				jqlFilterQuery += " and project in (" + projects.get(0) + ")";
			return jqlFilterQuery + " order by issuekey desc";
		}
		if(CollectionUtils.isNotEmpty(projects))
			query += " and project in (" + Joiner.on(", ").join(projects) + ")";
		// previousFlag widens the match to the named version and the versions ordered before it.
		if(versionName != null) {
			if(previousFlag) 
				query += " and fixVersion <= \"" + escapeJqlValue(versionName) + '"';
			else
				query += " and fixVersion = \"" + escapeJqlValue(versionName) + '"';
		}
		if(statusName != null) {
			// String.split drops trailing empty strings, so "Open," yields only Open, while
			// ",Open" yields '' and 'Open'.
			final List<String> statusIn = Lists.newArrayList(statusName.split(STATUS_TOKEN));
			query += " and status in (" + statusIn.stream().map(x -> '\'' + x + '\'').collect(Collectors.joining(MULTI_VALUE_SEP)) + ")"; 
		}
		if(resolution != null)
			query += " and resolution = \"" + resolution.getName() + '"';
		if(user != null)
			query += " and assignee = \"" + user.getName() + '"';
		// A blank contains value adds no clause. Otherwise an issue matches if its key equals the
		// value or its text fields contain it.
		if(contains != null && !contains.trim().isEmpty())
			query += " and (issuekey = \"" + escapeJqlValue(contains) + "\" or text ~ \"" + escapeJqlValue(contains) + "\")";
		// Projects A and B, version 1.0 and statuses Open,Done give: issueType in ("Test Plan")
		// and project in (A, B) and fixVersion = "1.0" and status in ('Open','Done') order by
		// issuekey desc.
		return query + " order by issuekey desc";
	}

	// Escapes backslashes and double quotes so a request value stays inside its quoted JQL literal
	private static String escapeJqlValue(String value) {
		// Backslashes are doubled before quotes are escaped; reversing the order would double the
		// backslash just added for each quote. So a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Without a statusId parameter this returns null, and the query gets no status clause.
	 */
	private String getStatusesFromParameters(HttpServletRequest req) {
		return req.getParameter(ARGUMENT_STATUSID) != null ? getStatusesNameString(req.getParameter(ARGUMENT_STATUSID)) : null;
	}

	/**
	 * Maps each id to its status name, keeping the input order and the comma separator.
	 */
	private String getStatusesNameString(@Nonnull String statusIds) {
		return Stream.of(statusIds.split(STATUS_TOKEN))
				.map(this::getStatus)
				.collect(Collectors.joining(STATUS_TOKEN));
	}

	/**
	 * Each id triggers a scan of every status from the status manager, comparing by id and taking
	 * the first match's name.
	 */
	private String getStatus(final String statusName) {
		// Only ids known to the status manager are kept, mapped to their names. An unknown id maps to "" instead of
		// being dropped, so the count of comma-separated entries never changes.
		return statusManager.getStatuses().stream()
				.filter(x -> x.getId().equals(statusName))
				.map(IssueConstant::getName)
				.findFirst().orElse("");
	}

	/**
	 * Unlike the assignee, an empty resolution parameter still counts as present and is passed to
	 * getResolution.
	 */
	private Resolution getResolutionFromParameters(HttpServletRequest req) {
		// Check Resolution
		return req.getParameter(ARGUMENT_RESOLUTION) != null ? resolutionManager.getResolution(req.getParameter(ARGUMENT_RESOLUTION)) : null;
	}

	/**
	 * An absent or empty assignee gives null, so the query gets no assignee clause.
	 */
	private ApplicationUser getUserFromParameters(HttpServletRequest req) {
		return req.getParameter(ARGUMENT_ASSIGNEE) != null && req.getParameter(ARGUMENT_ASSIGNEE).length() > 0 ? userManager.getUserByName(req.getParameter(ARGUMENT_ASSIGNEE)) : null;
	}

	/**
	 * Copies the in-memory CSV into the response as an attachment. Failures are logged at debug
	 * level and answered with a redirect to the report page.
	 */
	private void streamFileData(HttpServletResponse response, String fileName, ByteArrayOutputStream byteOutputStream, String contentType) throws IOException{
		try (OutputStream os = response.getOutputStream()) {
			try (ByteArrayInputStream bais = new ByteArrayInputStream(byteOutputStream.toByteArray())) {
				// Headers are set before the first byte is copied, because they must go out ahead
				// of the body.
				setResponseHeaders(response, fileName, byteOutputStream.size(), contentType);
				IOUtils.copy(bais, os);
				os.flush();
			} catch (Exception e) {
				// Covers failures while copying the bytes after the output stream was opened.
				LOG.debug("Error serving content to client", e);
				response.sendRedirect("/secure/XrayReport!default.jspa?" + "hasErrors=true" + "&error=" + JiraUrlCodec.encode(i18n.getText("testplan-report-export-servingcontent")));
			}
		} catch (Exception e) {
			// Covers failures in obtaining or closing the response output stream itself.
			LOG.debug("Error serving content to client", e);
			response.sendRedirect("/secure/XrayReport!default.jspa?" + "hasErrors=true" + "&error=" + JiraUrlCodec.encode(i18n.getText("testplan-report-export-servingcontent")));
		}
	}

	/**
	 * The size is narrowed to int for Content-Length. The file name is quoted in
	 * Content-Disposition because it contains spaces.
	 */
	private void setResponseHeaders(HttpServletResponse resp, String fileName, long fileSize, String contentType) {
		resp.setContentType(contentType);
		resp.setContentLength((int) fileSize);
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + '\"');
	}

}
