/*
 * Serves a Cucumber test export for one Jira issue, or for a main issue plus a test issue, as a
 * file download. doGet reads the ids from the path info, which has the form "/<id>" or
 * "/<id>&<testId>", and runs each id through validateRequest. validateRequest checks the issue
 * exists, that the user may browse it, its type and the license. The export manager then returns a
 * filename and a file on disk, which streamFileData sends and afterwards deletes along with its
 * parent folder. The validation helpers write their own error, forward or redirect before
 * returning null.
 */
package com.soldara.raven.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.http.JiraHttpUtils;
import com.atlassian.jira.web.exception.WebExceptionChecker;
import com.atlassian.seraph.util.RedirectUtils;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.service.RavenIssueExportManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.util.UserUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportCucumberTestsServlet extends HttpServlet {

    private static final long serialVersionUID = 8334913572018620269L;

    private static final Logger LOG = LoggerFactory.getLogger(ExportCucumberTestsServlet.class);

    private final IssueManager issueManager;
    private final RavenIssueExportManager issueExportManager;
    private final LicenseService licenseService;
    private final I18nHelper i18n;
    private final RavenIssueTypeService issueTypeService;
    private final RequirementService requirementService;

    /**
     * All collaborators are passed in once and kept in final fields, so every request uses the
     * same instances.
     */
    public ExportCucumberTestsServlet(RavenIssueExportManager issueExportManager, IssueManager issueManager,
            LicenseService licenseService, I18nHelper i18n, RavenIssueTypeService issueTypeService,
            RequirementService requirementService) {
        this.issueExportManager = issueExportManager;
        this.issueManager = issueManager;
        this.licenseService = licenseService;
        this.i18n = i18n;
        this.issueTypeService = issueTypeService;
        this.requirementService = requirementService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOG.info("Request for downloading cucumber tests received.");


        try {
            // Index 0 holds the main issue id and index 1 the optional test issue id; either entry
            // may be null when its part of the path did not parse.
            Long[] ids = getIssueIdsFromPath(request, response);
            if (ids == null) {
                // The error response has already been sent
                return;
            }

            // The main issue is validated first; a null result means an error, forward or redirect
            // has already been written to the response.
            Issue mainIssue = validateRequest(request, response, ids[0]);
            Issue testIssue = null;
            // The second id is only non-null when the path had an "&" part that parsed as a
            // number, for example "/10001&10002".
            if(ids[1] !=null){
                testIssue = validateRequest(request, response, ids[1]);
            }

            if (mainIssue != null) {
                Pair<String, File> pair;
                // With both issues valid their keys go to exportIssues; otherwise only the main
                // issue key is exported.
                if(mainIssue !=null && testIssue !=null){
                    pair = issueExportManager.exportIssues(mainIssue.getKey(), testIssue.getKey(), false);
                } else {
                    pair = issueExportManager.exportIssue(mainIssue.getKey(), false);
                }

                // The pair's key is the filename offered to the browser and its value is the file
                // holding the content.
                if (pair != null) {
                    streamFileData(request, response, pair.getKey(), pair.getValue());
                } else {
                    String contextPath = request.getContextPath();
                    response.sendRedirect(contextPath + "/browse/" + mainIssue.getKey()); // No Cucumber tests to export, redirect back to main issue
                }
            }

        } catch (Exception e) {
            // Exceptions that Jira's checker classes as ignorable are dropped silently. Any other
            // exception is logged with the path and rethrown as a ServletException for the
            // container to handle.
            if (WebExceptionChecker.canBeSafelyIgnored(e)) {
                //ignore
            } else {
                LOG.error("Error serving file for path {}: {}", request.getPathInfo(), e.getMessage(), e);
                throw new ServletException(e);
            }
        }
    }

    /**
     * Traces: "/10001" gives [10001, null], "/10001&10002" gives [10001, 10002], "/abc" gives
     * [null, null], which later yields a 404. A path of "/" or a null path info gives a 400 here.
     */
    private Long[] getIssueIdsFromPath(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String issuePath = validateExportPath(request);
        if (issuePath == null) {
            LOG.error("Invalid export issue path");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, i18n.getText("export-cucumber-tests.error.invalid-issue-path"));
            return null;
        }

        // Get id from path
        Long issueID = getIssueID(issuePath);
        Long testIssueId = getTestIssueId(issuePath);
        return new Long[]{issueID,testIssueId};
    }

    /**
     * Checks run in a fixed order: missing id or issue gives 404, no browse permission gives the
     * security-breach handling, a wrong issue type gives 400, and an invalid license gives 400.
     * Only the first failure is reported.
     */
    private Issue validateRequest(HttpServletRequest request, HttpServletResponse response, Long issueID) throws IOException, ServletException {


        if (issueID == null) {
            LOG.error("Issue Id not found in path!");
            send404(request, response);
            return null;
        }

        // Get Jira Issue object
        Issue issue = issueManager.getIssueObject(issueID);
        if (issue == null) {
            LOG.error("Issue object not found!");
            send404(request, response);
            return null;
        }

        // Check if there is a user and it can view the issue
        if (!hasPermissionToViewIssue(getUserName(), issue)) {
            LOG.error("You do not have permissions to view this issue");
            redirectForSecurityBreach(request, response);
            return null;
        }

        // Only Tests, Test Sets, Test Executions and requirements can be exported
        RavenIssueType issueType = issueTypeService.getIssueTypeDef(issue.getIssueType());

        // An issue passes if its Raven type is one of the four listed test types, or if the
        // requirement service counts it as a requirement, whatever its type.
        if (!(EnumSet.of(RavenIssueType.TEST, RavenIssueType.TESTSET, RavenIssueType.TESTEXECUTION, RavenIssueType.SUBTASKTESTEXECUTION)
                .contains(issueType) || requirementService.isRequirementIssue(issue))) {
            LOG.error("Issue with id '{}' is not of a valid export issue type.", issueID);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    i18n.getText("export-cucumber-tests.error.invalid-issue-type", issueID));
            return null;
        }

        // Check license status
        LicenseStatus licenseStatus = licenseService.getLicenseStatus();
        if (!licenseStatus.isValid()) {
            LOG.error(licenseStatus.getErrorMessage());
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, licenseStatus.getErrorMessage());
            return null;
        }

        return issue;
    }

    // Helpers

    private final String validateExportPath(HttpServletRequest request) {
        String path = request.getPathInfo();
        if (path != null) {
            if (path.length() == 1 || path.indexOf('/') == -1) {
                path = null; // This is an invalid export path
            }
        }
        return (path);
    }

    private Long getIssueID(String customPath) {
        // Get id from path
        String strID = customPath.substring(1).split("&")[0];
        Long id = null;
        try {
            id = Long.valueOf(strID);
        } catch (NumberFormatException err) {
            // A null id is reported to the user as a missing issue
            LOG.error("Error parsing issue id from request", err);
        }
        return (id);
    }

    private Long getTestIssueId(String customPath) {
        // Get id from path
        String[] splitPath = customPath.substring(1).split("&");
        String strID  = null;
        Long id = null;
        // Only the second token is read: "/1&2&3" yields 2, and any later tokens are ignored.
        if(splitPath.length > 1){
            strID = splitPath[1];
            try {
                id = Long.valueOf(strID);
            } catch (NumberFormatException err) {
                // A null id means no test issue is exported
                LOG.error("Error parsing issue test id from request", err);
            }
        }
        return (id);
    }

    /**
     * The 404 message is built from the raw path info, so the user sees the path they asked for.
     */
    private void send404(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND,
                i18n.getText("export-tests.error.issue-id-not-found", request.getPathInfo()));
    }

    /**
     * A logged-in user without permission is forwarded to the security-breach page with no-cache
     * headers. An anonymous user is sent to the login URL instead.
     */
    private void redirectForSecurityBreach(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Check if user is already logged in
        String userName = getUserName();
        if (userName != null) {
            RequestDispatcher requestDispatcher = request.getRequestDispatcher("/secure/views/securitybreach.jsp");
            JiraHttpUtils.setNoCacheHeaders(response);
            requestDispatcher.forward(request, response);
        } else {
            response.sendRedirect(RedirectUtils.getLoginUrl(request));
        }
    }

    /**
     * A missing file becomes a 404. Copy failures are only logged at debug level, since bytes may
     * already have reached the client. The finally block runs on every path, including the 404
     * return, so the file is always cleaned up.
     */
    private void streamFileData(HttpServletRequest request, HttpServletResponse response, String filename, File file) throws IOException {
        FileInputStream inputStream = null;
        OutputStream output = null;
        try {
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                LOG.error("Error finding {}: {}", request.getPathInfo(), e.getMessage());
                send404(request, response);
                return;
            }

            output = response.getOutputStream();

            // Headers are set after the stream is obtained but before any byte is copied, so they
            // are still sent with the response.
            setResponseHeaders(request, response, filename, file);

            // Copy file to output stream!
            try {
                IOUtils.copy(inputStream, output);
                output.flush();
            } catch (IOException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Error serving content to client", e);
                }
            }
        } finally {
            close(inputStream);
            close(output);

            if (file != null) {
                // The parent directory is deleted along with the file. File.delete fails on a
                // directory that is not empty, and any failed delete is deferred to JVM exit with
                // deleteOnExit.
                File folder = file.getParentFile();
                if (!file.delete()) {
                    file.deleteOnExit();
                }
                if (folder != null && !folder.delete()) {
                    folder.deleteOnExit();
                }
            }
        }
    }

    private void setResponseHeaders(HttpServletRequest request, HttpServletResponse response, String filename, File file) throws IOException {
        String detectedMimeType = getFileMimeContentType(file);
        response.setContentType(detectedMimeType);
        // The content length is the file size in bytes, narrowed to int.
        response.setContentLength((int) file.length());
        // The filename from the export manager is placed inside the quotes exactly as given.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
    }

    private String getFileMimeContentType(File file) throws IOException {
        // Zip archives get their own type, anything else is served as plain text
		if(file.getName().endsWith(".zip")){
			return "application/zip";
		} else {
			return "text/plain";
		}
    }

    /**
     * Returns null when nobody is logged in; hasPermissionToViewIssue then checks anonymous
     * access.
     */
    protected final String getUserName() {
        ApplicationUser user = UserUtil.getLoggedInUser();
        return user != null ? user.getName() : null;
    }

    /** Close a stream without complaining */
    private static void close(Closeable closeable) {
        // Null is accepted so the finally block in streamFileData can pass streams that were never
        // opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Error closing streams after serving content", e);
                }
            }
        }
    }

    /**
     * check the user has permission to view the issue
     *
     * @param userName
     * @param issue
     * @return True if the user has the permission, otherwise False.
     * @throws DataAccessException
     */
    private boolean hasPermissionToViewIssue(String userName, Issue issue) throws DataAccessException {
        // A null user name checks BROWSE permission for an anonymous (null) user. A name that no
        // longer resolves to a user throws DataAccessException, which doGet wraps in a
        // ServletException unless Jira's checker treats it as ignorable.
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

}
