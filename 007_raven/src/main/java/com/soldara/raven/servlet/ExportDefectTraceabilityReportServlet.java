/*
 * Builds the defect traceability report as a CSV file for the logged-in user and sends it as a
 * download. doGet publishes an analytics event, then getReportBeans reads the filter parameters,
 * runs the report service to get issue ids and asks the data provider for the report data.
 * getCsvContent turns that data into text with a delimiter taken from the request, and
 * streamFileData copies the bytes into the response with attachment headers. Each stage that fails
 * logs the error, redirects to the report page with a translated message, and hands back an empty
 * report or empty text so the later stages still run.
 */
package com.soldara.raven.servlet;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.reports.traceability.beans.DefectTraceabilityBean;
import com.soldara.raven.reports.traceability.beans.DefectTraceabilityReportDataBean;
import com.soldara.raven.reports.traceability.bulk.options.DefectCalculationOptions;
import com.soldara.raven.reports.traceability.service.DefectTraceabilityReportDataProvider;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.rest.internal.report.service.ReportService;
import com.soldara.raven.rest.internal.report.service.impl.ReportServiceImpl;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.servlet.csv.DefectTraceabilityCsvRows;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.reports.ExportReportUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportDefectTraceabilityReportServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ExportDefectTraceabilityReportServlet.class);

    /**
     * Names of the request parameters read by getReportBeans; the multi-valued ones are read with
     * getStringCollection.
     */
    private static final String PROJECT_ID = "projectId";
    private static final String JQL = "jql";

    private static final String QUICK_FILTERS_JQL = "quickFiltersJql";
    private static final String TEST_ENVIRONMENTS = "testEnvironments";
    private static final String TEST_PLAN = "testPlan";
    private static final String TEST_RUN_FIX_VERSIONS = "testRunFixVersion";
    private static final String DEFECT_DISPLAY = "defectDisplay";
    /**
     * START and PAGE_SIZE are passed together to the data provider, and PAGE_SIZE also goes to
     * every empty report, so both carry the same paging value.
     */
    private static final int START = 0;
    private static final int PAGE_SIZE = -1;

    private static final String CSV_DELIMITER = "delimiter";
    private static final String CSV_FILE_NAME_PREFIX = "Defect Traceability Report ";
    private static final String CSV_FILE_TYPE = ".csv";
    private static final String RESPONSE_TYPE_CSV = "text/csv";
    /**
     * Used when the delimiter parameter is missing or blank.
     */
    private static final char DEFAULT_CSV_DELIMITER = ';';

    private final XrayEventPublisherService publisherService;
    private final DefectTraceabilityReportDataProvider dataProvider;
    private final I18nHelper i18n;
    private final ReportService reportService;

    public ExportDefectTraceabilityReportServlet(final XrayEventPublisherService publisherService,
                                                 final DefectTraceabilityReportDataProvider dataProvider,
                                                 final I18nHelper i18n,
                                                 final ReportService reportService) {
        this.publisherService = publisherService;
        this.dataProvider = dataProvider;
        this.i18n = i18n;
        this.reportService = reportService;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        // The event is published before any parameter is read, so requests that later fail are
        // counted too.
        this.publisherService.publish(AnalyticsEventType.EXPORTED_DEFECT_REPORT_TRACEABILITY);

        // The whole CSV is built in memory first so its exact byte length is known for the
        // Content-Length header.
        try (ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream()) {
            // If getCsvContent returns an empty Optional, the empty string becomes zero bytes and
            // an empty file is streamed.
            fileBuffer.write(convertToBytes(getCsvContent(request, getReportBeans(request, response)).orElse("")));
            streamFileData(response, ExportReportUtils.getCsvFileName(CSV_FILE_NAME_PREFIX, CSV_FILE_TYPE), fileBuffer);
        } catch (IOException e) {
            LOG.error("An Error occurred while generating the Defect Traceability report CSV file", e);
            redirectWithErrors(response, this.i18n.getText("defect-traceability-report-export.error-generating-report"));
        }
    }

    private byte[] convertToBytes(String content) {
        return content.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the report data, or an empty report after redirecting when there is no logged-in
     * user, when the report service fails, or when the search throws.
     */
    private DefectTraceabilityReportDataBean getReportBeans(final HttpServletRequest request, final HttpServletResponse response) {
        final Optional<ApplicationUser> applicationUserOpt = UserUtil.getLoggedInUserOpt();

        if (!applicationUserOpt.isPresent()) {
            final String errorMessage = this.i18n.getText("common.error.user-not-found");
            LOG.error("Logged in user not present.");
            redirectWithErrors(response, errorMessage);
            return DefectTraceabilityReportDataBean.createEmptyReport(PAGE_SIZE);
        }

        // The projectId parameter must be present and numeric; otherwise this throws
        // NumberFormatException, which the IOException handler in doGet does not catch.
        final Long projectId = new Long(getString(request, PROJECT_ID));
        final String jql = getString(request, JQL);
        final String quickFiltersJql = getString(request, QUICK_FILTERS_JQL);
        // A missing or unknown activeTab name falls back to the basic filter tab.
        final FilterTab activeTab = FilterTab.getByName(request.getParameter("activeTab")).orElse(FilterTab.BASIC);
        final String testPlan = getString(request, TEST_PLAN);
        final List<String> testRunFixVersions = getStringCollection(request, TEST_RUN_FIX_VERSIONS);
        final List<String> testEnvironments = getStringCollection(request, TEST_ENVIRONMENTS);
        final DefectCalculationOptions.DefectDisplayMode displayMode = DefectCalculationOptions.DefectDisplayMode.safeValueOf(getString(request, DEFECT_DISPLAY));
        final ReportServiceImpl.ReportServiceRequest reportServiceRequest = ReportServiceImpl.ReportServiceRequest.create(projectId, request, activeTab, jql);
        // The report service resolves the project, active tab and JQL into the list of issue ids
        // that is passed to the provider below.
        final OperationResult<List<Long>> executionIssues = this.reportService.execute(reportServiceRequest);

        if (executionIssues.failed()) {
            LOG.error(executionIssues.getMessage());
            redirectWithErrors(response, executionIssues.getMessage());
            return DefectTraceabilityReportDataBean.createEmptyReport(PAGE_SIZE);
        }

        final DefectCalculationOptions options = DefectCalculationOptions.builder()
                .withFlag(false)
                .withTestEnvironments(testEnvironments)
                .withTestPlan(testPlan)
                .withTestRunFixVersions(testRunFixVersions)
                .withDisplayMode(displayMode)
                .build();

        try {
            // Receives the issue ids from the report service together with the raw JQL and
            // quick-filter JQL.
            return this.dataProvider.getReportData(applicationUserOpt.get(),
                    executionIssues.get(),
                    jql,
                    quickFiltersJql,
                    START,
                    PAGE_SIZE,
                    options);
        } catch (SearchException e) {
            LOG.error("An error occurred while getting the data for the Traceability report exported CSV file", e);
            redirectWithErrors(response, this.i18n.getText("traceability-report-export.error-fetching-data"));
        }

        // Reached only after a SearchException, because the successful path returns inside the
        // try.
        return DefectTraceabilityReportDataBean.createEmptyReport(PAGE_SIZE);
    }

    private void streamFileData(final HttpServletResponse response, final String fileName, final ByteArrayOutputStream fileBuffer) {
        // Closing the response output stream at the end of the try also ends the response body.
        try (OutputStream out = response.getOutputStream();
             ByteArrayInputStream in = new ByteArrayInputStream(fileBuffer.toByteArray())) {
            // Headers are set before the copy so they are in place before any body bytes are
            // written.
            setResponseHeaders(response, fileName, fileBuffer.size());
            IOUtils.copy(in, out);
            out.flush();
        } catch (IOException e) {
            LOG.error("Error serving content to client", e);
            redirectWithErrors(response, this.i18n.getText("traceability-report-export.error-serving-content"));
        }
    }

    private void setResponseHeaders(final HttpServletResponse response, final String fileName, final long contentLength) {
        response.setContentType(RESPONSE_TYPE_CSV);
        // The buffer size is cast to int, which the servlet Content-Length setter requires.
        response.setContentLength((int) contentLength);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }

    private void redirectWithErrors(HttpServletResponse response, String errorMsg) {
        try {
            // The message is appended as the error parameter, with hasErrors=true, on the report
            // page URL.
            response.sendRedirect("/secure/XrayReport!default.jspa?hasErrors=true&error=" + errorMsg);
        } catch (IOException e) {
            LOG.error("An error occurred while sending error response.", e);
        }
    }

    /**
     * Returns the generated CSV content as a String or empty if an {@link IOException} occurs
     *
     * @return csv content
     */
    private Optional<String> getCsvContent(final HttpServletRequest request, final DefectTraceabilityReportDataBean data) {
        final StringBuilder result = new StringBuilder();

        // The EXCEL base format plus MINIMAL quoting means a field is quoted only when it holds
        // the delimiter, a quote or a line break.
        final CSVFormat csvFormat = CSVFormat.EXCEL.withDelimiter(getCSVDelimiter(request)).withQuoteMode(QuoteMode.MINIMAL);

        // The result is read inside the try, before the printer is closed.
        try (final CSVPrinter csvFilePrinter = new CSVPrinter(result, csvFormat)) {
            printHeader(csvFilePrinter);
            printBody(data.getDefects(), data.getUserKeyToUserDisplayNameMap(), csvFilePrinter);

            return Optional.of(result.toString());
        } catch (IOException e) {
            LOG.error("Error while generating report content", e);
            return Optional.empty();
        }
    }

    private void printHeader(CSVPrinter csvFilePrinter) throws IOException {
        csvFilePrinter.printRecord(DefectTraceabilityCsvRows.header(this.i18n));
    }

    /**
     * Writes the rows for each defect in the collection's iteration order; an empty collection
     * leaves only the header.
     */
    private void printBody(final Collection<DefectTraceabilityBean> defects, final Map<String, String> userDisplayToUserName, CSVPrinter csvFilePrinter) throws IOException {
        for (final DefectTraceabilityBean defect : defects) {
            processBean(csvFilePrinter, userDisplayToUserName, defect);
        }
    }

    private void processBean(CSVPrinter csvFilePrinter, Map<String, String> userDisplayToUserName, DefectTraceabilityBean defect) throws IOException {
        // One defect can produce several CSV rows, each printed as its own record.
        final List<List<String>> rows = DefectTraceabilityCsvRows.rows(defect, userDisplayToUserName);
        printDefectRow(csvFilePrinter, rows);
    }

    private void printDefectRow(CSVPrinter csvFilePrinter, List<List<String>> rows) throws IOException {
        for (final List<String> row : rows) {
            csvFilePrinter.printRecord(row);
        }
    }

    /**
     * Returns the delimiter received, if none is received returns the default one
     *
     * @return CSV delimiter
     */
    private char getCSVDelimiter(final HttpServletRequest request) {
        // Only the first character of the parameter is used: ",;" gives ',' and "|" gives '|',
        // while a blank value such as " " gives the default ';'.
        final String requestDelimiter = getString(request, CSV_DELIMITER);
        if (StringUtils.isBlank(requestDelimiter)) {
            LOG.debug("Invalid CSV delimiter. File will be generated with default delimiter.");
            return DEFAULT_CSV_DELIMITER;
        } else {
            return requestDelimiter.charAt(0);
        }
    }

    /**
     * Used in situations where the parameter has a single String
     *
     * @param parameterName name of the parameter
     * @return the single parameter
     */
    private String getString(final HttpServletRequest request, String parameterName) {
        return request.getParameter(parameterName);
    }

    /**
     * Used in situations where the parameter has multiple String entries
     *
     * @param parameterName name of the parameter
     * @return the parameter entries belonging to the given name
     */
    private List<String> getStringCollection(final HttpServletRequest request, String parameterName) {
        final String[] parameter = request.getParameterValues(parameterName);
        // An absent parameter yields an empty list rather than null, so the options builder never
        // gets null here.
        return parameter != null ? Arrays.asList(parameter) : Collections.emptyList();
    }
}
