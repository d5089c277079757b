/*
 * Serves a project's Test issues as one page of data-table JSON, filtered, sorted and annotated
 * with each test's run status for a chosen analysis version and environment. getTests validates
 * the request, narrows the data-table options with the version, text and component filters, fixes
 * the column indexes and page length, and stores the user's filters. buildTestsBean turns those
 * options into a JQL query and runs it through searchWithFallback and executeSearch. executeSearch
 * puts the analysis group and environment into QueryContext for the search and clears them
 * afterwards. Each returned issue is then rendered column by column and given a TestRunStatusBean.
 */
package com.soldara.raven.rest.internal.project;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.tabpanel.TestIssueBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.TestRunStatusCustomField;
import com.soldara.raven.customfield.bean.TestStatusCustomFieldValue;
import com.soldara.raven.customfield.searchers.query.QueryContext;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.project.ProjectColumnLayoutItem;
import com.soldara.raven.layout.columns.project.test.ProjectTestColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.model.TestType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.SimpleProjectPanelPreferences;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.ProjectUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/project/{projectKey}/test")
public class ProjectTestResource extends BaseProjectResource {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectTestResource.class);
    private final ProjectManager projectManager;
    private final VersionManager versionManager;
    private final RavenIssueTypeService issueTypeService;
    private final RavenCustomFieldValueProvider customFieldValueProvider;
    private final DataTablePreferences dataTablePreferences;
    private final RavenUserPreferences userPreferences;
    private final com.soldara.raven.layout.columns.project.test.ProjectTestColumnLayoutItemRenderer columnItemRenderer;
    private final com.soldara.raven.layout.columns.project.test.ProjectTestColumnLayoutManager columnLayoutManager;
    /**
     * Also handed to the superclass constructor; this copy is what executeSearch runs every query
     * through.
     */
    private final IssueSearcher issueSearcher;

    public ProjectTestResource(LicenseService licenseService, 
            ProjectManager projectManager,
            VersionManager ravenVersionManagerImpl, 
            RavenIssueTypeService issueTypeService,
            RavenCustomFieldValueProvider customFieldValueProvider,
            DataTablePreferences dataTablePreferences,
            RavenUserPreferences userPreferences,
            com.soldara.raven.layout.columns.project.test.ProjectTestColumnLayoutItemRenderer columnItemRenderer,
            ProjectTestColumnLayoutManager columnLayoutManager,
            IssueSearcher issueSearcher) {
        super(licenseService, issueSearcher);
        this.projectManager = projectManager;
        this.versionManager = ravenVersionManagerImpl;
        this.issueTypeService = issueTypeService;
        this.customFieldValueProvider = customFieldValueProvider;
        this.dataTablePreferences = dataTablePreferences;
        this.userPreferences = userPreferences;
        this.columnItemRenderer = columnItemRenderer;
        this.columnLayoutManager = columnLayoutManager;
        this.issueSearcher = issueSearcher;
    }

    /**
     * Answers with 400 when the analysis version is missing, because both the search context and
     * every per-issue status lookup depend on it.
     */
    @GET
    @Path("/")
    @Produces("application/json")
    public Response getTests(@PathParam("projectKey") String projectKey, 
                             @QueryParam("version") String version, 
                             @QueryParam("contains") String contains,
                             @QueryParam("components") String components,
                             @QueryParam("analysisVersion") String queryParamAnalysisVersion,
                             @QueryParam("analysisEnvironment") String queryParamAnalysisEnvironment) {
        LOG.debug("Retrieving Tests for project '{}'", projectKey);
        
        if (projectKey == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        
        if(queryParamAnalysisVersion == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        
        // Options start from the paging and sorting values the inherited readRequestOptions reads
        // from the request; the returned object is kept after each add or set so the filters
        // accumulate.
        DataTableOptions options = readRequestOptions(new DataTableOptions());
        if (StringUtils.isNotEmpty(version)) {
            options = options.addSearchColumn("version", version);
        }
        if (StringUtils.isNotEmpty(contains)) {
            options = options.setSearch(contains);
        }
        if (components != null && !components.isEmpty()) {
            options = options.addSearchColumn("components", components);
        }
        
        // Column definitions for the visible columns, followed by the status column
        List<ColumnLayoutItem> currentLayoutItems = this.columnLayoutManager.getCurrentColumnLayout().getVisibleColumnLayoutItems();
        // Column indexes follow the visible layout order, so three visible columns get 0, 1 and 2,
        // and the status column appended next gets 3.
        final List<AbstractDataTableResource.ColumnDefinition> definitions = IntStream.range(0, currentLayoutItems.size())
				.mapToObj(i -> new AbstractDataTableResource.ColumnDefinition(currentLayoutItems.get(i).getId(), i))
				.collect(Collectors.toList());
        definitions.add(new AbstractDataTableResource.ColumnDefinition(DataTableColumn.STATUS.getColumn().getId(), definitions.size()));
        options = applyColumnDefinitions(options, definitions.toArray(new AbstractDataTableResource.ColumnDefinition[0]));

        // When the request asks to save entries, its page length becomes the stored preference;
        // otherwise a stored length, if any, replaces the length the request asked for.
        if (getRequestParameter("bSsaveEntries") != null && "true".equals(getRequestParameter("bSsaveEntries"))) {
            // User wants to save tablelength
            this.dataTablePreferences.storeEntriesPerPage(options.getPositionLength());
        } else {
            // use the saved table length, if there is one
            Long savedLength = this.dataTablePreferences.getEntriesPerPage();
            if (savedLength != null) {
                options.setPositionLength(savedLength.intValue());
            }
        }

        // Preferences are stored only for a project that resolves, but the search below still runs
        // with the raw key either way.
        Project project = this.projectManager.getProjectObjByKey(projectKey);
        if (project != null) {
            // Save the currently selected filters
            saveUserPreferences(project, version, contains, queryParamAnalysisVersion, queryParamAnalysisEnvironment, components);
        }
        
        DataWrapperBean<TestIssueBean> result = buildTestsBean(projectKey, queryParamAnalysisVersion, queryParamAnalysisEnvironment, options);
        LOG.debug("Found {} Tests", result.getEntries().size());
        return Response.ok(result).build();
    }

    /**
     * Stores the panel filters for the logged-in user; the version becomes a Long, and both "-1"
     * and non-numeric text are stored as null, e.g. "10200" gives 10200, "-1" or "abc" give null.
     */
    private void saveUserPreferences(Project project, String version, String contains, String queryParamAnalysisVersion, 
                                    String queryParamAnalysisEnvironment, String components) {
        Long longVersion = null;
        if (version != null) {
            try {
                longVersion = Long.parseLong(version);
                if (longVersion == -1) {
                    longVersion = null;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        SimpleProjectPanelPreferences prefs = new SimpleProjectPanelPreferences(longVersion, queryParamAnalysisVersion, queryParamAnalysisEnvironment, contains, components);
        this.userPreferences.saveProjectPanelPreferences(UserUtil.getLoggedInUser(), project, prefs);
    }

    /**
     * Builds the JQL from the filters and sort columns, pages it, runs it and maps each issue to a
     * TestIssueBean carrying its rendered column values, test type and run status.
     */
    private DataWrapperBean<TestIssueBean> buildTestsBean(String projectKey, String queryParamAnalysisVersion, String queryParamAnalysisEnvironment, DataTableOptions options) {
        LOG.debug("Preparing JQL Query");
        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        addTestFilters(queryBuilder, RavenIssueType.TEST, projectKey, options);
        addSortOrders(queryBuilder, options);
        Query jqlQuery = queryBuilder.buildQuery();
        
        PagerFilter pager = createPagerFilter(options);

        IssueSearchResults searchResults;
        List<TestIssueBean> entries;
        LOG.debug("JQL Query starting");
        // The project may be null here; executeSearch only reads it for the earliest-unreleased
        // analysis group.
        Project project = this.projectManager.getProjectObjByKey(projectKey);
        searchResults = searchWithFallback(queryParamAnalysisVersion, queryParamAnalysisEnvironment,
                options, jqlQuery, pager, project);
        List<Issue> issues = searchResults.getResults();
        LOG.debug("JQL Query finished");
        // A null result list yields an empty page rather than a failure, and the totals still come
        // from the search results.
        if (issues != null) {
            entries = Lists.newArrayList(issues.stream().
                    map(i -> {
                        Map<String, String> values = new HashMap<>();
                        // Only ProjectColumnLayoutItem entries of the visible layout are rendered,
                        // each stored under its column id.
                        for (ProjectColumnLayoutItem item : Iterables.filter(columnLayoutManager.getCurrentColumnLayout().getVisibleColumnLayoutItems(), ProjectColumnLayoutItem.class)) {
                            String renderedValue = columnItemRenderer.render(item, i);
                            values.put(item.getId(), renderedValue);
                        }
                        
                        TestRunStatusBean testRunStatus = buildTestRunStatus(i, queryParamAnalysisVersion, queryParamAnalysisEnvironment);

                        final TestType testType = customFieldValueProvider.getTestKind(i);
                        // Tests with no test type show "None".
                        final String testTypeName = testType != null ? testType.getName() : "None";
                        return new TestIssueBean(i.getId(), i.getKey(), i.getSummary(), i.getDescription(),
                                testTypeName, values, testRunStatus);
                    }).collect(Collectors.toList()));
        } else {
            entries = Collections.emptyList();
        }
        LOG.debug("Test beans created");
        // The total is passed both as the overall and the filtered count, since the filters are
        // already part of the query.
        return new DataWrapperBean<>(getEcho(), searchResults.getTotal(),
                searchResults.getTotal(), options.getPositionLength(),
                computeDisplayStart(options, searchResults), entries);
    }

    /**
     * Reruns the query from the first page when the requested start lies beyond the results; e.g.
     * total 25, page length 10, start 30 returns nothing, so the first 10 issues are fetched
     * instead. A start equal to the total is not retried.
     */
    private IssueSearchResults searchWithFallback(String queryParamAnalysisVersion, String queryParamAnalysisEnvironment,
                                                  DataTableOptions options, Query jqlQuery, PagerFilter pager,
                                                  Project project) {
        IssueSearchResults results = executeSearch(project, jqlQuery, pager, queryParamAnalysisVersion, queryParamAnalysisEnvironment);
        // If there are issues but the requested start is past them, search again from the first page
        if (results.getResults().isEmpty() && results.getTotal() > 0 && options.getPositionStart() > results.getTotal()) {
            return executeSearch(project, jqlQuery, PagerFilter.newPageAlignedFilter(0, options.getPositionLength()), queryParamAnalysisVersion, queryParamAnalysisEnvironment);
        }
        return results;
    }

    private TestRunStatusBean buildTestRunStatus(Issue i, String queryParamAnalysisVersion, String queryParamAnalysisEnvironment) {
        CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
        if (customField == null) {
            return new TestRunStatusBean(NativeTestRunStatus.TODO);
        }
        
        Version version = resolveVersion(i, queryParamAnalysisVersion);
        TestEnvironment environment;
        if (queryParamAnalysisEnvironment == null) {
            environment = TestEnvironment.createDefault();
        } else {
            environment = TestEnvironment.fromString(queryParamAnalysisEnvironment);
        }
        return ((TestRunStatusCustomField) customField.getCustomFieldType()).createBeanForVersionAndEnvironment(
                (TestStatusCustomFieldValue) customField.getValue(i), version, environment);
    }

    /**
     * Expects a non-null value, which getTests ensures. A numeric value is matched against the ids
     * of the issue's project versions; otherwise, or when no id matches, the upper-cased text is
     * looked up as an AnalysisGroup constant, e.g. "earliest_unreleased" becomes
     * EARLIEST_UNRELEASED. An unmatched id such as "99999" fails that lookup too, so it is logged
     * and null is returned.
     */
    private Version resolveVersion(Issue i, String queryParamAnalysisVersion) {
        Version version = null;
        try {
            Long versionId = Long.parseLong(queryParamAnalysisVersion);
            
            version = (Version) i.getProjectObject().getVersions().stream()
                .filter(v -> v.getId().equals(versionId))
                .findFirst()
                .orElse(null);
        } catch (NumberFormatException ignored) {
        }
        
        if (version == null) {
            try {
                version = AnalysisGroup.valueOf(queryParamAnalysisVersion.toUpperCase()).resolveVersion(i);
            } catch (IllegalArgumentException e1) {
                LOG.error("Error parsing TestRunStatusVersion property value from request", e1);
            }
        }
        return version;
    }

    /**
     * Restricts the query to the project and, when the Test issue type is configured, to that
     * type; the optional filters are then each ANDed on.
     */
    private void addTestFilters(JqlQueryBuilder builder, RavenIssueType issueType, String projectKey, DataTableOptions options) {
        JqlClauseBuilder clauseBuilder = builder.where();
        clauseBuilder.project(projectKey);
        final IssueType jiraIssueType = this.issueTypeService.getIssueType(issueType);
        if (jiraIssueType != null) {
            String testIssueTypeId = jiraIssueType.getId();
            clauseBuilder.and().issueType(testIssueTypeId);
        }

        // Add Version filter
        if (!options.getSearchColumns().isEmpty()) {
            String filterVersion = options.getSearchColumns().get("version");
            if (filterVersion != null && !filterVersion.trim().isEmpty()) {
                // The version filter is matched against the fix version.
                clauseBuilder.and().fixVersion(filterVersion);
            }
        }

        // Add Components filter
        if (!options.getSearchColumns().isEmpty()) {
            String filterComponents = options.getSearchColumns().get("components");
            if (filterComponents != null && !filterComponents.trim().isEmpty()) {
                // Components are comma separated and matched with IN, e.g. "UI,API" gives
                // component in ("UI", "API").
                String[] compNames = filterComponents.split(",");
                clauseBuilder.and().component().in().strings(compNames);
            }
        }

        // Add Search filter
        String searchFilter = options.getSearch();
        if ((searchFilter != null) && (!searchFilter.trim().isEmpty())) {
            // Free text matches either the summary or the issue key itself, grouped so the OR does
            // not loosen the project and type clauses.
            JqlClauseBuilder clause2 = JqlQueryBuilder.newClauseBuilder().summary(searchFilter).or().issue(searchFilter);
            clauseBuilder.and().addClause(clause2.buildClause());
        }
    }

    /**
     * Adds one ORDER BY term per sort column in the map's iteration order, with the direction text
     * parsed by SortOrder.parseString.
     */
    private void addSortOrders(JqlQueryBuilder builder, DataTableOptions options) {
        JqlOrderByBuilder orderByBuilder = builder.orderBy();
        for (Map.Entry<String, String> sortEntry : options.getSortColumns().entrySet()) {
            if ("key".equals(sortEntry.getKey())) {
                orderByBuilder.issueKey(SortOrder.parseString(sortEntry.getValue()));
            } else if ("summary".equals(sortEntry.getKey())) {
                orderByBuilder.summary(SortOrder.parseString(sortEntry.getValue()));
            } else if ("type".equals(sortEntry.getKey())) {
                // "type" and "testrun_status" sort by their custom fields and are skipped when
                // that field is not configured.
                CustomField cf = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
                if (cf != null) {
                    orderByBuilder.addSortForFieldName(cf.getNameKey(),
                    SortOrder.parseString(sortEntry.getValue()), true);
                }
            } else if ("testrun_status".equals(sortEntry.getKey())) {
                CustomField cf = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
                if (cf != null) {
                    orderByBuilder.addSortForFieldName(cf.getNameKey(),
                        SortOrder.parseString(sortEntry.getValue()), true);
                }
            } else { // any other column is sorted by its field name
                orderByBuilder.addSortForFieldName(sortEntry.getKey(),
                    SortOrder.parseString(sortEntry.getValue()), true);
            }
        }
    }

    /**
     * Resolves the analysis version into a group name for QueryContext, sets the environment, runs
     * the search as the logged-in user, and clears the context in finally so the values do not
     * reach later searches. A SearchException is logged and yields IssueSearchResults.EMPTY.
     */
    private IssueSearchResults executeSearch(Project project, Query jqlQuery, PagerFilter pager, String queryParamAnalysisVersion, String queryParamAnalysisEnvironment) {
        ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
        try {
            if(queryParamAnalysisVersion != null) {
                String analysisGroupName = null;
                
                // if a version ID was used to indicate the analysis version instead of an analysis group
                AnalysisGroup analysisGroup = AnalysisGroup.valueByNameOf(queryParamAnalysisVersion);
                // When the value is not a known group name, it is read as a version id and
                // replaced by that version's name; an unknown id or non-numeric text leaves the
                // name null.
                if (analysisGroup == null) {
                    try {
                        Long versionId = Long.parseLong(queryParamAnalysisVersion);
                        Version version = this.versionManager.getVersion(versionId);
                        if (version != null) {
                            analysisGroupName = version.getName();
                        }
                    } catch (NumberFormatException ignored) {
                    }
                } else {
                    // The earliest-unreleased group uses the project's earliest version name, and
                    // first-assigned deliberately passes no name; any other group also leaves it
                    // null.
                    if (analysisGroup == AnalysisGroup.EARLIEST_UNRELEASED) {
                        Version earliestVersion = ProjectUtil.getEarliestVersion(project);
                        analysisGroupName = earliestVersion != null ? earliestVersion.getName() : null;
                    } else if (analysisGroup == AnalysisGroup.FIRST_ASSIGNED) {
                        analysisGroupName = null; 
                    }
                }
                // Set even when the name is null, so the parameter is present whenever an analysis
                // version was given.
                QueryContext.setParameter("analysis_group", analysisGroupName);
            }
            
            if (queryParamAnalysisEnvironment != null) {
                QueryContext.setParameter("analysis_environment", queryParamAnalysisEnvironment);
            }
            return this.issueSearcher.search(jqlQuery, loggedInUser, pager);
        } catch (SearchException e) {
            LOG.error("An error has occurred while searching issues.", e);
        }
        finally {
            QueryContext.clear();
        }
        return IssueSearchResults.EMPTY;
    }

}
