/*
 * Serves an HP QC/ALM import log file as a download, but only to users with a valid license who
 * hold the global administer permission. doGet runs isValidRequest first, then requires a
 * "filename" parameter that contains the logger file name and ends with the log extension.
 * streamFileData resolves that name through CustomLoggerAppender.getLogFile and copies the file's
 * bytes into the response. Each rejection, whether license, permission, filename or an exception
 * during streaming, is answered with status 400.
 */
package com.soldara.raven.hpqcimport.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.web.util.AuthorizationSupport;
import com.soldara.raven.hpqcimport.util.ImporterConstants;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.util.CustomLoggerAppender;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that serves HPQC/ALM imports logs.
 */
public class ExportHPQCLogServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ExportHPQCLogServlet.class);
    private static final String RESPONSE_TYPE = "application/octet-stream";

    private final LicenseService licenseService;

    public ExportHPQCLogServlet(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // isValidRequest has already sent the error response when it returns false, so the
        // filename is never read in that case.
        if (!isValidRequest(response)) return;
        try {
            // stripToNull turns a missing, empty or whitespace-only parameter into null, so the
            // single null check below covers all three; " hpqc_log_1.log " becomes
            // "hpqc_log_1.log" and passes both checks.
            String filename = StringUtils.stripToNull(request.getParameter("filename"));
            // The logger file name may appear anywhere in the value, not only at its start; which
            // file it maps to is decided by CustomLoggerAppender.getLogFile.
            if (filename == null || !filename.contains(ImporterConstants.LOGGER_FILE_NAME)
                    || !StringUtils.endsWith(filename, ImporterConstants.LOGGER_FILE_EXTENSION)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid filename.");
                return;
            }

            streamFileData(response, filename);
        } catch (Exception e) {
            final String message = "Error while processing the request to download HP QC/ALM import log.";
            LOG.error(message, e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
        }
    }

    private boolean isValidRequest(final HttpServletResponse response) throws IOException {
        // An invalid license is logged and its status message becomes the body of the 400
        // response.
        if (!licenseService.getLicenseStatus().isValid()) {
            LOG.error(licenseService.getLicenseStatus().getMessage());
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, licenseService.getLicenseStatus().getMessage());
            return false;
        }

        // A caller without the global ADMINISTER permission is also answered with 400.
        if (!ComponentAccessor.getComponentOfType(AuthorizationSupport.class).hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            LOG.error("invalid author");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "invalid author");
            return false;
        }

        return true;
    }

    private void streamFileData(HttpServletResponse response, String filename) throws IOException {
        final File logFile = CustomLoggerAppender.getLogFile(filename);
        // A null result means the appender could not map the name to a log file, which is reported
        // like a bad filename.
        if (logFile == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid filename.");
            return;
        }

        // try-with-resources closes both the file stream and the response stream, even when the
        // copy fails part way.
        try (InputStream is = new FileInputStream(logFile);
             OutputStream os = response.getOutputStream()) {

            // Content type and disposition are set before any bytes are copied, because headers
            // can no longer change once the response body is committed.
            response.setContentType(RESPONSE_TYPE);
            response.setHeader("Content-Disposition",  "attachment; filename=\"" + filename + "\"");
            IOUtils.copy(is, os);
            os.flush();
        }
    }
}
