/*
 * Serves a GET request that exports one test issue's manual test steps as a downloadable CSV file.
 * doGet first runs isValidRequest, which checks the license, the issue key, browse permission and
 * the formatting parameters, and sends its own error, forward or redirect when a check fails. When
 * the checks pass, the steps are loaded (with or without expanded test calls), their column set is
 * gathered across all projects involved, and each step is turned into a bean formatted in the
 * user's time zone. The whole CSV is then built in memory and streamed back with download headers.
 */
package com.soldara.raven.servlet;

import org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.http.JiraHttpUtils;
import com.atlassian.seraph.util.RedirectUtils;
import com.opensymphony.util.TextUtils;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.rest.api.v2.teststep.beans.TestStepBeanV2;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.UserUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportManualTestStepsServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ExportManualTestStepsServlet.class);
    /**
     * Header of the extra column that is added only when the request asks for attachment links.
     */
    private static final String ATTACHMENTS_COL = "Attachments";
    private static final String RESPONSE_TYPE = "text/csv";
    /**
     * Placed between attachment URLs inside a single cell, with none after the last URL.
     */
    public static final String ATTACHMENT_SEPARATOR = " | ";

    // REQUEST PARAMETERS
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String TEST_KEY = "key";
    public static final String DELIMITER = "csvDelimiter";
    public static final String LIST_DELIMITER = "listDelimiter";
    public static final String DATE_FORMAT = "dateFormat";
    public static final String DATE_TIME_FORMAT = "dateTimeFormat";

    /**
     * Header names of the two trailing columns that are written only when unexpanded call steps
     * are present.
     */
    public static final String CALL_TEST = "Call Test";
    public static final String CALL_TEST_PARAMETERS = "Call Test Parameters";

    private final IssueManager issueManager;
    private final LicenseService licenseService;
    private final I18nHelper i18n;
    private final TestStepService testStepService;
    private final TimeZoneService timeZoneService;

    public ExportManualTestStepsServlet(IssueManager issueManager, LicenseService licenseService,
                                        I18nHelper i18n, TestStepService testStepService, TimeZoneService timeZoneService) {
        this.issueManager = issueManager;
        this.licenseService = licenseService;
        this.i18n = i18n;
        this.testStepService = testStepService;
        this.timeZoneService = timeZoneService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        LOG.info("Request for downloading Manual Test Steps definition in csv received.");

        // The CSV is fully built in this buffer before any of it is written to the response, so
        // the content length can be set from the buffer size.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            // When validation fails, isValidRequest has already sent a 400, a forward or a
            // redirect, so nothing more is written here.
            if (isValidRequest(request, response)) {
                MutableIssue issue = issueManager.getIssueByCurrentKey(request.getParameter(TEST_KEY));
                boolean expandTestCalls = TRUE.equals(request.getParameter("expandTestCalls"));
                List<TestStep> testSteps = getTestSteps(issue, expandTestCalls, getTestVersionFromRequest(request));
                // Call-test columns are only needed when calls are left unexpanded and at least
                // one loaded step actually references a called test.
                boolean withCallTests = !expandTestCalls && testHasTestCallSteps(testSteps);
                writeTestStepsToCSV(getTestStepFields(issue, testSteps), getTestStepsInFormat(testSteps, request.getParameter(DATE_FORMAT), request.getParameter(DATE_TIME_FORMAT)), stream,
                    request.getParameter(DELIMITER), request.getParameter(LIST_DELIMITER), TRUE.equals(request.getParameter("withAttachLinks")),
                    withCallTests);
                streamFileData(response, request.getParameter(TEST_KEY) + ".csv", stream);
            }
        } catch (Exception e) {
            // Every failure, including a non-numeric version id or an unknown user name, ends here
            // and is only logged.
            LOG.error("Error while processing the request to download Manual Test Steps definition in csv format", e);
        }
    }

    /**
     * A missing parameter and the value -1 both give null, which means no specific version; for
     * example "3" gives 3, while a non-numeric value throws NumberFormatException up to doGet.
     */
    private Integer getTestVersionFromRequest(HttpServletRequest request) {
        Integer testVersionId = Optional.ofNullable(request.getParameter("testVersionId")).map(Integer::valueOf).orElse(null);
        return Objects.equals(testVersionId, -1) ? null : testVersionId;
    }

    private boolean testHasTestCallSteps(final List<TestStep> testSteps) {
        return testSteps.stream().map(TestStep::getTestCall).anyMatch(Objects::nonNull);
    }

    private boolean isValidRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Checks run in this order: license, key, issue existence, permission, then the formatting
        // parameters. The first failure stops the request.
        if (!licenseService.getLicenseStatus().isValid()) {
            LOG.error(licenseService.getLicenseStatus().getMessage());
            return errorResponse(response, licenseService.getLicenseStatus().getMessage());
        }

        final String key = request.getParameter(TEST_KEY);
        if (StringUtils.isBlank(key)) {
            return missingParameterError(response, TEST_KEY);
        } else {
            final MutableIssue issue = issueManager.getIssueByCurrentKey(key);
            if (issue == null) {
                LOG.error("Error exporting Test Steps to CSV: issue with key {} was not found", request.getParameter("key"));
                return errorResponse(response, i18n.getText("export-manual-test-steps.error.invalidkey", key));
            }
            if (!hasPermissionToViewIssue(getUserName(), issue)) {
                LOG.error(i18n.getText("export-manual-test-steps.error.permission"));
                // A permission failure is reported through a forward or a redirect rather than a
                // 400, and false is returned so that doGet skips the export.
                redirectForSecurityBreach(request, response);
                return false;
            }
        }

        final String withAttachLinks = request.getParameter("withAttachLinks");
        // Only the exact lowercase strings "true" or "false" are accepted, so a value such as
        // "TRUE" is rejected with a 400.
        if (StringUtils.isBlank(withAttachLinks) || !isBooleanString(withAttachLinks)) {
            LOG.error("Error exporting Test Steps to CSV: \"withAttachLinks\" parameter must be " + TRUE + " or " + FALSE);
            return errorResponse(response, i18n.getText("export-manual-test-steps.error.withattachlinks"));

        }

        if (StringUtils.isBlank(request.getParameter(DELIMITER))) {
            return missingParameterError(response, DELIMITER);
        }

        if (StringUtils.isBlank(request.getParameter(LIST_DELIMITER))) {
            return missingParameterError(response, LIST_DELIMITER);
        }

        if (StringUtils.isBlank(request.getParameter(DATE_FORMAT))) {
            return missingParameterError(response, DATE_FORMAT);
        }

        if (StringUtils.isBlank(request.getParameter(DATE_TIME_FORMAT))) {
            return missingParameterError(response, DATE_TIME_FORMAT);
        }

        return true;
    }

    private boolean missingParameterError(HttpServletResponse response, String parameter) throws IOException {
        LOG.error("Export to CSV error: you must provide the \"" + parameter + "\" parameter");
        return errorResponse(response, i18n.getText("export-manual-test-steps.error.missing-parameter", parameter));
    }

    /**
     * Sends a 400 with the message and returns false, so callers can return its result straight
     * away as the validation outcome.
     */
    private boolean errorResponse(HttpServletResponse response, String message) throws IOException {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
        return false;
    }

    private boolean isBooleanString(String candidate) {
        return candidate.equals(TRUE) || candidate.equals(FALSE);
    }

    protected final String getUserName() {
        final ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
        return loggedInUser != null ? loggedInUser.getName() : null;
    }

    /**
     * A null user name is checked as an anonymous user with a null ApplicationUser. A name that
     * cannot be resolved throws instead of returning false.
     */
    private boolean hasPermissionToViewIssue(String userName, Issue issue) throws DataAccessException {
        if (issue == null) {
            return false;
        }

        ApplicationUser user = null;
        if (userName == null) {
            return ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user);
        } else {
            user = UserUtils.getUser(userName);
            if (user == null) {
                throw new DataAccessException("User '" + userName + "' not found");
            } else {
                return ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user);
            }
        }
    }

    /**
     * A logged-in user is forwarded to the security breach page with no-cache headers, while an
     * anonymous user is redirected to the login page.
     */
    private void redirectForSecurityBreach(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (getUserName() != null) {
            final RequestDispatcher requestDispatcher = request.getRequestDispatcher("/secure/views/securitybreach.jsp");
            JiraHttpUtils.setNoCacheHeaders(response);
            requestDispatcher.forward(request, response);
        } else {
            response.sendRedirect(RedirectUtils.getLoginUrl(request));
        }
    }

    private void writeTestStepsToCSV(Set<String> customFields, List<TestStepBeanV2> testStepBeans, ByteArrayOutputStream stream,
                                     String csvDelimiter, String listDelimiter, boolean withAttachments, boolean withCallTests) throws IOException {
        // The in-memory CSV string is converted to bytes and stored in the buffer that
        // streamFileData later copies to the response.
        stream.write(getCSVString(customFields, testStepBeans, csvDelimiter, listDelimiter, withAttachments, withCallTests).getBytes());
    }

    private void printStep(CSVPrinter csvPrinter, TestStepBeanV2 testStepBean, String baseUrl, boolean withAttachments,
                           String listDelimiter, Set<String> customFields, boolean withCallTests) {
        // An IOException on one row is logged, and the remaining steps are still printed.
        try {
            csvPrinter.printRecord(getPrintableStep(testStepBean, baseUrl, withAttachments, listDelimiter, customFields, withCallTests));
        } catch (IOException e) {
            LOG.error("Error printing step while exporting test steps to CSV:", e);
        }
    }

    /**
     * Cells are added in the same order as in getHeader: custom fields, then attachments, then
     * call key and call parameters. Both methods must change together or the columns will shift.
     */
    private List<String> getPrintableStep(TestStepBeanV2 testStepBean, String baseUrl, boolean withAttachments,
                                          String listDelimiter, Set<String> customFields, boolean withCallTests) {
        final List<String> printable = getPrintableFields(testStepBean, listDelimiter, customFields);
        if (withAttachments) {
            printable.add(getAttachmentsString(testStepBean.getAttachments(), baseUrl));
        }

        if (withCallTests) {
            printable.add(testStepBean.getCallTestIssueKey());
            printable.add(getPrintableCallTestDataset(testStepBean, listDelimiter));
        }

        return printable;
    }

    private List<String> getPrintableFields(TestStepBeanV2 testStepBean, String listDelimiter, Set<String> customFields) {
        // A call step has no field values of its own, so it gets one empty cell per custom field
        // to keep the later columns aligned.
        if (testStepBean.isTestCallStep()) {
            return IntStream.range(0, customFields.size()).mapToObj(i -> "").collect(Collectors.toList());
        } else {
            final ArrayList<String> printableCustomFields = new ArrayList<>();

            customFields.forEach(cf -> printableCustomFields.add(getStepFieldValue(cf, testStepBean.getFields(), listDelimiter)));
            return printableCustomFields;
        }
    }

    private String getStepFieldValue(String fieldName, Map<String, TestStepCustomFieldBean> fields, String listDelimiter) {
        // A field that is missing from this step becomes an empty cell. List values are joined
        // using the requested list delimiter.
        return Optional.ofNullable(fields.get(fieldName)).map(f -> f.valueToString(listDelimiter)).orElse("");
    }

    /**
     * Each dataset entry is written as key=value, and the entries are joined with the list
     * delimiter; for example entries a→1 and b→2 with ";" give "a=1;b=2" in map iteration order,
     * and an empty dataset gives "".
     */
    private String getPrintableCallTestDataset(TestStepBeanV2 testStepBean, String listDelimiter) {
        return testStepBean.getCallTestStepDataset().entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(listDelimiter));
    }

    private String getCSVString(Set<String> customFields, List<TestStepBeanV2> testStepBeans,
                                String csvDelimiter, String listDelimiter, boolean withAttachments, boolean withCallTests) {
        final StringBuilder csvString = new StringBuilder();

        // Attachment URLs are made absolute with this base URL.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        // The delimiter parameter is first Java-unescaped so that a request can pass "\t" as a
        // tab, and only the first character of the result is used, so ";;" acts as ";".
        try (final CSVPrinter csvPrinter = CSVFormat.EXCEL.withDelimiter(StringEscapeUtils.unescapeJava(csvDelimiter).toCharArray()[0])
                .print(csvString)) {

            // The header row is written once, and then each bean adds one row.
            csvPrinter.printRecord(getHeader(customFields, withAttachments, withCallTests));
            testStepBeans.forEach(testStepBean -> printStep(csvPrinter, testStepBean, baseUrl, withAttachments, listDelimiter,
                    customFields, withCallTests));
        } catch (IOException e) {
            // On failure the text already written to the builder is still returned.
            LOG.error("Error initializing csv print", e);
        }

        return csvString.toString();
    }

    private List<String> getHeader(Set<String> customFields, boolean withAttachments, boolean withCallTests) {
        // Custom field names form the first columns, in the insertion order of the LinkedHashSet
        // built by getAllStepCustomFields.
        final List<String> header = new ArrayList<>(customFields);
        if (withAttachments) {
            header.add(ATTACHMENTS_COL);
        }

        if (withCallTests) {
            header.add(CALL_TEST);
            header.add(CALL_TEST_PARAMETERS);
        }

        return header;
    }

    private String getAttachmentsString(List<AttachmentBean> attachmentBeans, String baseUrl) {
        final StringBuilder attachmentsString = new StringBuilder();

        // The iterator is used so that the separator can be skipped after the last item; for
        // example ids 5 and 6 give ".../attachment/5/a.png | .../attachment/6/b.txt", and an empty
        // list gives "".
        Iterator<AttachmentBean> iterator = attachmentBeans.iterator();
        while (iterator.hasNext()) {
            AttachmentBean attachmentBean = iterator.next();
            String attachmentUrl = baseUrl + "/plugins/servlet/raven/attachment/" + attachmentBean.getId() + "/" + attachmentBean.getFileName();

            // Each URL is HTML-encoded before it is placed in the cell.
            attachmentsString.append(TextUtils.htmlEncode(attachmentUrl)).append(iterator.hasNext() ? ATTACHMENT_SEPARATOR : "");
        }

        return attachmentsString.toString();
    }

    private void streamFileData(HttpServletResponse response, String fileName, ByteArrayOutputStream stream) {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(stream.toByteArray())) {
            try (OutputStream out = response.getOutputStream()) {
                // Headers are set before any bytes are copied, because once the body is committed
                // the headers can no longer change.
                setResponseHeaders(response, fileName, stream.size());
                IOUtils.copy(inputStream, out);
                out.flush();
            }
        } catch (Exception e) {
            LOG.error("Error exporting test steps to CSV:", e);
        }
    }

    private List<TestStep> getTestSteps(Issue testIssue, boolean expandTestCall, Integer testVersionId) {
        // Expanding replaces call steps with the called test's own steps. Otherwise the call steps
        // stay as single rows.
        final ServiceResultBean<List<TestStep>> testStepsResult = expandTestCall ? testStepService.getExpandedTestSteps(testIssue, testVersionId)
                : testStepService.getTestStepsSafe(testIssue, testVersionId);
        // When steps cannot be loaded, the export falls back to an empty list, so the CSV still
        // contains its header row.
        if (testStepsResult.hasErrors()) {
            LOG.error("Error exporting to CSV, couldn't get test steps: {}", testStepsResult.getErrorMessages());
            return Collections.emptyList();
        }

        return testStepsResult.getResult();
    }

    private List<TestStepBeanV2> getTestStepsInFormat(List<TestStep> testSteps, String dateFormat, String dateTimeFormat) {
        TimeZone timeZone = getUserTimeZone();
        // Steps for which the service returns an empty Optional are left out of the export without
        // any message.
        return testSteps.stream()
                .map(s -> testStepService.getTestStepBeanInFormat(s, dateFormat, dateTimeFormat, timeZone))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @Nullable
    private TimeZone getUserTimeZone() {
        ErrorCollection errors = new SimpleErrorCollection();
        // An anonymous user is passed as a null user in the service context.
        JiraServiceContextImpl context = new JiraServiceContextImpl(UserUtil.getLoggedInUserOpt().orElse(null), errors, i18n);
        TimeZone timeZone = timeZoneService.getUserTimeZoneInfo(context).toTimeZone();
        // When the lookup reports errors, null is returned in place of the zone that was computed,
        // and getTestStepBeanInFormat receives it as is.
        if (errors.hasAnyErrors()) {
            LOG.error("Error getting test steps while retrieving user timezone. All date fields will be in UTC.");
            timeZone = null;
        }
        return timeZone;
    }

    private Set<String> getTestStepFields(Issue testIssue, List<TestStep> steps) {
        ServiceResultBean<Set<String>> customFields = getAllStepCustomFields(getStepsProjects(testIssue, steps));
        // If the columns cannot be resolved, an empty set is returned, so the CSV then has no
        // custom-field columns and only the optional trailing ones.
        if (customFields.hasErrors()) {
            LOG.error("Error exporting to CSV, couldn't get test step fields: {}", customFields.getErrorMessages());
            return Collections.emptySet();
        }

        return customFields.getResult();
    }

    private Set<Project> getStepsProjects(Issue testIssue, List<TestStep> steps) {
        Set<Project> projects = new LinkedHashSet<>();
        // put the test issue's project in the set first to keep it at the beginning
        projects.add(testIssue.getProjectObject());
        // Adds the projects of any other issues that own steps in the list, skipping the test
        // issue itself. Issues that cannot be found are dropped, and a project that appears more
        // than once is kept only once because a set is used.
        projects.addAll(steps.stream()
                .map(TestStep::getIssue)
                .filter(i -> !i.equals(testIssue.getId()))
                .distinct()
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(Issue::getProjectObject)
                .collect(Collectors.toSet()));

        return projects;
    }

    private ServiceResultBean<Set<String>> getAllStepCustomFields(Set<Project> projects) {
        Set<String> customFields = new LinkedHashSet<>();
        // Columns are gathered project by project, and a name already seen in an earlier project
        // is not added a second time. The first project that returns an error makes the whole
        // result an error.
        for (Project project : projects) {
            final ServiceResultBean<List<CustomFieldBean>> testStepsCustomFields = testStepService.getEnabledTestStepCustomFields(project);
            if (testStepsCustomFields.hasErrors()) {
                return ServiceResultBean.error(testStepsCustomFields.getErrorCollection());
            }

            customFields.addAll(testStepsCustomFields.getResult().stream()
                    .map(CustomFieldBean::getUntranslatedName)
                    .collect(Collectors.toCollection(LinkedHashSet::new)));
        }

        return ServiceResultBean.success(customFields);
    }

    private void setResponseHeaders(HttpServletResponse response, String userFileName, long fileSize) {
        response.setContentType(RESPONSE_TYPE);
        // The file name arrives as the issue key plus ".csv", for example "TEST-12.csv".
        response.setContentLength((int) fileSize);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + userFileName + "\"");
    }

}
