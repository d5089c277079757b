/*
 * Exposes the issue-search REST endpoints behind a data table. They read, save and restore a
 * user's column layout per issue type, list component names and versions, run a paged JQL search,
 * and strip ORDER BY from JQL. Every public endpoint first calls the inherited checkLicense and
 * returns its response as-is when one is present. The column endpoints resolve the issue type
 * through parseIssueType, which turns an unknown name into a ready 400 on the right side of an
 * Either. The search endpoint reads the same visible column layout to number its sort columns and
 * to render each issue into a row map keyed by column id plus "key".
 */
package com.soldara.raven.rest.internal;

import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;

import io.atlassian.fugue.Either;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.beans.ColumnLayoutBean;
import com.soldara.raven.layout.columns.beans.ColumnLayoutItemBean;
import com.soldara.raven.layout.columns.issuesearch.IssueSearchColumnLayoutItem;
import com.soldara.raven.layout.columns.issuesearch.impl.IssueSearchColumnLayoutManagerImpl;
import com.soldara.raven.layout.columns.project.ProjectGenericItemRenderer;
import com.soldara.raven.layout.columns.testexec.NativeTestExecTestColumnLayoutItem;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.rest.internal.beans.ComponentBean;
import com.soldara.raven.rest.internal.beans.JqlSanitizeBean;
import com.soldara.raven.rest.internal.beans.VersionBean;
import com.soldara.raven.rest.internal.testexecution.TestExecutionTestsType;
import com.soldara.raven.service.RavenFieldSearchService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.NumberUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IdSearchResults;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("issue/search")
public class IssueSearchResource extends AbstractDataTableResource {

	private static final Logger LOG = LoggerFactory.getLogger(IssueSearchResource.class);
	/**
	 * Parses the caller's JQL in search, as the current user.
	 */
	private final SearchService searchService;
	private final I18nHelper i18n;
	private final RavenConfigurationService configurationService;
	/**
	 * Runs both the key-only search and the paged full-issue search; it is also handed to the base
	 * class.
	 */
	private final IssueSearcher issueSearcher;
	/**
	 * Per-user, per-issue-type column layout store. getColumns, getHeader and search read it, and
	 * saveColumns and restoreColumns write it.
	 */
	private final IssueSearchColumnLayoutManagerImpl columnLayoutManager;
	/**
	 * Renders the cell values of search columns and the test version shown on the test-execution
	 * tab.
	 */
	private final ProjectGenericItemRenderer projectRenderer;
	private final VersionManager versionManager;
	private final JqlQueryParser queryParser;
	private final JqlStringSupport jqlStringSupport;
	private final RavenFieldSearchService fieldSearchService;
	private final TestVersionManager testVersionManager;

	public IssueSearchResource(LicenseService licenseService, SearchService searchService, I18nHelper i18n,
							   RavenConfigurationService configurationService, IssueSearcher issueSearcher,
							   IssueSearchColumnLayoutManagerImpl columnLayoutManager,
							   ProjectGenericItemRenderer projectRenderer,
							   VersionManager versionManager, JqlQueryParser queryParser,
							   JqlStringSupport jqlStringSupport, RavenFieldSearchService fieldSearchService,
							   TestVersionManager testVersionManager) {
		// The base class receives the licence service and the searcher. The inherited
		// checkLicense, readPaging, readSorting and getDrawCounter are used below.
		super(licenseService, issueSearcher);
		this.searchService = searchService;
		this.i18n = i18n;
		this.configurationService = configurationService;
		this.issueSearcher = issueSearcher;
		this.columnLayoutManager = columnLayoutManager;
		this.projectRenderer = projectRenderer;
		this.versionManager = versionManager;
		this.queryParser = queryParser;
		this.jqlStringSupport = jqlStringSupport;
		this.fieldSearchService = fieldSearchService;
		this.testVersionManager = testVersionManager;
	}

