/*
 * Answers GET testruns at the application root with a 301 redirect to api/testruns/, carrying over
 * each query parameter that was supplied. Every request first passes through the exception and
 * license resource filters. All collaborators arrive through the constructor and are held in final
 * fields. The private helpers match the lookups in the export resource: project browse checks, a
 * saved-filter query limited to Test Execution issues, and test-run retrieval for a test plan or a
 * saved filter.
 */
package com.soldara.raven.rest.api.v2.testrun;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunAdapter;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.PaginationHelper;
import com.soldara.raven.util.MutualTestPlansUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mounted at the root path, so this class owns the bare testruns path, while the redirect target
 * lives under api/.
 */
@Path("/")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@ResourceFilters({ExceptionResponseFilter.class, LicenseCheckFilter.class})
public class LegacyTestRunsRedirectResource {

	private static final Logger logger = LoggerFactory.getLogger(LegacyTestRunsRedirectResource.class);

	private final IssueManager issueManager;
	private final TestRunManager testRunManager;
	private final RavenIssueLinkManager issueLinkManager;
	private final RavenIssueTypeService issueTypeService;
	private final TransportBeanFactory transportBeanFactory;
	private final PaginationHelper paginationHelper;
	private final IssueSearcher issueSearcher;
	private final ActiveObjects activeObjects;
	private final PermissionService permissionService;
	private final I18nHelper i18nHelper;

	public LegacyTestRunsRedirectResource(IssueManager issueManager,
	                                      TestRunManager testRunManager,
	                                      RavenIssueLinkManager issueLinkManager,
	                                      RavenIssueTypeService issueTypeService,
	                                      TransportBeanFactory transportBeanFactory,
	                                      PaginationHelper paginationHelper,
	                                      IssueSearcher issueSearcher,
	                                      I18nHelper i18nHelper,
	                                      ActiveObjects activeObjects,
	                                      PermissionService permissionService) {
		this.issueManager = issueManager;
		this.testRunManager = testRunManager;
		this.issueLinkManager = issueLinkManager;
		this.issueTypeService = issueTypeService;
		this.transportBeanFactory = transportBeanFactory;
		this.paginationHelper = paginationHelper;
		this.issueSearcher = issueSearcher;
		this.i18nHelper = i18nHelper;
		this.activeObjects = activeObjects;
		this.permissionService = permissionService;
	}

	// Points callers of the old endpoint to api/testruns/ with the same query parameters.
	@GET
	@Path("testruns")
	@Produces(MediaType.APPLICATION_JSON)
	public Response redirectTestRuns(@QueryParam("testExecKey") String testExecKey,
	                                 @QueryParam("testKey") String testKey,
	                                 @QueryParam("testPlanKey") String testPlanKey,
	                                 @QueryParam("savedFilterId") String savedFilterId,
	                                 @QueryParam("includeTestFields") String includeTestFields,
	                                 @QueryParam("limit") Integer limit,
	                                 @QueryParam("page") Integer page) throws URISyntaxException {
		// A relative URI. Response.location resolves it against the application base URI, so a
		// request to testruns?testKey=X is sent to <base>/api/testruns/?testKey=X.
		URIBuilder uriBuilder = new URIBuilder("api/testruns/");
		// A parameter is copied only when the client sent it. Absent parameters are left out
		// rather than sent empty, so the target sees the same missing-parameter cases as the
		// original request.
		if (testExecKey != null) {
			uriBuilder.addParameter("testExecKey", testExecKey);
		}
		if (testKey != null) {
			uriBuilder.addParameter("testKey", testKey);
		}
		if (testPlanKey != null) {
			uriBuilder.addParameter("testPlanKey", testPlanKey);
		}
		if (savedFilterId != null) {
			uriBuilder.addParameter("savedFilterId", savedFilterId);
		}
		if (includeTestFields != null) {
			uriBuilder.addParameter("includeTestFields", includeTestFields);
		}
		// page and limit already passed JAX-RS Integer conversion before this method ran, so
		// toString yields plain decimal text.
		if (page != null) {
			uriBuilder.addParameter("page", page.toString());
		}
		if (limit != null) {
			uriBuilder.addParameter("limit", limit.toString());
		}
		// The body text is kept for clients that do not follow redirects; ResponseHelper supplies
		// the cache-control header.
		return Response.status(Response.Status.MOVED_PERMANENTLY)
		               .location(uriBuilder.build())
		               .entity("Endpoint no longer active")
		               .cacheControl(ResponseHelper.noCacheControl)
		               .build();
	}

