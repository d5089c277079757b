/*
 * Serves one page of a project's test plan issues as data-table JSON. getTestPlans turns the
 * optional query parameters into DataTableOptions, adds one column definition per visible layout
 * column plus a status column, and applies or stores the page length preference. It then saves the
 * filter as the user's panel preferences and hands the options to searchTestPlans. That method
 * builds a JQL query (project, issue type, filters, sort order), runs it paged and maps each issue
 * to a bean holding its rendered field-column values and an execution status bar.
 */
package com.soldara.raven.rest.internal.project;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.tabpanel.TestPlanIssueBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.project.testplan.ProjectTestPlanColumnLayoutItemRenderer;
import com.soldara.raven.layout.columns.project.testplan.ProjectTestPlanColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestSetFieldColumnItem;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.TestPlanProjectPanelPreferences;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.impl.StatusBundleContextResolver;
import com.soldara.raven.util.CustomFieldUtil;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint root for one project's test plans; the project key in the path is passed through to JQL
 * and to the project lookup.
 */
@Path("/project/{projectKey}/testplan")
public class TestPlanResource extends BaseProjectResource {

    private static final Logger log = LoggerFactory.getLogger(TestPlanResource.class);

    private final RavenIssueTypeService          issueTypeService;
    private final DataTablePreferences           dataTablePreferences;
    private final RavenUserPreferences           userPreferences;
    private final ProjectManager                 projectManager;
    /**
     * Turns a visible field column item and an issue into the string shown in that cell.
     */
    private final ProjectTestPlanColumnLayoutItemRenderer testPlanColumnRenderer;
    private final ProjectTestPlanColumnLayoutManager      testPlanColumnLayoutManager;
    private final StatusBundleContextResolver    statusBundleResolver;
    private final ExecutionStatusBeanFactory     execStatusBeanFactory;

    /**
     * licenseService and issueSearcher go to the superclass; the inherited helpers used below
     * (addGlobalParameters, addColumnParameters, createPagerFilter, searchIssues, getEcho,
     * getStartIndex) are expected to rely on them.
     */
    private TestPlanResource(
        final LicenseService licenseService,
        final RavenIssueTypeService issueTypeService,
        final DataTablePreferences dataTablePreferences,
        final RavenUserPreferences userPreferences,
        final ProjectManager projectManager,
        final ProjectTestPlanColumnLayoutItemRenderer testPlanColumnRenderer,
        final ProjectTestPlanColumnLayoutManager testPlanColumnLayoutManager,
        final StatusBundleContextResolver statusBundleResolver,
        final ExecutionStatusBeanFactory execStatusBeanFactory,
        final IssueSearcher issueSearcher
    ) {
        super(licenseService, issueSearcher);
        this.issueTypeService = issueTypeService;
        this.dataTablePreferences = dataTablePreferences;
        this.userPreferences = userPreferences;
        this.projectManager = projectManager;
        this.testPlanColumnRenderer = testPlanColumnRenderer;
        this.testPlanColumnLayoutManager = testPlanColumnLayoutManager;
        this.statusBundleResolver = statusBundleResolver;
        this.execStatusBeanFactory = execStatusBeanFactory;
    }