	@GET
	@Path("/columns")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getColumns(@QueryParam("issueType") String issueTypeStr, @QueryParam("action") String action) {
		Optional<Response> licenseCheck = checkLicense();
		if (licenseCheck.isPresent()) return licenseCheck.get();
		// An absent or unknown action gives a null filterBy, which is passed to the layout manager
		// as-is.
		TestExecutionTestsType filterBy = TestExecutionTestsType.getByName(action).orElse(null);

		// The user is null when nobody is logged in and is handed on unchanged.
		ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
		Either<RavenIssueType, Response> issueTypeEither = parseIssueType(issueTypeStr);
		// For an unknown issue type, the 400 prepared by parseIssueType is returned unchanged.
		if (issueTypeEither.isRight()) return issueTypeEither.right().get();
		RavenIssueType issueType = issueTypeEither.left().get();

		ColumnLayout columnLayout = columnLayoutManager.getColumnLayout(user, issueType, filterBy);

		return Response.ok(toLayoutBean(columnLayout))
				.cacheControl(noCacheControl)
				.type(MediaType.APPLICATION_JSON)
				.build();
	}

	@POST
	@Path("/columns")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveColumns(@QueryParam("issueType") String issueTypeStr, ColumnLayoutBean columnLayoutBean,
								@QueryParam("action") String action) {
		Optional<Response> licenseCheck = checkLicense();
		if (licenseCheck.isPresent()) return licenseCheck.get();

		ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
		Either<RavenIssueType, Response> issueTypeEither = parseIssueType(issueTypeStr);
		if (issueTypeEither.isRight()) return issueTypeEither.right().get();
		RavenIssueType issueType = issueTypeEither.left().get();

		// Only the ids of the posted visible columns are kept; names, labels and the available
		// list in the bean play no part.
		List<String> columnIds = columnLayoutBean.getVisibleColumnLayoutItems().stream()
				.map(ColumnLayoutItemBean::getId)
				.collect(Collectors.toList());

		// An empty visible list resets the type's layout to its default rather than saving an
		// empty one. The action parameter is read only on the save branch.
		if (CollectionUtils.isEmpty(columnIds)) {
			columnLayoutManager.resetColumnLayout(user, issueType);
		} else {
			TestExecutionTestsType filterBy = TestExecutionTestsType.getByName(action).orElse(null);
			columnLayoutManager.saveColumnLayout(user, columnIds, issueType, filterBy);
		}

		return Response.ok()
				.cacheControl(noCacheControl)
				.type(MediaType.APPLICATION_JSON)
				.build();
	}

	@POST
	@Path("/columns/restore")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response restoreColumns(@QueryParam("issueType") String issueTypeStr, @QueryParam("action") String action) {
		Optional<Response> licenseCheck = checkLicense();
		if (licenseCheck.isPresent()) return licenseCheck.get();
		TestExecutionTestsType filterBy = TestExecutionTestsType.getByName(action).orElse(null);

		ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
		Either<RavenIssueType, Response> issueTypeEither = parseIssueType(issueTypeStr);
		if (issueTypeEither.isRight()) return issueTypeEither.right().get();
		RavenIssueType issueType = issueTypeEither.left().get();

		// Reset takes no action filter. The layout is then read again with filterBy, so the
		// response shows the restored columns for that tab.
		columnLayoutManager.resetColumnLayout(user, issueType);

		return Response.ok(toLayoutBean(columnLayoutManager.getColumnLayout(user, issueType, filterBy)))
				.cacheControl(noCacheControl)
				.type(MediaType.APPLICATION_JSON)
				.build();
	}

