/*
 * Serves a stored attachment's file over HTTP for a request path of the form
 * /<attachmentId>/<name>. doGet first resolves the path to a file via getFileName, which validates
 * the path, loads the Attachment, checks BROWSE permission on its issue and only then maps it to a
 * file. The file is then streamed by streamFileData, which calls setResponseHeaders and so parses
 * the path and loads the attachment a second time. An invalid path becomes a 400, an unknown
 * attachment a 404, and a permission failure a security-breach page or login redirect; other
 * exceptions become a ServletException unless the client aborted the download.
 */
package com.soldara.raven.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.http.JiraHttpUtils;
import com.atlassian.jira.web.exception.WebExceptionChecker;
import com.atlassian.jira.web.servlet.HttpResponseHeaders;
import com.atlassian.jira.web.servlet.InvalidAttachmentPathException;
import com.atlassian.seraph.util.RedirectUtils;
import com.soldara.raven.attachment.MimeSniffingKit;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.util.UserUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet used to output an attachment stored in an Issue
 */
public class ViewAttachmentServlet extends HttpServlet {

  private static final long serialVersionUID = 5948670832537225117L;
  private static final Logger LOG = LoggerFactory.getLogger(ViewAttachmentServlet.class);

  private final RavenAttachmentService attachmentService;
  private final IssueManager issueManager;
  private final MimeSniffingKit mimeSniffingKit;
  private final I18nHelper i18nHelper;

  public ViewAttachmentServlet(RavenAttachmentService attachmentService, IssueManager issueManager,
      MimeSniffingKit mimeSniffingKit, I18nHelper i18nHelper) {
    this.attachmentService = attachmentService;
    this.issueManager = issueManager;
    this.mimeSniffingKit = mimeSniffingKit;
    this.i18nHelper = i18nHelper;
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    LOG.info("Request for downloading an attachment received.");
    try {
      final File attachment;
      try {
        attachment = getFileName(request, response);
      } catch (final InvalidAttachmentPathException e) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, i18nHelper.getText("view-attachment.error.invalid-path"));
        return;
      } catch (final AttachmentNotFoundException e) {
        send404(request, response);
        return;
      } catch (final PermissionException e) {
        redirectForSecurityBreach(request, response);
        return;
      }