    /**
     * All query parameters are optional. Each one that is null or empty adds no filter, so a
     * request with only the project key returns every test plan in that project, paged and sorted.
     */
    @GET
    @Path ("/")
    @Produces (MediaType.APPLICATION_JSON)
    public Response getTestPlans(@PathParam ("projectKey") final String projectKey,
                                                                            @QueryParam ("version") final String versionName,
                                                                            @QueryParam ("status") final String status,
                                                                            @QueryParam ("components") final String components,
                                                                            @QueryParam ("contains") final String searchPlans) {


        log.debug("Retrieving Test plans for project '{}'", projectKey);

        // A missing key returns 400 before any options are built or preferences are written.
        if (projectKey == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Add global sorting and pagination parameters
        DataTableOptions defaultOptions = addGlobalParameters(new DataTableOptions());
        // The version goes into the options as raw text and later becomes a fixVersion clause.
        // saveTestPlanPreferences instead keeps it only when it parses as a numeric id.
        if (StringUtils.isNotEmpty(versionName)) {
            defaultOptions = defaultOptions.addSearchColumn("version", versionName);
        }
        if (StringUtils.isNotEmpty(searchPlans)) {
            defaultOptions = defaultOptions.setSearch(searchPlans);
        }
        if (StringUtils.isNotEmpty(status)) {
            defaultOptions = defaultOptions.addSearchColumn("status", status);
        }
        // components stays one comma-separated string here; addProjectClauses splits it into the
        // values of an IN clause.
        if (components != null && !components.isEmpty()) {
            defaultOptions = defaultOptions.addSearchColumn("components", components);
        }

        // One column definition per visible column of the user's layout, plus the status column
        List<ColumnLayoutItem> visibleColumns = testPlanColumnLayoutManager.getColumnLayout(UserUtil.getLoggedInUser())
            .getVisibleColumnLayoutItems();
        // Each definition's index is the column's position in the user's visible layout. The
        // status column is then appended at the next index: with 3 visible columns, status gets
        // index 3.
        List<AbstractDataTableResource.ColumnDefinition> columnDefinitions = IntStream.range(0, visibleColumns.size()).mapToObj(
                index -> new AbstractDataTableResource.ColumnDefinition(visibleColumns.get(index).getId(), index)).collect(Collectors.toList());
        columnDefinitions.add(new AbstractDataTableResource.ColumnDefinition(DataTableColumn.STATUS.getColumn().getId(), columnDefinitions.size()));

        // Append columnDefinitions, globals and sort parameters to the DataTableOptions object
        DataTableOptions options = addColumnParameters(defaultOptions,
                columnDefinitions.toArray(new AbstractDataTableResource.ColumnDefinition[0]));

        // Save DataTable length preferences if requested
        if (getRequestParameter("bSsaveEntries") != null && "true".equals(getRequestParameter("bSsaveEntries"))) {

            // When the client asks to save entries, the length sent with this request becomes the
            // stored page length.
            dataTablePreferences.setPageLength(options.getPositionLength());

        } else {

            // Get the current DataTable length configuration
            Long positionLength = dataTablePreferences.getPageLength();
            // Otherwise a stored page length overrides the length in the request. With nothing
            // stored, the request's own length is kept.
            if (positionLength != null) {

                options.setPositionLength(positionLength.intValue());
            }
        }

        // For an unknown key the project is null and no preferences are saved. The search below
        // still runs with the same key.
        Project project = projectManager.getProjectObjByKey(projectKey);
        if (project != null){
            saveTestPlanPreferences(project, versionName, status, searchPlans, components);
        }

        // options now carries the filters, columns, sort order and the final page length.
        final DataWrapperBean<TestPlanIssueBean> planDataWrapper = searchTestPlans(projectKey, options);

        // The count is the number of plan beans on this page, not the total number of matches.
        log.debug("Found {} Tests", planDataWrapper.getEntries().size());
        return Response.ok(planDataWrapper).build();
    }




    /**
     * Stores the version only as a numeric id. For example "10200" becomes 10200L, while "-1",
     * null and a non-numeric value such as "1.0" become null. Status, contains and components are
     * stored exactly as received, including null.
     */
    private void saveTestPlanPreferences(Project project, String fixVersion, String status, String contains, String components){
        Long versionId = null;
        if (fixVersion != null) {
            try {
                versionId = Long.parseLong(fixVersion);
                // -1 is taken to mean that no version is selected.
                if (versionId == -1L)
                    versionId = null;
            } catch (NumberFormatException e) {
                // not a numeric version id, no version is stored
            }
        }
        TestPlanProjectPanelPreferences preferences = new TestPlanProjectPanelPreferences(versionId, status, contains, components);
        this.userPreferences.setTestPlanProjectPanelPreferences(UserUtil.getLoggedInUser(), project, preferences);
    }


    /**
     * Runs the paged JQL search for test plans and wraps the page of beans together with the
     * totals and paging data the table needs.
     */
    private DataWrapperBean<TestPlanIssueBean> searchTestPlans(final String projectKey, final DataTableOptions options) {

        log.debug("Preparing JQL Query");

        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        // The where clauses must be added before orderBy, because both are taken from the same
        // builder that buildQuery reads.
        addProjectClauses(queryBuilder, RavenIssueType.TESTPLAN, projectKey, options);
        addOrderClauses(queryBuilder, options);

        Query jqlQuery = queryBuilder.buildQuery();
        // The pager filter limits the search to the start and length held in options.
        PagerFilter pagerFilter = createPagerFilter(options);

        log.debug("JQL Query starting");
        IssueSearchResults results = searchIssues(options, jqlQuery, pagerFilter);
        List<Issue> testAlms = results.getResults();
        log.debug("JQL Query finished");

        final List<TestPlanIssueBean> planBeans;
        // When results are null the page is empty, but results.getTotal() is still reported below.
        if (testAlms != null) {

            planBeans = Lists.newArrayList(testAlms.stream()
                .map(testAlm -> {
                    Map<String, String> columnValues = new HashMap<String, String>();
                    // The column layout is read again for every issue. Only visible
                    // TestSetFieldColumnItem columns are rendered, so any other visible column
                    // gets no entry in columnValues.
                    Iterable<TestSetFieldColumnItem> fieldColumns =Iterables.filter(testPlanColumnLayoutManager
                        .getColumnLayout(UserUtil.getLoggedInUser()).getVisibleColumnLayoutItems(), TestSetFieldColumnItem.class);
                    for (TestSetFieldColumnItem c : fieldColumns) {
                        String columnValue = testPlanColumnRenderer.render(c, testAlm);
                        columnValues.put(c.getId(), columnValue);
                    }
                    // When the TESTPLAN_STATUS custom field cannot be found, every bean gets
                    // ExecStatusBarBean.EMPTY.
                    final ExecStatusBarBean testExecStatusBar = getExecStatusBar(testAlm, CustomFieldUtil.getCustomField(
                            CustomFieldKey.TESTPLAN_STATUS));
                    return new TestPlanIssueBean(testAlm.getId(), testAlm.getKey(), testAlm.getSummary(), testAlm.getDescription(),
                        columnValues, testExecStatusBar);
                })
                .collect(Collectors.toList()));

        } else {

            planBeans = Collections.emptyList();
        }

        log.debug("Test beans created");
        // The total is passed both as the overall count and as the filtered count. The page length
        // is the one that may have been replaced by the stored preference.
        return new DataWrapperBean<TestPlanIssueBean>(
                getEcho(), results.getTotal(), results.getTotal(),
                options.getPositionLength().intValue(),
                getStartIndex(options, results),
                planBeans
        );
    }

    /**
     * The custom field is only checked for null and is not passed to the factory, which builds the
     * bar from the issue alone.
     */
    private ExecStatusBarBean getExecStatusBar(final Issue execution, final CustomField customFieldStatus) {

        return (customFieldStatus == null ? ExecStatusBarBean.EMPTY : execStatusBeanFactory.createStatusBar(execution));
    }

    /**
     * Every condition is joined with AND. For example, project ABC with version "1.0" and
     * components "UI,API" gives project = ABC AND issuetype = <id> AND fixVersion = 1.0 AND
     * component in (UI, API).
     */
    private void addProjectClauses(final JqlQueryBuilder queryBuilder, final RavenIssueType raventype ,final String projectKey, final DataTableOptions options) {

        JqlClauseBuilder jqlClauseBuilder = queryBuilder.where();

        jqlClauseBuilder.project(projectKey);
        IssueType issueType = issueTypeService.getIssueType(raventype);
        // When no issue type is configured for the Raven type, the query matches all issue types
        // in the project.
        if (issueType != null) {

            String id = issueType.getId();
            jqlClauseBuilder.and().issueType(id);
        }

        // Each search column is used only when it is present and not blank after trimming.
        if (!options.getSearchColumns().isEmpty()) {
            final String fixVersion = options.getSearchColumns().get("version");
            if (fixVersion != null && !fixVersion.trim().isEmpty()) {

                jqlClauseBuilder.and().fixVersion(fixVersion);
            }
        }

        if(!options.getSearchColumns().isEmpty()) {
            final String status = options.getSearchColumns().get("status");
            if (status != null && !status.trim().isEmpty()) {
                jqlClauseBuilder.and().status(status);
            }
        }

        if (!options.getSearchColumns().isEmpty()) {
            final String components = options.getSearchColumns().get("components");
            if (components != null && !components.trim().isEmpty()) {
                // The string is split on commas as is, and each part goes into the IN list without
                // trimming.
                jqlClauseBuilder.and().component().in().strings(components.split(","));
            }
        }

        // Free text matches either the summary or the issue key. The two tests are built as one
        // separate clause, so the OR stays grouped inside the AND chain.
        final String filter = options.getSearch();
        if (filter != null && !filter.trim().isEmpty()) {

            JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder()
                .summary(filter).or().issue(filter);
            jqlClauseBuilder.and().addClause(builder.buildClause());
        }
    }

    /**
     * Adds one sort per entry in the order the sort-column map iterates. Built-in sorts are used
     * for key and summary, custom fields for type and status, and any other key is passed through
     * as a field name.
     */
    private void addOrderClauses(final JqlQueryBuilder queryBuilder, final DataTableOptions options) {

        JqlOrderByBuilder orderByBuilder = queryBuilder.orderBy();

        for(Map.Entry<String, String> orderByClauses : options.getSortColumns().entrySet()) {

            if ("key".equals(orderByClauses.getKey())) {
                orderByBuilder.issueKey(SortOrder.parseString(orderByClauses.getValue()));

            } else if ("summary".equals(orderByClauses.getKey())) {
                orderByBuilder.summary(SortOrder.parseString(orderByClauses.getValue()));
            }
            else if ("type".equals(orderByClauses.getKey())) {
                // "type" sorts by the TEST_TYPE custom field. When that field is missing, this
                // sort is dropped.
                final CustomField customFieldStatus = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
                if (customFieldStatus != null) {
                    orderByBuilder.addSortForFieldName(customFieldStatus.getNameKey(), SortOrder.parseString(orderByClauses.getValue()), true);
                }
            }
            else if ("status".equals(orderByClauses.getKey())) {
                // "status" sorts by the TEST_RUN_STATUS custom field, not by the issue's workflow
                // status. When that field is missing, this sort is dropped.
                final CustomField customFieldStatus = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_RUN_STATUS);
                if (customFieldStatus != null) {
                    orderByBuilder.addSortForFieldName(customFieldStatus.getNameKey(), SortOrder.parseString(orderByClauses.getValue()), true);
                }
            }
            else {
                // Any other column id is used as the JQL field name, with the direction parsed
                // from the map value.
                orderByBuilder.addSortForFieldName(orderByClauses.getKey(), SortOrder.parseString(orderByClauses.getValue()), true);
            }
        }
    }
}