	@GET
	@Path("/header")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHeader(@QueryParam("issueType") String issueTypeStr) {
		Optional<Response> licenseCheck = checkLicense();
		if (licenseCheck.isPresent()) return licenseCheck.get();

		ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
		Either<RavenIssueType, Response> issueTypeEither = parseIssueType(issueTypeStr);
		if (issueTypeEither.isRight()) return issueTypeEither.right().get();
		RavenIssueType issueType = issueTypeEither.left().get();

		// The header comes from the issue-type layout, which takes no action filter. Only visible
		// columns are returned, with no available list.
		ColumnLayout columnLayout = columnLayoutManager.getIssueTypeColumnLayout(user, issueType);
        List<ColumnLayoutItemBean> columnHeader = columnLayout.getVisibleColumnLayoutItems().stream()
				.map(this::toItemBean)
				.collect(Collectors.toList());
		return Response.ok(columnHeader)
				.cacheControl(noCacheControl)
				.type(MediaType.APPLICATION_JSON)
				.build();
	}
	
	@GET
	@Path("/components/all")
	public Response getComponents(@QueryParam("projects") final List<String> projects) {
		Optional<Response> licenseCheck = checkLicense();
		if (licenseCheck.isPresent()) return licenseCheck.get();

		// A null list is rejected. Blank entries and those NumberUtils.toLong cannot convert are
		// dropped below, so ["10000", " "] becomes {10000}.
		if (projects == null) {
			return errorResponse(Response.Status.BAD_REQUEST, "No projects obtained");
		}
		Set<Long> projectIdsSet = projects.stream()
										  .filter(StringUtils::isNotBlank)
										  .map(NumberUtils::toLong)
										  .filter(Optional::isPresent)
										  .map(Optional::get)
										  .collect(Collectors.toSet());

		ServiceResultBean serviceResult = fieldSearchService.findComponentsByProjectIds(projectIdsSet);
		if (serviceResult.hasErrors()) {
			return errorResponse(serviceResult.getHttpStatusCode(), serviceResult.getErrorMessages());
		}

		// The result is cast to a list of ComponentBean. Names are gathered into a set, so a
		// component name used in several projects appears once.
		Set<String> components = ((List<ComponentBean>) serviceResult.getResult())
									 .stream()
									 .map(ComponentBean::getComponentName)
									 .collect(Collectors.toSet());

		return Response.ok(components)
					   .cacheControl(noCacheControl)
					   .type(MediaType.APPLICATION_JSON)
					   .build();
	}
	
	@GET
	@Path("/versions/all")
	public Response getVersions() {
		Optional<Response> licenseCheck = checkLicense();
		if (licenseCheck.isPresent()) return licenseCheck.get();

		// Maps project id to project for the whole stream, so a project that is found is fetched
		// through Version.getProject only once, however many versions it has.
		Map<Long, Project> projectCache = new HashMap<>();
		// A null version collection counts as empty. Versions lacking a name, a project id or a
		// resolvable project are dropped, and the rest are sorted by project key and then by
		// version name.
		List<VersionBean> versions = Optional.ofNullable(versionManager.getAllVersions()).orElse(Collections.emptySet()).stream()
		.map(v -> toVersionBean(v, projectCache))
		.filter(Objects::nonNull)
		.sorted(Comparator.comparing(VersionBean::getProjectKey).thenComparing(VersionBean::getVersionName)).collect(Collectors.toList());

		return Response.ok(versions).cacheControl(noCacheControl).build();
	}

	private VersionBean toVersionBean(Version v, Map<Long, Project> projectCache) {
		String versionName = v.getName();
		Long projectId = v.getProjectId();
		if(versionName == null || projectId == null) {
			return null;
		}
		// computeIfAbsent stores nothing when the lookup gives null, so an unresolvable project is
		// looked up again for each of its versions.
		Project project = projectCache.computeIfAbsent(projectId, key -> v.getProject());
		return Objects.isNull(project) ? null :
										 new VersionBean(project.getName(), project.getKey(), versionName);
	}

