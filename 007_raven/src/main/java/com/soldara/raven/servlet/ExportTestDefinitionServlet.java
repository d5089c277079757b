/*
 * Serves a single Jira issue's test data as a downloadable XML, CSV or plain-text file. doGet
 * first calls validateRequest, which checks the request parameters, loads the issue, checks browse
 * permission, issue type and license, and resolves a version id. Any failure there writes its own
 * error, redirect or forward and returns null, and doGet then stops. Otherwise the content for the
 * requested type is built into an in-memory buffer, and streamFileData writes it with attachment
 * headers. Exceptions that WebExceptionChecker reports as ignorable are dropped; any other is
 * logged and rethrown as a ServletException.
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
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;
import com.soldara.raven.beans.export.TestBean;
import com.soldara.raven.beans.testdefinition.GenericDefinitionBean;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.export.builder.TestRunEntryBeanBuilder;
import com.soldara.raven.export.service.TestRunExportService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.service.RavenIssueExportManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testdefinition.GenericDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.UserUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportTestDefinitionServlet extends HttpServlet {
	private static final Logger LOG = LoggerFactory.getLogger(ExportTestDefinitionServlet.class);

	private final IssueManager issueManager;
	private final RavenIssueExportManager issueExportManager;
	private final LicenseService licenseService;
	private final I18nHelper i18nHelper;
	private final RavenIssueTypeService issueTypeService;
	private final TemplateRenderer templateRenderer;
	private final TestRunExportService testRunExportService;
	private final TestVersionManager testVersionManager;
	private final GenericDefinitionManager genericDefinitionManager;

	/**
	 * Only stores the injected collaborators; no argument is checked, so a null surfaces only when
	 * the branch using it runs.
	 */
	public ExportTestDefinitionServlet(final RavenIssueExportManager issueExportManager, final IssueManager issueManager, final LicenseService licenseService,
			final I18nHelper i18nHelper, final RavenIssueTypeService issueTypeService, final TemplateRenderer templateRenderer,
			final TestRunExportService testRunExportService, TestVersionManager testVersionManager,
			GenericDefinitionManager genericDefinitionManager) {
		this.issueExportManager = issueExportManager;
		this.issueManager = issueManager;
		this.licenseService = licenseService;
		this.i18nHelper = i18nHelper;
		this.issueTypeService = issueTypeService;
		this.templateRenderer = templateRenderer;
		this.testRunExportService = testRunExportService;
		this.testVersionManager = testVersionManager;
		this.genericDefinitionManager = genericDefinitionManager;
	}

	/**
	 * Builds the whole file in a byte buffer before anything is sent. This is what lets
	 * streamFileData set Content-Length from the buffer's size.
	 */
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		TestBean bean;
		List<TestRunEntryBean> testRunBeans;

		LOG.info("Request for downloading test definition received.");

		try {
			// A null result means validateRequest has already committed a response (error,
			// redirect or forward), so returning here keeps a second response from being written.
			ExportRequest exportRequest = validateRequest(request, response);
			if (exportRequest == null) {
				return;
			}

			Issue issue = exportRequest.getIssue();
			String exportType = exportRequest.getExportType();
			// Holds either the numeric versionId parameter or the default version that
			// validateRequest looked up for the issue.
			Integer versionId = exportRequest.getVersionId();

			try {
				String applicationRootPath = null;
				String contextPath = null;
				String mimetype;
				String fileName;

				OutputStream output = null;

				contextPath = request.getContextPath();
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

				// The type is matched without regard to case, so "xml" and "Xml" both select XML.
				// Any value other than XML or CSV, including an empty string, falls through to the
				// plain-text branch.
				if (exportType.equalsIgnoreCase("XML")) {
					fileName = issue.getKey() + ".xml";
					mimetype = "application/xml";

					// Create test bean and populate it with the test data from issue
					bean = issueExportManager.buildTestBean(issue, versionId);

					// When the export manager builds no bean, the client is redirected to the
					// issue's browse page.
					if (bean != null) {
						exportTestBeanWithJAXB(bean, byteStream);
					} else {
						response.sendRedirect(contextPath + "/browse/" + issue.getKey());
					}
				} else if (exportType.equalsIgnoreCase("CSV")) {
					mimetype = "text/csv";
					fileName = issue.getKey() + ".csv";

					// Export test run data to CSV
					TestRunEntryBeanBuilder builder = new TestRunEntryBeanBuilder().setTestIssueKey(true).setStartDate(true)
							.setFinishDate(true).setStepDefects(true).setTestRunDefects(true).setTestRunComment(true).setTestRunStatus(true)
							.setTestRunEvidences(true).setTestRunStepEvidences(true);
					testRunBeans = testRunExportService.exportTestRunIssueDefinition(issue, builder);

					if (testRunBeans != null) {
						writeTestRunBeanToCSV(testRunBeans, issue, byteStream, contextPath);
					} else {
						response.sendRedirect(contextPath + "/browse/" + issue.getKey());
					}
				} else {
					fileName = issue.getKey() + ".txt";
					mimetype = "text/plain";
					Optional<GenericDefinitionBean> definitionOptional = this.genericDefinitionManager.findDefinition(issue,
							versionId);
					// The stored definition's value string is written as it stands. When no
					// definition exists for this issue and version, the client is redirected to
					// the issue page instead.
					if (definitionOptional.isPresent()) {						
						byteStream.write(definitionOptional.get().getValue().getBytes());						
					} else {
						response.sendRedirect(contextPath + "/browse/" + issue.getKey());
					}					
				}

				streamFileData(request, response, fileName, byteStream, mimetype);
			} catch (JAXBException e) {
				LOG.error("Error marshaling test bean to XML", e);
				send404(request, response);
			}
		} catch (Exception e) {
			// Exceptions that WebExceptionChecker accepts as ignorable end the request silently.
			// Any other is logged with the request path info and wrapped, so the container handles
			// it.
			if (WebExceptionChecker.canBeSafelyIgnored(e)) {
				return;
			} else {
				LOG.error("Error serving file for path {}: {}", request.getPathInfo(), e.getMessage(), e);
				throw new ServletException(e);
			}
		}
	}

	/**
	 * Write test run csv data to output stream.
	 *
	 * @param testRunBeans beans to be written to CSV
	 * @param issue test issue containing the test definition
	 * @param byteStream output stream
	 * @param contextPath context
	 * @throws IOException
	 */
	private void writeTestRunBeanToCSV(List<TestRunEntryBean> testRunBeans, Issue issue, ByteArrayOutputStream byteStream,
			String contextPath) throws IOException {
		// The service renders the complete CSV text for the entries and issue. Its bytes are
		// appended to the same buffer that doGet later streams.
		String csvData = testRunExportService.getCSVString(testRunBeans, issue);
		byteStream.write(csvData.toString().getBytes());
	}

	private OutputStream marshallTestBean(TestBean bean) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			Writer writer = new StringWriter();
			JAXBContext context = JAXBContext.newInstance(TestBean.class);
			Marshaller serializer = context.createMarshaller();
			serializer.marshal(bean, outputStream);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return outputStream;
	}

	/**
	 * The checks run in a fixed order: id, type, issue lookup, permission, issue type, license,
	 * then version. Permission comes before the type and license checks, so a caller who cannot
	 * browse the issue gets only the security handling. Each failure writes its own response and
	 * returns null.
	 */
	private ExportRequest validateRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		// Get the issue
		final Long issueId = getIssueId(request);
		if (issueId == null) {
			LOG.error("Issue Id parameter not found in request!");
			send404(request, response);
			return null;
		}

		// Get the export type (CSV, XML)
		final String exportType = getExportType(request);
		if (exportType == null) {
			LOG.error("Export type parameter not found in request!");
			send404(request, response);
			return null;
		}

		// Returns null for an id with no matching issue, which is reported below as a 404 like a
		// missing id.
		Issue issue = issueManager.getIssueObject(issueId);

		// Invalid issue Id/no issue for given Id
		if (issue == null) {
			LOG.error("Issue object not found!");
			send404(request, response);
			return null;
		}

		// Null user means anonymous access; we check permissions in that case
		if (!hasPermissionToViewIssue(getUserName(), issue)) {
			LOG.error("You do not have permissions to view this issue");
			redirectForSecurityBreach(request, response);
			return null;
		}

		// Ensure the issue is a Test or a Test Execution
		if (RavenIssueType.TEST != issueTypeService.getIssueTypeDef(issue.getIssueType())
				&& RavenIssueType.TESTEXECUTION != issueTypeService.getIssueTypeDef(issue.getIssueType())
				&& RavenIssueType.SUBTASKTESTEXECUTION != issueTypeService.getIssueTypeDef(issue.getIssueType())) {
			LOG.error("Issue with id '{}' is not of a Test.", issueId);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, i18nHelper.getText("export-tests-definition.error.not-test"));
			return null;
		}

		// Ensure there is a valid license
		LicenseStatus status = licenseService.getLicenseStatus();
		// An invalid license ends the request with a 400 that carries the license status message
		// as its text.
		if (!status.isValid()) {
			LOG.error(status.getMessage());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, status.getMessage());
			return null;
		}

		// The parameter is used when it is non-blank and made of digits, so "3" gives 3. Values
		// such as "", "-1" or "3a" fall back to the issue's default version from
		// testVersionManager.
		final Integer versionId = Optional.ofNullable(request.getParameter("versionId"))
			.filter(StringUtils::isNotBlank)
			.filter(NumberUtils::isDigits)
			.map(Integer::valueOf)
			.orElseGet(() -> testVersionManager.getDefaultVersionId(issueId));
		return new ExportRequest(issue, exportType, versionId);
	}

	private String getExportType(HttpServletRequest request) {
		return request.getParameter("type");
	}

	/**
	 * Returns null both when "id" is absent and when it does not parse, for example "abc". In both
	 * cases validateRequest answers with a 404.
	 */
	private Long getIssueId(final HttpServletRequest request) {
		final String param = request.getParameter("id");
		if (param == null) {
			return null;
		}

		Long result = null;
		try {
			result = Long.valueOf(param);
		} catch (NumberFormatException e) {
			LOG.error("Error parsing issue id from request", e);
		}
		return result;
	}

	/**
	 * The localized message receives the request path info as its argument.
	 */
	private void send404(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_NOT_FOUND, i18nHelper.getText("export-tests.error.issue-id-not-found", request.getPathInfo()));
	}

	/**
	 * A logged-in user who lacks permission is forwarded to the security breach page with no-cache
	 * headers. An anonymous caller is redirected to the login URL built by Seraph from the current
	 * request.
	 */
	private void redirectForSecurityBreach(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if (getUserName() != null) {
			RequestDispatcher dispatcher = request.getRequestDispatcher("/secure/views/securitybreach.jsp");
			JiraHttpUtils.setNoCacheHeaders(response);
			dispatcher.forward(request, response);
			return;
		} else {
			response.sendRedirect(RedirectUtils.getLoginUrl(request));
		}
	}

	/**
	 * Streams the actual file content to the client.
	 *
	 * @throws IOException in case of i/o error
	 */
	private void streamFileData(final HttpServletRequest request, final HttpServletResponse response, String fileName, ByteArrayOutputStream stream,
			String mimetype) throws IOException {
		// Headers are set after the response stream is obtained but before any byte is copied,
		// because they must precede the body. Copy errors are logged only at debug level and
		// swallowed. Both streams are closed in the finally block whatever happens.
		OutputStream output = null;
		try {
			output = response.getOutputStream();

			// The buffer size is the exact number of bytes that will be copied, so it serves as
			// Content-Length.
			setResponseHeaders(request, response, fileName, stream.size(), mimetype);

			try {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(stream.toByteArray());
				IOUtils.copy(inputStream, output);
				output.flush();
			} catch (IOException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Error serving content to client", e);
				}
			}
		} finally {
			close(stream);
			close(output);
		}
	}

	private void setResponseHeaders(HttpServletRequest request, HttpServletResponse response, String fileName, long attachmentsOutputSize,
			String mimetype) throws IOException {
		// GENERATE THE RESPONSE
		response.setContentType(mimetype);
		response.setContentLength((int) attachmentsOutputSize);
		// The attachment disposition makes the browser save the body under the issue key plus the
		// type's extension, for example ".csv".
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
	}

	/**
	 * Returns null when no user is logged in, which callers treat as anonymous access.
	 */
	protected final String getUserName() {
		// Get the logged in user
		final ApplicationUser loggedinUser = UserUtil.getLoggedInUser();
		return loggedinUser != null ? loggedinUser.getName() : null;
	}

	/**
	 * Accepts null and swallows close errors, logging them only at debug level, so closing never
	 * replaces an earlier outcome with an exception.
	 */
	private static void close(final Closeable resource) {
		try {
			if (resource != null) {
				resource.close();
			}
		} catch (IOException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Error closing streams after serving content", e);
			}
		}
	}

	/**
	 * A null issue is never browsable. A null user name checks BROWSE for the anonymous user. A
	 * name that cannot be resolved throws DataAccessException, which reaches doGet's outer catch
	 * and is rethrown as a ServletException unless it is ignorable.
	 */
	private boolean hasPermissionToViewIssue(final String userName, final Issue issue) throws DataAccessException {
		if (issue == null) {
			return false;
		}

		if (userName == null) {
			ApplicationUser anonymous = null;
			return ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, anonymous);
		}

		final ApplicationUser user = UserUtils.getUser(userName);
		if (user == null) {
			throw new DataAccessException("User '" + userName + "' not found");
		}

		return ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user);
	}

	private void exportTestBeanWithVelocity(final TestBean bean, OutputStream output) throws IOException {
		Map<String, Object> templateParams = Maps.newHashMap();

		templateParams.put("test", bean);

		Writer writer = new OutputStreamWriter(output);
		templateRenderer.render("templates/servlets/resume-editor.vm", templateParams, writer);
		writer.flush();
	}

	/**
	 * Creates a JAXBContext for the bean's runtime class on each call and marshals it with
	 * indentation. The outer writer is closed by try-with-resources, which also closes the given
	 * stream. IOExceptions are logged and swallowed, while JAXBException propagates so doGet can
	 * answer with a 404.
	 */
	private void exportTestBeanWithJAXB(final TestBean bean, OutputStream output) throws JAXBException {
		try (Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
			try (StringWriter sw = new StringWriter()) {
				JAXBContext jc = JAXBContext.newInstance(bean.getClass());
				Marshaller marshaller = jc.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				// The encoding property only affects the XML declaration, because marshalling goes
				// to a StringWriter; the OutputStreamWriter writes the bytes in that same UTF-8.
				marshaller.setProperty(Marshaller.JAXB_ENCODING, "utf-8");
				marshaller.marshal(bean, sw);

				// The marshaller's entity references are kept, so text values with &, < or quotes
				// still give well-formed XML.
				writer.write(sw.toString());
				writer.flush();
			}
		} catch (IOException e) {
			LOG.error("An error occurred while exporting the Test definition to csv", e);
		}
	}

	/**
	 * Carries the validated issue, the raw type parameter and the resolved version id from
	 * validateRequest to doGet. It is built only after every check has passed.
	 */
	private class ExportRequest {
		private Issue issue;
		private String exportType;
		private Integer versionId;

		public ExportRequest(Issue issue, String exportType, Integer versionId) {
			this.issue = issue;
			this.exportType = exportType;
			this.versionId = versionId;
		}

		public Issue getIssue() {
			return issue;
		}

		public String getExportType() {
			return exportType;
		}

		public Integer getVersionId() {
			return versionId;
		}
	}
}