	// For a key that names no issue, getIssueObject returns null, and hasBrowsePermission turns
	// that into false.
	private boolean canBrowseIssueKey(final String issueKey) {
		final Issue issue = issueManager.getIssueObject(issueKey);
		return hasBrowsePermission(issue);
	}

	private boolean canBrowseIssue(final Issue issue) {
		return hasBrowsePermission(issue);
	}

	// Returns false for a null issue or an issue whose project is null; otherwise the answer comes
	// from permissionService for the issue's project.
	private boolean hasBrowsePermission(@Nullable final Issue issue) {
		return Optional.ofNullable(issue).map(Issue::getProjectObject).map(permissionService::canBrowseProject).orElse(false);
	}

	// defaultAnd makes the two clauses combine with AND, so the query matches only issues of the
	// Test Execution type that are also in the saved filter. Sub-task test executions are not
	// matched, because only the TESTEXECUTION type id is added.
	private JqlClauseBuilder buildTestExecutionSavedFilterClause(final String savedFilterId) {
		final JqlClauseBuilder jqlBuilder = JqlQueryBuilder.newBuilder()
		                                                   .where()
		                                                   .defaultAnd();
		jqlBuilder.issueType(
				issueTypeService.getIssueType(com.soldara.raven.issuetype.RavenIssueType.TESTEXECUTION).getId()
		);
		return jqlBuilder.savedFilter(savedFilterId);
	}

	// Accepts both the normal and the sub-task Test Execution type; a null issue is never a test
	// execution.
	private boolean isTestExecution(final Issue issue) {
		return issue != null &&
				(issueTypeService.isIssueOfType(issue, com.soldara.raven.issuetype.RavenIssueType.TESTEXECUTION) ||
						issueTypeService.isIssueOfType(issue, com.soldara.raven.issuetype.RavenIssueType.SUBTASKTESTEXECUTION));
	}

	// Returns empty when the key does not name a Test Plan issue. Otherwise it returns a list that
	// may be empty: tests linked from the plan within the startAt/endAt window, their runs
	// gathered by MutualTestPlansUtil, and only the runs whose issue the user can browse.
	private Optional<List<TestRun>> findTestRunsForTestPlan(final String testPlanKey, @Nullable Integer startAt, @Nullable Integer endAt) throws LinkException {
		final Issue testPlanIssue = issueManager.getIssueObject(testPlanKey);
		if (testPlanIssue != null && issueTypeService.isIssueOfType(testPlanIssue, com.soldara.raven.issuetype.RavenIssueType.TESTPLAN)) {

			List<Long> testIssues = issueLinkManager.getOutwardIssueLinkObjects(testPlanIssue, RavenIssueLinkType.TESTPLAN_TEST, startAt, endAt, true).stream()
			                                         .map(RavenIssueLink::getTargetIssue)
			                                         .collect(Collectors.toList());

			// The HashSet collapses duplicate issues, so a test linked twice is passed only once.
			Set<Issue> inputIssues = new HashSet<>(issueManager.getIssueObjects(testIssues));
			// Looks up the same key as testPlanIssue again; the id is the one MutualTestPlansUtil
			// uses to pick runs.
			long testPlanIssueId = issueManager.getIssueObject(testPlanKey).getId();


			// Runs whose issue lies in a project the user cannot browse are dropped before
			// conversion to TestRun.
			List<TestRun> runs = MutualTestPlansUtil.getTestRuns(activeObjects, issueManager, testRunManager, inputIssues, testPlanIssueId).stream()
			                                        .filter(t -> canBrowseIssue(t.getIssue()))
			                                        .map(TestRunAdapter::toTestRun)
			                                        .collect(Collectors.toList());

			return Optional.of(runs);
		} else {
			return Optional.empty();
		}
	}

	// The search itself is unlimited; start and end are applied only when runs are fetched for the
	// matched executions. A SearchException is logged and returned as empty, and distinct drops
	// runs that appear more than once.
	private Optional<List<TestRun>> findTestRunsBySavedFilter(final String savedFilterId, @Nullable Integer start, @Nullable Integer end) throws LinkException {
		JqlClauseBuilder clauseBuilder = buildTestExecutionSavedFilterClause(savedFilterId);
		try {
			List<Issue> init = issueSearcher.searchIssues(
					clauseBuilder.buildQuery(),
					UserUtil.getLoggedInUser(),
					PagerFilter.getUnlimitedFilter());
			List<TestRun> testRuns = testRunManager.getTestRunsForExecutions(init, start, end, true)
			                                       .stream()
			                                       .distinct()
			                                       .collect(Collectors.toList());

			return Optional.of(testRuns);
		} catch (SearchException e) {
			logger.error("Failed to search issues for savedFilterId = '{}'", savedFilterId, e);
			return Optional.empty();
		}
	}

}