	@NotNull
	private ColumnLayoutItemBean toItemBean(ColumnLayoutItem columnLayoutItem) {
		return new ColumnLayoutItemBean(columnLayoutItem.getId(), columnLayoutItem.getName(),
																	columnLayoutItem.getColumnHeaderLabel(),
																	columnLayoutItem.isSortable());
	}

	@NotNull
	private ColumnLayoutBean toLayoutBean(ColumnLayout columnLayout) {
		// Both the visible and the available lists keep the layout's order and use the same
		// item-to-bean mapping as the header endpoint.
		List<ColumnLayoutItemBean> columnHeader = columnLayout.getVisibleColumnLayoutItems().stream()
				.map(this::toItemBean)
				.collect(Collectors.toList());
		List<ColumnLayoutItemBean> availableColumns = columnLayout.getAvailableColumnLayoutItems().stream()
				.map(this::toItemBean)
				.collect(Collectors.toList());
		return new ColumnLayoutBean(columnHeader, availableColumns);
	}

	/**
	 * Fetches only issue keys, not full issues. search calls it with an unlimited pager to get
	 * every matching key.
	 */
	private List<String> searchKeys(Query query, ApplicationUser user, PagerFilter pager) throws SearchException {
		IdSearchResults<String> keysOnly = issueSearcher.searchKeys(query, user, pager);
		return keysOnly.getResults();
	}

	@GET
	@Path("/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response search(@QueryParam("jql") String jql,
						   @QueryParam("issueType") String issueTypeStr,
						   @QueryParam("hideUnexecutableTests")  String hideUnexecutableTests,
						   @QueryParam("action") String action) {
		Optional<Response> licenseCheck = checkLicense();
		if (licenseCheck.isPresent()) return licenseCheck.get();

		// Both jql and issueType must be non-blank. The localised message is only logged, and the
		// 400 goes out with an empty body.
		if (StringUtils.isAnyBlank(jql, issueTypeStr)) {
			String errorMsg = i18n.getText("dialogs.issueselector.jql.error");
			LOG.error(errorMsg);
			return errorResponse(Response.Status.BAD_REQUEST, "");
		}

		ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);

		RavenIssueType issueType = RavenIssueType.valueOf(issueTypeStr);
		TestExecutionTestsType filterBy = TestExecutionTestsType.getByName(action).orElse(null);

		ColumnLayout columnLayout = columnLayoutManager.getColumnLayout(user, issueType, filterBy);

		// Visible columns are numbered from 1 in display order, so [Key, Summary, Status] give
		// (Key,1), (Summary,2), (Status,3). These definitions go to readSorting together with the
		// paging read from the request.
		ColumnDefinition[] columns = IntStream.range(0, columnLayout.getVisibleColumnLayoutItems().size())
				.mapToObj(i -> new ColumnDefinition(columnLayout.getVisibleColumnLayoutItems().get(i).getName(), i + 1))
				.toArray(ColumnDefinition[]::new);

		DataTableOptions dtOptions = readSorting(readPaging(new DataTableOptions()), columns);

		if (dtOptions.getPositionLength() == null && dtOptions.getPositionStart() == null) {
			return null;
		}

		// Converts the table's start and length into Jira's pager; see toPagerFilter for the
		// cases.
		PagerFilter pagerFilter = toPagerFilter(dtOptions);

