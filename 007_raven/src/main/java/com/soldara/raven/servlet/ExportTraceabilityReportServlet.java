package com.soldara.raven.servlet;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.reports.traceability.beans.ReportRequirementStatusBean;
import com.soldara.raven.reports.traceability.service.TraceabilityReportDataProvider;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.servlet.export.TraceabilityReportRows;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.reports.ExportReportUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that generates the Traceability report CSV file.
 *
 */
public class ExportTraceabilityReportServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ExportTraceabilityReportServlet.class);

    // request params
    private static final String VERSION_ID = "version";
    private static final String TEST_PLAN_KEY = "testPlan";
    private static final String PROJECT_ID = "projectId";
    private static final String PROJECTS = "projects";
    private static final String EXEC_SCOPE = "execScope";
    private static final String ENVIRONMENT = "environment";
    private static final String FIX_VERSION = "fixVersion";
    private static final String RESOLUTION = "resolution";
    private static final String JQL = "jql";
    private static final String FLATTEN_REQUIREMENTS = "flattenRequirements";
    private static final String STRATEGY_TYPE_TEST_PLAN = "testPlan";
    private static final String CSV_DELIMITER = "delimiter";

    private static final int START = 0;
    private static final int PAGE_SIZE = -1;

    //CSV file constants
    private static final String CSV_FILE_NAME_PREFIX = "Traceability Report ";
    private static final String CSV_FILE_TYPE = ".csv";

    // Response types
    private static final String RESPONSE_TYPE_CSV = "text/csv";
    private static final char DEFAULT_CSV_DELIMITER = ';';

    private final TraceabilityReportDataProvider dataProvider;
    private final ProjectManager projectManager;
    private final I18nHelper i18n;
    private final IssueManager issueManager;
    private final XrayEventPublisherService publisherService;
    private final ReportService reportService;

    public ExportTraceabilityReportServlet(TraceabilityReportDataProvider dataProvider, ProjectManager projectManager,
                                           I18nHelper i18n, IssueManager issueManager, XrayEventPublisherService publisherService,
                                           ReportService reportService) {
        this.dataProvider = dataProvider;
        this.projectManager = projectManager;
        this.i18n = i18n;
        this.issueManager = issueManager;
        this.publisherService = publisherService;
        this.reportService = reportService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        publisherService.publish(AnalyticsEventType.EXPORTED_REPORT_TRACEABILITY);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Report beans are fetched before any bytes are written, so a redirect sent while
            // loading them still goes out with no CSV body committed. An empty bean list still
            // yields a header-only file, and a failed CSV build falls back to an empty body.
            String csvReportFile = getCsvContent(request, getReportBeans(request, response)).orElse("");
            out.write(convertToBytes(csvReportFile));
            // The whole CSV is buffered in memory first so the exact byte count is known for
            // Content-Length before streaming starts.
            streamFileData(response, ExportReportUtils.getCsvFileName(CSV_FILE_NAME_PREFIX, CSV_FILE_TYPE), out);

        } catch (IOException e) {
            LOG.error("An Error occurred while generating the Traceability report CSV file", e);
            // This redirect can only take effect if the response has not been committed yet; once
            // streaming has begun it cannot replace data already sent.
            redirectWithErrors(response, i18n.getText("traceability-report-export.error-generating-report"));
        }
    }

    /**
     * Serializes the CSV String into a UTF-8 encoded byte array.
     *
     * @param text the String content of the CSV file
     * @return the serialized CSV String
     */
    private byte[] convertToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Converts the retrieved Traceability report data into the generated file's content.
     *
     * @param request info regarding the export configurations, such as the csv delimiter
     * @param beans   the Traceability report data
     * @return the CSV file content
     */
    private Optional<String> getCsvContent(HttpServletRequest request, List<ReportRequirementStatusBean> beans) {

        StringBuilder content = new StringBuilder();
        // EXCEL format with minimal quoting: fields are quoted only when they contain the
        // delimiter, a quote or a line break, so a user-chosen delimiter stays safe inside values.
        CSVFormat csvFormat = CSVFormat.EXCEL.withDelimiter(getCSVDelimiter(request)).withQuoteMode(QuoteMode.MINIMAL);

        try (CSVPrinter printer = new CSVPrinter(content, csvFormat)) {

            printHeader(request, printer);
            printBody(request, beans, printer);

            // The content is taken while the printer is still open; the StringBuilder already
            // holds every printed record at this point.
            return Optional.of(content.toString());

        } catch (IOException e) {
            LOG.error("Error while generating report content", e);
        }

        // Reached only when printing threw an IOException; callers treat the empty result as an
        // empty file.
        return Optional.empty();
    }

    /**
     * Prints the file's column title (header).
     *
     * @param request the HTTP request that contains export configurations information
     * @param printer the object that will generate the csv file content delimited by the respective csv delimiter
     * @throws IOException
     */
    private void printHeader(HttpServletRequest request, CSVPrinter printer) throws IOException {
        // The flatten flag must match the one used in processBean so the header columns line up
        // with the body rows.
        printer.printRecord(TraceabilityReportRows.getHeaders(i18n, getBoolean(request, FLATTEN_REQUIREMENTS)));
    }

    /**
     * Prints the file's values (body).
     *
     * @param request the HTTP request that contains export configurations information
     * @param beans   the Traceability report data
     * @param printer the object that will generate the csv file content delimited by the respective csv delimiter
     * @throws IOException
     */
    private void printBody(HttpServletRequest request, List<ReportRequirementStatusBean> beans, CSVPrinter printer) throws IOException {
        for (ReportRequirementStatusBean bean : beans) {
            processBean(request, printer, bean);
        }
    }

    /**
     * Processes a Traceability report data bean and prints the respective values in the file content.
     *
     * @param request HTTP request that contains export configurations information
     * @param printer the object that will generate the csv file content delimited by the respective csv delimiter
     * @param bean    the Traceability report data
     * @throws IOException
     */
    private void processBean(HttpServletRequest request, CSVPrinter printer, ReportRequirementStatusBean bean) throws IOException {
        // Flattened mode writes each requirement's rows in one pass. Otherwise the requirement is
        // written first and its sub-requirements follow, nested under it.
        if (getBoolean(request, FLATTEN_REQUIREMENTS)) {
            printRequirementRow(printer, TraceabilityReportRows.getFlatRows(issueManager, bean));
        } else {
            printRequirementRow(printer, TraceabilityReportRows.getRows(issueManager, bean, null, null));
            // Depth starts at 1 for the direct children of a top-level requirement.
            printSubRequirementRow(printer, bean, 1);
        }
    }

    /**
     * Prints a Requirement row in the file content.
     *
     * @param printer the object that will generate the csv file content delimited by the respective csv delimiter
     * @param rows    the list of rows containing the Traceability report data that will be printed
     * @throws IOException
     */
    private void printRequirementRow(CSVPrinter printer, List<List<String>> rows) throws IOException {
        for (List<String> row : rows) {
            printer.printRecord(row);
        }
    }

    /**
     * Prints a Sub-Requirement row in the file content.
     *
     * @param printer the object that will generate the csv file content delimited by the respective csv delimiter
     * @param bean {@link ReportRequirementStatusBean} containing the Traceability report data
     * @param depth current depth of sub-requirements
     * @throws IOException
     */
    private void printSubRequirementRow(CSVPrinter printer, ReportRequirementStatusBean bean, int depth) throws IOException {
        // sub-requirements are only printed down to a limited depth
        if (depth >= 5) {
            return;
        }

        for (ReportRequirementStatusBean subRequirement : bean.getSubRequirementsStatusBean()) {
            // Each sub-requirement row is given its parent's key and summary, which top-level rows
            // pass as null.
            printRequirementRow(printer, TraceabilityReportRows.getRows(issueManager, subRequirement, bean.getIssueKey(), bean.getIssueSummary()));
            printSubRequirementRow(printer, subRequirement, depth + 1);
        }
    }

    /**
     * Gets the Traceability Report Beans from the data provided
     *
     * @param request  {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @return the {@link List} of {@link ReportRequirementStatusBean}
     */
    private List<ReportRequirementStatusBean> getReportBeans(HttpServletRequest request, HttpServletResponse response) {

        Optional<ApplicationUser> loggedInUserOpt = UserUtil.getLoggedInUserOpt();

        // check if there is a logged in user
        if (!loggedInUserOpt.isPresent()) {

            String textMsg = i18n.getText("common.error.user-not-found");
            LOG.error("Logged in user not present.");

            redirectWithErrors(response, textMsg);

            return Collections.emptyList();

        }

        // Failures found during validation only set this flag, so every check still runs. The
        // early return below happens only after all of them, and more than one check may call
        // sendRedirect on the same response.
        final MutableBoolean hasFailed = new MutableBoolean(false);

        // A missing projectId makes the Long constructor throw NumberFormatException, which is not
        // caught here or in doGet.
        final Long projectId = new Long(getString(request, PROJECT_ID));

        OperationResult<List<Project>> operationResult = reportService.getProjects(request, projectId);

        if (operationResult.failed()) {
            redirectWithErrors(response, operationResult.getMessage(), hasFailed);
        }

        final boolean isVersionScope = isVersionScope(request, response, hasFailed);

        // A Test Plan issue is required only when the scope is not version. Otherwise a missing or
        // unknown key just leaves testPlan null.
        final Issue testPlan = getTestPlanIssue(request, response, !isVersionScope, hasFailed);

        // An absent or non-numeric version yields null rather than an error.
        final Long versionId = getVersionId(request);

        final String testEnvironment = getString(request, ENVIRONMENT);

        final String jql = getString(request, JQL);

        final boolean flattenRequirements = getBoolean(request, FLATTEN_REQUIREMENTS);

        // Every requirement status is included; the export applies no status filter.
        Set<RequirementStatus> requirementStatuses = Stream.of(RequirementStatus.values()).collect(Collectors.toSet());

        if (hasFailed.isTrue()) {
            return Collections.emptyList();
        }

        // "-1" is the sentinel for no environment selected; any other value, including null, goes
        // to TestEnvironment.of.
        TestEnvironment environment = "-1".equals(testEnvironment) ? TestEnvironment.empty() : TestEnvironment.of(testEnvironment);

        // An unknown or missing activeTab falls back to the BASIC tab.
        FilterTab activeTab = FilterTab.getByName(request.getParameter("activeTab")).orElse(FilterTab.BASIC);

        try {
            // START 0 with PAGE_SIZE -1 requests all requirements in one call rather than a single
            // page.
            return dataProvider.getTraceabilityReportData(loggedInUserOpt.get(), versionId, testPlan, operationResult.get(),
                    isVersionScope, environment, flattenRequirements, requirementStatuses, jql,
                    START, PAGE_SIZE, false, activeTab).getRequirements();

        } catch (SearchException e) {
            LOG.error("An error occurred while getting the data for the Traceability report exported CSV file", e);
            redirectWithErrors(response, i18n.getText("traceability-report-export.error-fetching-data"));
        }

        return Collections.emptyList();
    }

    /**
     * Streams the export file (containing the traceability report data) to the client.
     *
     * @param response the HTTP response
     * @param fileName the name that the exported file will have
     * @param out      The output stream containing the data to be added to the generated file
     */
    private void streamFileData(HttpServletResponse response, String fileName, ByteArrayOutputStream out) {
        try (final OutputStream servletOutputStream = response.getOutputStream();
             ByteArrayInputStream inputStream = new ByteArrayInputStream(out.toByteArray())) {

            // Headers are set before the first byte is copied, because headers cannot be changed
            // once the response is committed.
            setResponseHeaders(response, fileName, out.size());

            IOUtils.copy(inputStream, servletOutputStream);
            servletOutputStream.flush();
        } catch (IOException e) {
            LOG.error("Error serving content to client", e);
            redirectWithErrors(response, i18n.getText("traceability-report-export.error-serving-content"));
        }
    }

    /**
     * Sets the HTTP response headers.
     *
     * @param resp     the HTTP response
     * @param fileName the name of the csv file that will be exported
     * @param size     the size of the csv file
     */
    private void setResponseHeaders(HttpServletResponse resp, String fileName, long size) {
        resp.setContentType(RESPONSE_TYPE_CSV);
        // The int cast truncates for content larger than Integer.MAX_VALUE bytes.
        resp.setContentLength((int) size);
        resp.setHeader("Content-Disposition", "attachment; filename=" + "\"" + fileName + "\"");
    }

    /**
     * Redirects with errors, performing a redirect to the report page with the hasErrors query parameter value as 'true'.
     *
     * @param response HTTP response to be redirected
     * @param error    info regarding the error, to be displayed in UI
     */
    private void redirectWithErrors(HttpServletResponse response, String error) {
        try {
            response.sendRedirect("/secure/XrayReport!default.jspa?hasErrors=true" + "&error="
                    + URLEncoder.encode(String.valueOf(error), StandardCharsets.UTF_8.name()));
        } catch (IOException e) {
            LOG.error("An error occurred while sending error response.", e);
        }
    }

    /**
     * Redirects with errors, performing a redirect to the report page with the hasErrors query parameter value as 'true'.
     *
     * @param response   HTTP response to be redirected
     * @param error      info regarding the error, to be displayed in UI
     * @param hasFailure boolean representing a failure
     */
    private void redirectWithErrors(HttpServletResponse response, String error, MutableBoolean hasFailure) {
        this.redirectWithErrors(response, error);
        // The flag is set after the redirect is attempted, even if sending the redirect itself
        // failed.
        hasFailure.setTrue();
    }

    /**
     * Checks whether the report's execution scope is not a Test Plan. When it is a Test Plan, the Test Plan key is validated.
     *
     * @param request    HTTP request that contains the export configuration
     * @param response   HTTP response to send the redirect in case an exception occurs
     * @param hasFailure a flag that holds if the operation failed
     * @return true if the execution scope is not a Test Plan
     */
    private boolean isVersionScope(HttpServletRequest request, HttpServletResponse response, MutableBoolean hasFailure) {
        // Any execScope other than exactly "testPlan", including an absent one, counts as version
        // scope.
        if (isVersionScope(getString(request, EXEC_SCOPE))) {
            return true;
        } else {
            // if a test plan is selected, it must have a valid key
            validateTestPlan(request, response, hasFailure);
            return false;
        }
    }

    /**
     * Validates that a Test Plan key was specified.
     *
     * @param request    HTTP request that contains the export configuration
     * @param response   HTTP response that performs the redirect in case an exception occurs
     * @param hasFailure a flag that stores that the operation failed
     */
    private void validateTestPlan(HttpServletRequest request, HttpServletResponse response, MutableBoolean hasFailure) {
        // Only emptiness is checked here; whether the key exists is checked in getTestPlanIssue.
        if (StringUtils.isEmpty(getString(request, TEST_PLAN_KEY))) {
            LOG.error("Test Plan key is required.");
            redirectWithErrors(response, i18n.getText("requirement-chart-data.errors.test-plan-required"), hasFailure);
        }
    }

    /**
     * Gets the {@link Issue} from a given key.
     *
     * @param request    the HTTP request that contains the Issue's key
     * @param response   the HTTP response to send a redirect just in case the Issue does not exist
     * @param isRequired a flag that informs if it's required to return an Issue
     * @param hasFailure a flag that stores that the operation failed
     * @return the Issue
     */
    private Issue getTestPlanIssue(HttpServletRequest request, HttpServletResponse response, boolean isRequired, MutableBoolean hasFailure) {
        final String testPlanKey = getString(request, TEST_PLAN_KEY);

        final MutableIssue testPlan = issueManager.getIssueObject(testPlanKey);

        if (isRequired && testPlan == null) {
            redirectWithErrors(response, i18n.getText("requirement-chart-data.errors.test-plan-notfound", testPlanKey), hasFailure);
        }

        return testPlan;
    }

    /**
     * Gets the Version id.
     *
     * @param request the HTTP request that contains the information about the Version ID
     * @return the version ID
     */
    private Long getVersionId(HttpServletRequest request) {
        String version = getString(request, VERSION_ID);

        try {
            return Long.parseLong(version);
        } catch (NumberFormatException e) {
            LOG.debug("Invalid Version id {}", version, e);
        }

        return null;
    }

    /**
     * Gets the character specified as csv delimiter.
     *
     * @param request HTTP request that contains the export configuration, such as the chosen delimiter
     * @return the csv delimiter char or the default csv delimiter character
     */
    private char getCSVDelimiter(HttpServletRequest request) {
        String delimiter = getString(request, CSV_DELIMITER);

        if (StringUtils.isBlank(delimiter)) {
            LOG.debug("Invalid CSV delimiter. File will be generated with default delimiter.");
            return DEFAULT_CSV_DELIMITER;
        }

        // Only the first character of the parameter is used; "|x" gives '|'.
        return delimiter.charAt(0);
    }

    /**
     * Gets the Fix Version id from the HTTP request.
     *
     * @param request the HTTP request that contains the values used to build the report
     * @return the Fix Version ID
     */
    private Long getFixVersionId(HttpServletRequest request) {
        String fixVersion = getString(request, FIX_VERSION);

        try {
            return Long.parseLong(fixVersion);
        } catch (NumberFormatException e) {
            LOG.debug("Invalid Fix Version id {}", fixVersion, e);
        }

        return null;
    }

    /**
     * Gets the resolution from the HTTP request.
     *
     * @param request the request with the values used to build the report
     * @return the resolution ID
     */
    private Long getResolution(HttpServletRequest request, HttpServletResponse response, MutableBoolean hasFailure) {
        // A blank resolution means no filter (null), while a non-numeric value counts as a failure
        // and triggers a redirect.
        String resolution = getString(request, RESOLUTION);

        if (StringUtils.isBlank(resolution)) {
            return null;
        }

        try {
            return Long.parseLong(resolution);
        } catch (NumberFormatException e) {
            LOG.debug("Invalid Resolution id {}", resolution, e);
            redirectWithErrors(response, i18n.getText("traceability-report-export.error-resolution-id"), hasFailure);
        }

        return null;
    }

    private String getString(HttpServletRequest request, String param) {
        return request.getParameter(param);
    }

    private boolean getBoolean(HttpServletRequest request, String param) {
        return Boolean.parseBoolean(getString(request, param));
    }

    private boolean isVersionScope(String execScope) {
        return !StringUtils.equals(execScope, STRATEGY_TYPE_TEST_PLAN);
    }

}
