/*
 * Serves a GET request that exports test execution report data as a semicolon-delimited CSV
 * download. doGet asks getTestExecutions to turn the request parameters into report beans, either
 * by passing the plain filter fields to the report data provider or by turning a saved filter into
 * a JQL search. getCsvString then renders a header and one row per bean, and streamFileData sends
 * the bytes with attachment headers. When a lookup or search fails, the helper that hit the
 * failure sends a redirect to the report page and returns null, and doGet stops without writing
 * CSV. The header and the rows share one ordered list of test run statuses, so the per-status
 * columns line up.
 */
package com.soldara.raven.servlet;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.reports.testexecution.beans.TestExecutionReportBean;
import com.soldara.raven.reports.testexecution.beans.TestStatusesBean;
import com.soldara.raven.reports.testexecution.service.TestExecutionReportDataProvider;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.rest.internal.report.testplan.TestByTestTypeCount;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IdSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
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

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance handles every request, so the only shared object used by request code is
 * decimalFormat; the other fields are services fixed in the constructor.
 */
public class ExportTestExecutionReportServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ExportTestExecutionReportServlet.class);

    private static final String RESPONSE_TYPE_CSV = "text/csv";
    /**
     * The semicolon separates cells, while CSV_MULTIFIELD_SEP joins several values inside one
     * cell, such as the test environments, so those commas stay within their column.
     */
    private static final char CSV_SEP = ';';
    private static final String CSV_MULTIFIELD_SEP = ",";

    private static final String FILTER = "filter";
    private static final String SAVED_FILTER = "saved_filter";
    /**
     * This is the saved-filter id sent when no saved filter is chosen; with it, the saved_filter
     * scope falls back to the plain filter fields.
     */
    private static final String EMPTY_SAVED_FILTER = "-1";

    // request parameters
    private static final String ARGUMENT_PROJECTID = "projectId";
    private static final String ARGUMENT_PROJECTS = "projects";
    private static final String ARGUMENT_FILTERSCOPE = "filterscope";
    private static final String ARGUMENT_VERSION = "version";
    private static final String ARGUMENT_TESTPLAN = "testplan";
    private static final String ARGUMENT_ENVIRONMENT = "environment";
    private static final String ARGUMENT_SAVEDFILTER = "savedfilter";
    private static final String ARGUMENT_ASSIGNEE = "assignee";
    private static final String ARGUMENT_STATUSID = "statusId";
    private static final String ARGUMENT_RESOLUTION = "resolution";
    private static final String ARGUMENT_CONTAINS = "contains";

    /**
     * Splits the incoming statusId list and also joins the resolved status names that are passed
     * on to the search.
     */
    private static final String STATUS_TOKEN = ",";

    private static final String PERCENT_CHAR = "%";
    /**
     * The beans hold this placeholder for an absent date or elapsed time; getCsvRow replaces it
     * with FIELD_EMPTYCELL so the spreadsheet cell is blank.
     */
    private static final String FIELD_NOVALUE = "-";
    private static final String FIELD_EMPTYCELL = "";

    /**
     * DecimalFormat is not thread safe, and this instance is shared by all requests the servlet
     * handles concurrently, so processPercent uses it under its lock.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    private final ProjectManager projectManager;
    private final I18nHelper i18n;
    private final StatusManager statusManager;
    private final IssueManager issueManager;
    private final RavenIssueTypeService ravenIssueTypeService;
    private final TestExecutionReportDataProvider reportDataProvider;
    private final IssueSearcher issueSearcher;
    private final TestStatusManager testStatusManager;
    private final XrayEventPublisherService publisherService;
    private final ReportService reportService;

    /**
     * All collaborators arrive through the constructor and are kept in final fields, so the
     * servlet keeps no per-request state of its own.
     */
    public ExportTestExecutionReportServlet(ProjectManager projectManager,
                                            I18nHelper i18n,
                                            StatusManager statusManager,
                                            IssueManager issueManager,
                                            TestExecutionReportDataProvider reportDataProvider,
                                            RavenIssueTypeService ravenIssueTypeService,
                                            IssueSearcher issueSearcher,
                                            TestStatusManager testStatusManager,
                                            XrayEventPublisherService publisherService,
                                            ReportService reportService) {
        this.projectManager = projectManager;
        this.i18n = i18n;
        this.statusManager = statusManager;
        this.issueManager = issueManager;
        this.ravenIssueTypeService = ravenIssueTypeService;
        this.reportDataProvider = reportDataProvider;
        this.issueSearcher = issueSearcher;
        this.testStatusManager = testStatusManager;
        this.publisherService = publisherService;
        this.reportService = reportService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The analytics event is published before any work, so exports that later fail or redirect
        // are counted as well.
        publisherService.publish(AnalyticsEventType.EXPORTED_REPORT_TEST_EXECUTION);
        // The whole CSV is buffered in memory first, so its byte size is known for the
        // Content-Length header before anything is sent.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            final List<TestExecutionReportBean> testExecutions = getTestExecutions(request, response);
            if (testExecutions == null) {
                // the user was already redirected to the report page with an error message
                return;
            }
            // If CSV generation fails, getCsvString gives an empty Optional and the user receives
            // an empty file rather than a redirect; the text is encoded as UTF-8.
            stream.write(getCsvString(testExecutions).orElse("").getBytes("UTF-8"));
            streamFileData(response, generateCsvFileName(), stream, RESPONSE_TYPE_CSV);
        } catch (Exception e) {
            // Any failure reaches this point, including the NumberFormatException raised by a
            // missing or non-numeric projectId, and ends with a generic error redirect to the
            // report page.
            LOG.error("An Error occured while generating the Test Execution report CSV file", e);
            response.sendRedirect("/secure/XrayReport!default.jspa?hasErrors=true&error=" + i18n.getText("testexecution-report-export-error-generatingcsv"));
        }
    }

    /**
     * The name is the localized prefix, then the current time as formatted by RavenDateFormatter,
     * then ".csv"; CSV_FILE_EXTENSION is declared lower down, but being static it is set before
     * any call.
     */
    private String generateCsvFileName() {
        return new StringBuilder()
                .append(i18n.getText("testexecution-report-export-header-file-nameprefix"))
                .append(RavenDateFormatter.getInstance().format(new Date()))
                .append(CSV_FILE_EXTENSION)
                .toString();
    }

    private Optional<String> getCsvString(List<TestExecutionReportBean> testExecutions) {
        // This status list fixes the order of the per-status columns; header and rows both iterate
        // this same list, so cell positions match.
        final List<TestStatusesBean> allStatuses = testStatusManager.getAllStatuses()
                .stream()
                .sequential()
                .map((TestRunStatus status) -> new TestStatusesBean(status.getName(), status.getColor()))
                .collect(Collectors.toList());
        StringBuilder builder = new StringBuilder();
        // Uses the EXCEL format with its delimiter swapped to ';'; each printRecord call writes
        // one collection as one line, in iteration order.
        try (CSVPrinter csvPrinter = new CSVPrinter(builder, CSVFormat.EXCEL.withDelimiter(CSV_SEP))) {
            csvPrinter.printRecord(getCsvHeader(allStatuses));
            for (final TestExecutionReportBean bean : testExecutions) {
                csvPrinter.printRecord(getCsvRow(bean, allStatuses));
            }
            return Optional.of(builder.toString());
        } catch (IOException e) {
            LOG.error("Error while generating report csv content", e);
            // An IOException here discards the partial text, and the caller substitutes an empty
            // string.
            return Optional.empty();
        }
    }

    /**
     * The header is 7 fixed columns, then one per status, then 9 fixed columns; with 3 statuses
     * that makes 19 cells, and getCsvRow must add values in exactly this order and count.
     */
    private Collection<String> getCsvHeader(List<TestStatusesBean> allStatuses) {
        final ArrayList<String> defaultHeader = Lists.newArrayList(
                i18n.getText("testexecution-report-export-header-key"),
                i18n.getText("testexecution-report-export-header-summary"),
                i18n.getText("testexecution-report-export-header-version"),
                i18n.getText("testexecution-report-export-header-testenvironments"),
                i18n.getText("testexecution-report-export-header-plannedstartdate"),
                i18n.getText("testexecution-report-export-header-plannedendate"),
                i18n.getText("testexecution-report-export-header-totaltests"));
        final List<String> defaultFooter = Lists.newArrayList(
                i18n.getText("testexecution-report-export-header-manualtests"),
                i18n.getText("testexecution-report-export-header-cucumbertests"),
                i18n.getText("testexecution-report-export-header-generictests"),
                i18n.getText("testexecution-report-export-header-othertests"),
                i18n.getText("testexecution-report-export-header-progress"),
                i18n.getText("testexecution-report-export-header-successrate"),
                i18n.getText("testexecution-report-export-header-elapsedtime"),
                i18n.getText("testexecution-report-export-header-opendefects"),
                i18n.getText("testexecution-report-export-header-closeddefects"));
        // generate status headers
        Iterators.addAll(defaultHeader, getCsvHeaderSatuses(allStatuses).iterator());
        // The footer columns go after the status columns, matching the order of the type counts,
        // percentages, elapsed time and defects in each row.
        Iterators.addAll(defaultHeader, defaultFooter.iterator());
        return defaultHeader;
    }

    /**
     * Each status column title is the localized prefix followed by the status name, in allStatuses
     * order.
     */
    private Collection<String> getCsvHeaderSatuses(List<TestStatusesBean> allStatuses) {
        return allStatuses.stream()
                .map(s -> i18n.getText("testexecution-report-export-header-statusprefix") + s.getName())
                .collect(Collectors.toList());
    }

    /**
     * The row is built cell by cell in header order, so adding or moving a column here needs the
     * same change in getCsvHeader.
     */
    private Collection<String> getCsvRow(TestExecutionReportBean bean, List<TestStatusesBean> allStatuses) {
        List<String> row = Lists.newArrayList();
        row.add(bean.getKey());
        row.add(bean.getSummary());
        row.add(bean.getFixVersions());

        final StringBuilder sb = new StringBuilder();
        // isFirst is a one-element array because a lambda cannot reassign a captured local; the
        // separator goes only between values, so environments A and B give "A,B" and no
        // environments give an empty cell.
        final boolean[] isFirst = {true};
        bean.getTestEnvironements().forEach((env) -> {
            if (!isFirst[0])
                sb.append(CSV_MULTIFIELD_SEP);
            isFirst[0] = false;
            sb.append(env);
        });
        row.add(sb.toString());

        // start date
        row.add(FIELD_NOVALUE.equals(bean.getStartDate()) ? FIELD_EMPTYCELL : bean.getStartDate());
        // end date
        row.add(FIELD_NOVALUE.equals(bean.getEndDate()) ? FIELD_EMPTYCELL : bean.getEndDate());
        row.add(bean.getTotalTests().toString());
        // status for all tests
        allStatuses.forEach(status -> {
                // Counts are looked up by status name; a status absent from the map gives null,
                // which getIntValue turns into 0, and a count of 3.0 is written as "3".
                row.add(Integer.toString(getIntValue(bean.getTestCountByStatus().getCountByStatus().get(status.getName()))));
        });
        // These four counts fill the manual, cucumber, generic and other columns, each as a whole
        // number.
        final TestByTestTypeCount testByTestTypeCount = bean.getTestByTestTypeCount();
        row.add(Long.toString(testByTestTypeCount.getManualType().getCount()));
        row.add(Long.toString(testByTestTypeCount.getCucumberType().getCount()));
        row.add(Long.toString(testByTestTypeCount.getGenericType().getCount()));
        row.add(Long.toString(testByTestTypeCount.getOtherType().getCount()));
        // Both percentages use the same total: with total 8, final 6 and success 5, progress is
        // 75, written "75%", and the success rate is 62.5, written "62.5%"; a total of 0 gives
        // "0%" instead of dividing by zero.
        double total = bean.getTestCountByStatus().getTotalCount();
        double success = bean.getTestCountByStatus().getSuccessCount();
        double tested = bean.getTestCountByStatus().getFinalCount();
        // progress
        row.add(processPercent(isZero(total) ? 0D :
                (tested * 100D) / total));
        // success rate
        row.add(processPercent(isZero(total) ? 0D :
                (success * 100D) / total));
        //elapsed time
        row.add(FIELD_NOVALUE.equals(bean.getElapsedTime()) ? FIELD_EMPTYCELL : bean.getElapsedTime());
        // open defects
        row.add(bean.getOpenDefectsLink());
        // closed defects
        row.add(bean.getClosedDefectsLinks());
        return row;
    }

    /**
     * A null count becomes 0, and other values are truncated toward zero, so 2.9 becomes 2.
     */
    private int getIntValue(Double d) {
        return d == null ? 0 : d.intValue();
    }

    private boolean isZero(double d) {
        // Double.MIN_VALUE is the smallest positive double, so only 0.0 and -0.0 count as zero;
        // even 1e-300 is treated as a real total.
        return Math.abs(d) < Double.MIN_VALUE;
    }

    private String processPercent(double percent) {
        // "#.#" keeps at most one decimal and drops a trailing zero, with DecimalFormat's default
        // half-even rounding: 66.666 gives "66.7%", 50.0 gives "50%" and 0 gives "0%".
        synchronized (decimalFormat) {
            return decimalFormat.format(percent) + PERCENT_CHAR;
        }
    }

    /**
     * Returns the beans for the CSV, or null once a redirect has already been sent; the caller
     * must then write nothing more to the response.
     */
    private List<TestExecutionReportBean> getTestExecutions(HttpServletRequest request,
                                                            HttpServletResponse response) {
        String filterscope = request.getParameter(ARGUMENT_FILTERSCOPE);
        // A missing filterscope defaults to the plain filter; any other value than "filter" or
        // "saved_filter" is rejected below with a redirect and no result.
        if (request.getParameter(ARGUMENT_FILTERSCOPE) == null) {
            filterscope = FILTER;
        }

        // projectId is parsed with Long.valueOf for both lookups, so a missing or non-numeric
        // value throws NumberFormatException, which propagates to doGet's catch.
        final String projectId = request.getParameter(ARGUMENT_PROJECTID);
        final Project pidInfo = projectManager.getProjectObj(Long.valueOf(projectId));
        // The report service turns the base project id and the projects parameter into Project
        // objects, or a failed result carrying the error message used below.
        final OperationResult<List<Project>> projectsInfo = reportService.getReportProjects(Long.valueOf(projectId),
                request.getParameter(ARGUMENT_PROJECTS));
        // A failed project lookup sends a redirect and returns no result, so no CSV is written to
        // the redirected response.
        if (projectsInfo.failed()) {
            try {
                response.sendRedirect("/secure/XrayReport!default.jspa" +
                        "?selectedProjectKey=" + pidInfo.getKey() +
                        "&hasErrors=true" +
                        "&error=" + projectsInfo.getMessage());
            } catch (IOException e) {
                LOG.error("Error occurred while sending error response for non numerical project ID", e);
            }
            return null;
        }
        // extract keys
        final List<String> projectKeys = projectsInfo.get().stream().map(Project::getKey).collect(Collectors.toList());

        // The scope is checked only after the project lookup, so a project error is reported
        // before a wrong scope.
        if (filterscope.equals(FILTER) || filterscope.equals(SAVED_FILTER)) {
            // OK
        } else {
            // invalid filter type
            LOG.error(i18n.getText("testexecution-report-error-wrongfilterscope",
                    filterscope));
            try {
                redirectToURL(response, "/secure/XrayReport!default.jspa?selectedProjectKey=" + pidInfo.getKey() + "&hasErrors=true&error=" +
                        i18n.getText("testexecution-report-error-wrongfilterscope",
                                filterscope));
            } catch (IOException e) {
                LOG.error("Error occured while sending error response for wrong filter scope", e);
            }
            return null;
        }
        // Without statusId, status stays null and no status value is sent; otherwise ids such as
        // "1,3" become the names of those two statuses joined by a comma.
        String status = null;
        if (request.getParameter(ARGUMENT_STATUSID) != null) {
            status = getStatusesNameString(request.getParameter(ARGUMENT_STATUSID));
        }
        List<TestExecutionReportBean> reportBeans;
        // plain filter, or saved filter scope without a saved filter selected: get from filter
        if (filterscope.equals(FILTER) || ((filterscope.equals(SAVED_FILTER) && (request.getParameter(ARGUMENT_SAVEDFILTER) != null && !request.getParameter(ARGUMENT_SAVEDFILTER).equals(EMPTY_SAVED_FILTER)) == false))) {
            // Worked cases: scope "filter" takes this branch; "saved_filter" with savedfilter
            // absent or "-1" takes it too; "saved_filter" with any other savedfilter value uses
            // the saved filter. Start 0 with page size -1 asks for every result in one go.
            reportBeans = getFromFilter(response, projectId, projectKeys,
                                                    request.getParameter(ARGUMENT_VERSION),
                                                    request.getParameter(ARGUMENT_TESTPLAN),
                                                    request.getParameter(ARGUMENT_ENVIRONMENT),
                                                    request.getParameter(ARGUMENT_ASSIGNEE),
                                                    status,
                                                    request.getParameter(ARGUMENT_RESOLUTION),
                                                    request.getParameter(ARGUMENT_CONTAINS),
                                                    0,
                                                    -1);
        } else {
            // Saved filter, get from saved filter
            reportBeans = getFromSavedFilter(response, projectId, request.getParameter(ARGUMENT_SAVEDFILTER), 0, -1);
        }
        return reportBeans;
    }

    /**
     * A thin wrapper around sendRedirect that every error path uses to return to the report page.
     */
    private void redirectToURL(HttpServletResponse response, String URL) throws IOException {
        response.sendRedirect(URL);
    }

    private List<TestExecutionReportBean> getFromFilter(HttpServletResponse response,
                                                        String projectId,
                                                        List<String> projectKeys,
                                                        String version,
                                                        String testPlan,
                                                        String environment,
                                                        String assignee,
                                                        String status,
                                                        String resolution,
                                                        String contains,
                                                        int start,
                                                        int pageSize) {
        // The project is looked up again here only to put its key into the error redirect URLs.
        Project pidInfo = projectManager.getProjectObj(Long.valueOf(projectId));
        // A null testplan parameter skips the check below and searches without a test plan; a
        // non-null key must name an existing test plan issue.
        final MutableIssue testPlanIssue = issueManager.getIssueObject(testPlan);
        // An invalid test plan key triggers a redirect and no search is run.
        if (testPlan != null && (testPlanIssue == null ||
                !ravenIssueTypeService.isIssueOfType(testPlanIssue, RavenIssueType.TESTPLAN))) {
            try {
                // error, test plan key does not exist or is not of type test plan
                redirectToURL(response, "/secure/XrayReport!default.jspa?selectedProjectKey=" + pidInfo.getKey() + "&hasErrors=true&error=" +
                                i18n.getText("testexecution-report-error-testplankey",
                                        testPlan));
            } catch (IOException e) {
                // Only the exception message is logged here, not its stack trace.
                LOG.error("Test Plan with key {} does not exist or is not of type Test Plan {}", testPlan, e.getMessage());
            }
            return null;
        }
        // Every filter value, null included, is passed through unchanged, together with the start
        // and page size chosen by getTestExecutions.
        try {
            // execute the search
            return reportDataProvider.getReportBeans(projectKeys,
                                                                        version,
                                                                        testPlan,
                                                                        environment,
                                                                        assignee,
                                                                        status,
                                                                        resolution,
                                                                        contains,
                                                                        start,
                                                                        pageSize);
        } catch (SearchException e) {
            // an internal error happened, redirect user to initial page.
            LOG.error(i18n.getText("testexecution-report-error-exception"), e);
            try {
                redirectToURL(response, "/secure/XrayReport!default.jspa?selectedProjectKey=" + pidInfo.getKey() + "&hasErrors=true&error=" +
                        i18n.getText("testexecution-report-error-exception"));
            } catch (IOException ex) {
                LOG.error(i18n.getText("testexecution-report-error-exception"), ex);
            }
            return null;
        }
    }

    private List<TestExecutionReportBean> getFromSavedFilter(HttpServletResponse response,
                                                             String projectId,
                                                             String savedFilterId,
                                                             int start,
                                                             int pageSize) {
        // The query reads as the saved filter AND (test execution type OR sub-task test execution
        // type), which narrows the filter's hits to execution issues.
        JqlQueryBuilder jqlBuilder = JqlQueryBuilder.newBuilder();
        jqlBuilder.where().savedFilter(savedFilterId)
                .and().sub()
                .issueType(ravenIssueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId())
                .or().issueType(ravenIssueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION).getId())
                .endsub();

        // Without global access, one more AND term limits the hits to the base project; where()
        // returns the same clause builder, so the term joins the query built above.
        if (!reportService.isGlobalAccess()) {
            jqlBuilder.where().and().project(projectId);
        }

        // Results are sorted by issue key in descending order.
        jqlBuilder.orderBy()
                .issueKey(SortOrder.DESC);
        try {
            // fetch from filter
            final PagerFilter pagerFilter = pageSize == -1 ?
                    PagerFilter.getUnlimitedFilter() :
                    PagerFilter.newPageAlignedFilter(start, pageSize);
            // The search runs with the logged-in user as searcher and returns only issue ids plus
            // the total hit count.
            final IdSearchResults<Long> issue = issueSearcher.searchIds(
                    jqlBuilder.where().buildQuery(),
                    UserUtil.getLoggedInUser(),
                    pagerFilter);
            // The set drops duplicate ids and any ordering; the search's total is passed
            // separately, so bean paging uses the full hit count rather than the set size.
            final Set<Long> issueIds = new HashSet<>(issue.getResults());
            Map tests = reportDataProvider.getTestsByIssueIds(issueIds);
            return reportDataProvider.getReportBeansFromTests(tests, start, pageSize, issue.getTotal());
        } catch (Exception e) {
            // an internal error happened, redirect user to initial page.
            LOG.error(i18n.getText("testexecution-report-error-savedfilter", savedFilterId), e);
            try {
                redirectToURL(response, "/secure/XrayReport!default.jspa?selectedProjectKey=" +
                        projectManager.getProjectObj(Long.valueOf(projectId)).getKey() + "&hasErrors=true&error=" +
                        i18n.getText("testexecution-report-error-savedfilter", savedFilterId));
            } catch (IOException ex) {
                LOG.error(i18n.getText("testexecution-report-error-savedfilter", savedFilterId), ex);
            }
            return null;
        }
    }

    /**
     * Splits the id list, maps each id to a status name, and joins the names again with commas;
     * "1,99" with no status 99 gives the first name followed by a comma and an empty entry.
     */
    private String getStatusesNameString(@Nonnull String statusesids) {
        return Stream.of(statusesids.split(STATUS_TOKEN)).map(this::getStatus).collect(Collectors.joining(STATUS_TOKEN));
    }

    /**
     * Scans the full status list for each id, comparing ids as exact strings.
     */
    private String getStatus(String s) {
        // Each id in the list is matched against the status ids and replaced by that status name;
        // an entry that matches no id becomes an empty string.
        return statusManager.getStatuses()
                .stream()
                .filter(status -> status.getId().equals(s))
                .map(IssueConstant::getName)
                .findFirst()
                .orElse("");
    }

    private static final String CSV_FILE_EXTENSION = ".csv";
    private void streamFileData(final HttpServletResponse response,
                                final String fileName,
                                final ByteArrayOutputStream outputStream,
                                final String contentType) throws IOException {
        try (OutputStream ouputstream = response.getOutputStream()) {
            // Headers are set before the first byte is copied, because writing to the output
            // stream can commit the response and later headers would then have no effect.
            setResponseHeaders(response, fileName, outputStream.size(), contentType);

            // The buffered bytes are copied to the client and flushed; closing the outer resource
            // then closes the response stream.
            try (ByteArrayInputStream tmp = new ByteArrayInputStream(outputStream.toByteArray())) {
                IOUtils.copy(tmp, ouputstream);
                ouputstream.flush();
            } catch (Exception e) {
                // Covers failures during the copy; the redirect is attempted from inside the try
                // block that holds the open output stream.
                LOG.error("Error serving content to client", e);
                // handles an exception during streaming, user will be redirect to report page with error message
                redirectToURL(response, "/secure/XrayReport!default.jspa?hasErrors=true" + "&error=" +
                        i18n.getText("testexecution-report-export-error-streaming-content"));
            }
        } catch (Exception e) {
            // Covers failures in getting the output stream or setting headers, and ends with the
            // same streaming error redirect.
            LOG.error("Error serving content to client", e);
            // handles an exception during retrieving response output stream, user will be redirect to report page with error message
            redirectToURL(response, "/secure/XrayReport!default.jspa?hasErrors=true" + "&error=" +
                    i18n.getText("testexecution-report-export-error-streaming-content"));
        }
    }

    private void setResponseHeaders(HttpServletResponse resp, String fileName, long length, String sExportFormat) throws IOException {

        resp.setContentType(sExportFormat);
        // The length comes from ByteArrayOutputStream.size(), which is already an int, so the cast
        // loses nothing.
        resp.setContentLength((int) length);
        // The attachment disposition with a quoted file name makes the browser save the CSV under
        // the generated name instead of displaying it.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }
}