		try {
			// Only the exact string "true" turns hiding on; "TRUE" or "1" leave it off.
			boolean hideUnexecutable = "true".equals(hideUnexecutableTests);
			LOG.debug("Executing JQL query - {}", jql);

			// Parse errors are returned as a 400 with the error collection rendered as text.
			SearchService.ParseResult result = searchService.parseQuery(user, jql);
			if (!result.isValid()) {
				return errorResponse(Response.Status.BAD_REQUEST, result.getErrors().toString());
			}

			// The builder starts from the parsed query, so the status exclusion and sort clauses
			// are added to the user's own where clause and ordering.
			JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder(result.getQuery());
			if (hideUnexecutable) {
				List<String> unexecutableStatusNames = configurationService.getUnexecutableStatuses()
						.stream()
						.map(IssueConstant::getName)
						.collect(Collectors.toList());
				// Configured unexecutable statuses are excluded by name through an AND-ed "status
				// NOT IN" clause; with none configured the query stays as parsed.
				if (unexecutableStatusNames != null && !unexecutableStatusNames.isEmpty()) {
					queryBuilder.where().defaultAnd().status().notIn(unexecutableStatusNames.toArray(new String[0]));
				}
			}

			// Set order by clause
			if (dtOptions.getSortColumns() != null && !dtOptions.getSortColumns().isEmpty()) {
				// Sort columns are appended in the map's iteration order after any ORDER BY
				// already in the JQL. SortOrder.parseString turns the direction text into ASC or
				// DESC.
				for (Map.Entry<String, String> orderBy : dtOptions.getSortColumns().entrySet()) {
					queryBuilder.orderBy().add(orderBy.getKey(), SortOrder.parseString(orderBy.getValue()));
				}
			}

			// The first search fetches every matching key, unpaged and with the same query and
			// ordering, for the response meta. The second search fetches only the requested page
			// of full issues.
			List<String> keys = searchKeys(queryBuilder.buildQuery(), user, PagerFilter.getUnlimitedFilter());

			// final search
			IssueSearchResults search = issueSearcher.search(queryBuilder.buildQuery(), user, pagerFilter);

			List<Map<String, String>> issues = search.getResults()
					.stream()
					.map(i -> toRowMap(columnLayout, i, filterBy))
					.collect(Collectors.toList());

			// search.getTotal() fills both count arguments, and the requested length and start are
			// echoed back with the draw counter.
			DataWrapperBean<Map<String, String>> dw = new DataWrapperBean<>(
					getDrawCounter(),
					search.getTotal(),
					search.getTotal(),
					dtOptions.getPositionLength(),
					dtOptions.getPositionStart(),
					issues
			);

			dw.setMeta(keys);

			return Response.ok(dw)
					.cacheControl(noCacheControl)
					.type(MediaType.APPLICATION_JSON)
					.build();
		} catch (SearchException e) {
			LOG.error("Error searching for issues", e);
			return errorResponse(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * No length means an unlimited pager, and a length without a start begins at 0. For example,
	 * start 50 and length 25 give newPageAlignedFilter(50, 25), while a null start with length 25
	 * gives newPageAlignedFilter(0, 25).
	 */
	private PagerFilter toPagerFilter(DataTableOptions options) {
		return options.getPositionLength() == null ? PagerFilter.getUnlimitedFilter() :
					   options.getPositionStart() == null ? PagerFilter.newPageAlignedFilter(0, options.getPositionLength()) :
							   PagerFilter.newPageAlignedFilter(options.getPositionStart(), options.getPositionLength());
	}

	private Map<String, String> toRowMap(ColumnLayout columnLayout, Issue jiraIssue, TestExecutionTestsType testExecDetailsPageTabType) {
		// Only IssueSearchColumnLayoutItem columns are rendered here. A column whose renderer
		// returns an empty Optional is left out of the row, not given an empty string.
		Stream<Pair<String, String>> fieldValuesTuple = columnLayout.getVisibleColumnLayoutItems().stream()
							.filter(IssueSearchColumnLayoutItem.class::isInstance)
							.map(IssueSearchColumnLayoutItem.class::cast)
							.map(i -> Pair.of(i.getId(), projectRenderer.renderColumnValue(i, jiraIssue)))
							.filter(p -> p.getRight().isPresent())
							.map(p -> Pair.of(p.getLeft(), p.getRight().get()));
		// A row is assembled as rendered fields, then test-execution extras, then the key. toMap
		// keeps the first value on a duplicate id and LinkedHashMap keeps this order, so a column
		// with id "key" would take precedence over the issue key.
		return Stream.of(
				fieldValuesTuple,
				extraColumns(columnLayout, jiraIssue, testExecDetailsPageTabType),
				Stream.of(Pair.of("key", jiraIssue.getKey()))
		).flatMap(Function.identity())
		.collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (s1, s2) -> s1, LinkedHashMap::new));
	}