      // A null file means the attachment's issue could not be loaded; the NotFoundException is
      // caught below and rethrown as a ServletException, so it is not reported as a 404.
      if (attachment != null) {
        // We know the attachmentPath is valid, so blast it out.
        streamFileData(request, response, attachment);
      } else {
        throw new NotFoundException("Attachment not found");
      }
    } catch (final Exception exception) {
      // ignore exceptions caused by the client aborting the download
      if (WebExceptionChecker.canBeSafelyIgnored(exception)) {
        // Client-abort errors end the request silently instead of being logged and rethrown.
        return;
      }

      // DataAccessException for an unknown user name also ends up here, because the inner catches
      // do not handle it.
      LOG.error("Error serving file for path {}: {}", request.getPathInfo(), exception.getMessage(), exception);
      throw new ServletException(exception);
    }
  }

  /**
   * The raw path info is passed into the localized 404 message.
   */
  private void send404(HttpServletRequest request, HttpServletResponse resp) throws IOException {
    final String pathInfo = request.getPathInfo();
    resp.sendError(HttpServletResponse.SC_NOT_FOUND,
        i18nHelper.getText("view-attachment.error.attach-not-found", pathInfo));
  }

  /**
   * Logged-in users are forwarded to the security breach page with no-cache headers; anonymous
   * users are sent to login so they can retry with credentials.
   */
  private void redirectForSecurityBreach(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // If the user is logged in, the redirect the user to the security breach page
    if (getUserName() != null) {
      final RequestDispatcher rd = req.getRequestDispatcher("/secure/views/securitybreach.jsp");
      JiraHttpUtils.setNoCacheHeaders(resp);
      rd.forward(req, resp);
    } else { // if the user is not logged in, redirect to the login page
      resp.sendRedirect(RedirectUtils.getLoginUrl(req));
    }
  }

  private void streamFileData(HttpServletRequest request, HttpServletResponse response, File file)
      throws IOException {
    FileInputStream in = null;
    OutputStream out = null;

    try {
      // Try to open a FileInputStream for the given file
      try {
        in = new FileInputStream(file);
      } catch (FileNotFoundException e) {
        // The attachment record exists but its file is missing on disk, so a 404 is sent before
        // any headers or body are written.
        LOG.error("Error finding {} : {}", request.getPathInfo(), e.getMessage());
        send404(request, response);
        return;
      }

      // Try to get an OutputStream from the servlet response
      out = response.getOutputStream();

      // set response headers once opened the file and get the output stream
      setResponseHeaders(request, response);

      // Copy failures are only logged at debug level and are not rethrown, so a partially sent
      // response is left as is.
      try {
        // copy the data to the servlet's response output stream
        IOUtils.copy(in, out);
        out.flush();
      } catch (IOException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Error serving content to client", e);
        }
      }

    } finally {
      // clean up file streams
      close(in);
      // Both streams are closed here even when an earlier step returned early; close skips the
      // null one.
      close(out);
    }
  }

  /**
   * Order matters: the permission check needs the loaded attachment, and the file is resolved only
   * after the check passes.
   */
  protected File getFileName(HttpServletRequest req, HttpServletResponse resp)
      throws DataAccessException, PermissionException {
    final String pathInfo = validateAttachmentPath(req);
    final Attachment attachment = getAttachment(pathInfo);
    final String userName = getUserName();
    if (!hasPermissionToViewAttachment(userName, attachment)) {
      throw new PermissionException("You do not have permissions to view this issue");
    }

    Issue issue = getIssueFromAttachment(attachment);
    if (issue != null) {
      return RavenAttachmentUtils.getAttachmentFile(attachment, issue);
    } else {
      // The issue was not found
      return null;
    }
  }

  /**
   * The path is validated and the attachment loaded again here, rather than taken from doGet. The
   * file size is cast to int, so sizes above Integer.MAX_VALUE would overflow the Content-Length.
   */
  protected void setResponseHeaders(HttpServletRequest request, HttpServletResponse response)
      throws AttachmentNotFoundException, IOException {
    final String pathInfo = validateAttachmentPath(request);
    final Attachment attachment = getAttachment(pathInfo);

    response.setContentType(attachment.getMimeType());
    response.setContentLength((int) attachment.getFileSize());
    // Sandboxing the content keeps an HTML or SVG attachment from running scripts when it is
    // viewed inline, while still allowing same-origin loads.
    final String cspHeader = "sandbox allow-same-origin";
    response.setHeader("Content-Security-Policy", cspHeader);
    MutableIssue issue = issueManager.getIssueObject(attachment.getIssueId());
    mimeSniffingKit.setAttachmentResponseHeaders(attachment, issue, request.getHeader("USER-AGENT"), response);

    // Private one-year caching is safe because each attachment id maps to a fixed stored file.
    HttpResponseHeaders.cachePrivatelyForAboutOneYear(response);
  }

  /**
   * @return the user name of the currently logged in user
   */
  protected final String getUserName() {
    // Null when no user is logged in; callers treat null as anonymous.
    final ApplicationUser user = UserUtil.getLoggedInUser();
    return user != null ? user.getName() : null;
  }

  private static void close(final Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (final IOException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Error closing streams after serving content", e);
        }
      }
    }
  }

  /**
   * For "/42/report.pdf", slashPos is 3, the id string is "42", and the search from index 4 finds
   * no further '/', so attachment 42 is loaded. "/42/a/b" and "/abc/x" both throw
   * AttachmentNotFoundException. validateAttachmentPath must run first, because without a second
   * '/' slashPos would be -1 and substring would throw.
   */
  protected Attachment getAttachment(String pathInfo) {
    int slashPos = pathInfo.indexOf('/', 1);
    String attachmentIdStr = pathInfo.substring(1, slashPos);
    Integer attachmentId;
    try {
      // A non-numeric id is reported as not found, not as a bad request.
      attachmentId = Integer.valueOf(attachmentIdStr);
    } catch (NumberFormatException nfe) {
      throw new AttachmentNotFoundException(attachmentIdStr);
    }

    // A valid path has no further '/' after the segment that follows the attachment id
    if (pathInfo.indexOf('/', slashPos + 1) != -1) {
      // We are back to it being badly formed
      throw new AttachmentNotFoundException(attachmentIdStr);
    }

    return attachmentService.getAttachment(attachmentId);
  }

  /**
   * Checks the users rights to view the attachment.
   */
  protected boolean hasPermissionToViewAttachment(final String userName, Attachment attachment)
      throws DataAccessException {
    // The permission check relies on the issue lookup; a missing issue denies access, which doGet
    // turns into a PermissionException.
    Issue issue = getIssueFromAttachment(attachment);
    if (issue == null) {
      return false; // If the issue does not exist then they do not have the
                    // permission
    }
    final ApplicationUser user;
    // Anonymous access is checked with a null user, so it succeeds only if the issue is browsable
    // without logging in.
    if (userName == null) {
      user = null;
      return ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user);
    } else {
      // A name that no longer resolves to a user is a data error, not a denial.
      user = UserUtils.getUser(userName);
      if (user == null) {
        throw new DataAccessException("User '" + userName + "' not found");
      }
      return ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user);
    }
  }

  /**
   * Rejects a null path, a bare "/" and any path without a second '/', so getAttachment can rely
   * on there being a name segment.
   */
  private final String validateAttachmentPath(final HttpServletRequest req) {
    final String attachmentPath = req.getPathInfo();

    if (attachmentPath == null || attachmentPath.length() == 1 || attachmentPath.indexOf('/', 1) == -1) {
      throw new InvalidAttachmentPathException();
    }

    return attachmentPath;
  }

  /**
   * Uses the globally accessed IssueManager rather than the injected one, and logs a warning when
   * the issue id does not resolve.
   */
  private Issue getIssueFromAttachment(Attachment attachment) {
    MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject(attachment.getIssueId());
    if (issue != null) {
      return issue;
    } else {
      LOG.warn("View Attachment: Issue with id '{}' not found!", attachment.getIssueId());
    }
    return null;
  }

}