	private Stream<Pair<String, String>> extraColumns(ColumnLayout columnLayout, Issue jiraIssue, TestExecutionTestsType testExecDetailsPageTabType) {
		// Extra columns apply only to the TEST_EXECUTION_TESTS action; any other action, or none,
		// adds nothing.
		if (TestExecutionTestsType.TEST_EXECUTION_TESTS != testExecDetailsPageTabType) return Stream.empty();
		return columnLayout.getVisibleColumnLayoutItems().stream()
				.filter(NativeTestExecTestColumnLayoutItem.class::isInstance)
				.map(NativeTestExecTestColumnLayoutItem.class::cast)
				.map(i -> Pair.of(i.getId(), testVersionValue(jiraIssue, i)))
				.filter(p -> p.getRight().isPresent())
				.map(p -> Pair.of(p.getLeft(), p.getRight().get()));
	}

	private Optional<String> testVersionValue(Issue jiraIssue, NativeTestExecTestColumnLayoutItem testVersionColumn) {
		Optional<String> testVersionOpt = Optional.empty();

		// Only the TEST_VERSION item yields a value. Every other native item gives empty and is
		// dropped by the caller's filter.
		if (testVersionColumn == NativeTestExecTestColumnLayoutItem.TEST_VERSION) {
			testVersionOpt = projectRenderer.renderTestVersion(jiraIssue);
		}
		return testVersionOpt;
	}

	/**
	 * The left side carries the parsed type and the right side a ready 400 response. valueOf
	 * matches the exact constant name, so "test" is rejected while "TEST" is accepted.
	 */
	private Either<RavenIssueType, Response> parseIssueType(String issueTypeStr) {
		try {
			return Either.left(RavenIssueType.valueOf(issueTypeStr));
		} catch (IllegalArgumentException e) {
			String errorMsg = i18n.getText("editissue.error.issue.type.mismatch");
			return Either.right(errorResponse(Response.Status.BAD_REQUEST, errorMsg));
		}
	}

	@GET
	@Path("/sanitizeUnorderable")
	@Produces(MediaType.APPLICATION_JSON)
	public Response sanitizeJql(@QueryParam("jql") String jql) {
		Optional<Response> licenseCheck = checkLicense();
		if (licenseCheck.isPresent()) return licenseCheck.get();
		// Blank JQL is returned as an ok bean without parsing.
		if (StringUtils.isBlank(jql)) return Response.ok(JqlSanitizeBean.ok(jql)).build();
		try {
			Query parsedQuery = queryParser.parseQuery(jql);
			// JQL without ORDER BY comes back as typed. Otherwise the query is rebuilt from its
			// where clause alone, regenerated as a string and paired with a warning text.
			if (CollectionUtils.isEmpty(parsedQuery.getOrderByClause().getSearchSorts()))
				return Response.ok(JqlSanitizeBean.ok(jql)).build();
			JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
			// JQL made of only an ORDER BY has no where clause, so the sanitized result is an
			// empty query.
			if (parsedQuery.getWhereClause() != null)
				queryBuilder.where().addClause(parsedQuery.getWhereClause());
			Query query = queryBuilder.buildQuery();
			return Response.ok(JqlSanitizeBean.sanitized(jqlStringSupport.generateJqlString(query),
					i18n.getText("raven.warning.ignore-order-by-clause"))).build();
		} catch (JqlParseException e) {
			LOG.error("error parsing JQL", e);
			return Response.ok(JqlSanitizeBean.error(jql, i18n.getText("raven.error.jql.parsing", jql))).build();
		}
	}
}
