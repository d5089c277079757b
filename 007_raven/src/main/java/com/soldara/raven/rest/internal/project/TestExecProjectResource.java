package com.soldara.raven.rest.internal.project;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.tabpanel.TestExecIssueBean;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.bean.TestExecStatusCustomFieldValue;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.datatable.column.DataTableColumn;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.project.ProjectColumnLayoutItem;
import com.soldara.raven.layout.columns.project.testexecution.ProjectTestExecColumnLayoutItemRenderer;
import com.soldara.raven.layout.columns.project.testexecution.ProjectTestExecColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.TestExecProjectPanelPreferences;
import com.soldara.raven.rest.internal.AbstractDataTableResource.ColumnDefinition;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.JQLUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearchResults;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * REST resource for a project's Test Execution table, which lists issues of the test execution and
 * sub-task test execution types. It is driven by datatable request parameters plus the query
 * parameters of this path.
 */
@Path("/project/{projectKey}/testexec")
public class TestExecProjectResource extends BaseProjectResource {

    private static final Logger LOG = LoggerFactory.getLogger(TestExecProjectResource.class);

    // Services
    private final RavenIssueTypeService issueTypeService;
    private final DataTablePreferences tablePreferences;
    private final RavenUserPreferences userPreferences;
    private final ProjectManager projectManager;
    private final TestStatusManager statusManager;
    private final ProjectTestExecColumnLayoutItemRenderer columnItemRenderer;
    private final ProjectTestExecColumnLayoutManager columnLayoutManager;
    private final ExecutionStatusBeanFactory statusBeanFactory;

    /**
     * TestExecProjectResource Constructor.
     * 
     * @param licenseService the license service
     * @param issueTypeService the ravenIssueType service
     * @param tablePreferences the dataTable preferences
     * @param userPreferences the ravenUserPreferences
     * @param projectManager the jira project Manager
     * @param statusManager the status manager
     * @param columnItemRenderer Project Test Execution column layout renderer
     * @param columnLayoutManager Project Test Execution column layout manager
     * @param statusBeanFactory the statusBarBeanFactory
     * @param searcher the issueSearcher
     */
    private TestExecProjectResource(final LicenseService licenseService,
            final RavenIssueTypeService issueTypeService,
            final DataTablePreferences tablePreferences,
            final RavenUserPreferences userPreferences,
            final ProjectManager projectManager,
            final TestStatusManager statusManager,
            final ProjectTestExecColumnLayoutItemRenderer columnItemRenderer,
            final ProjectTestExecColumnLayoutManager columnLayoutManager,
            final ExecutionStatusBeanFactory statusBeanFactory,
            final IssueSearcher searcher) {
        super(licenseService, searcher);
        this.issueTypeService = issueTypeService;
        this.tablePreferences = tablePreferences;
        this.userPreferences = userPreferences;
        this.projectManager = projectManager;
        this.statusManager = statusManager;
        this.columnItemRenderer = columnItemRenderer;
        this.columnLayoutManager = columnLayoutManager;
        this.statusBeanFactory = statusBeanFactory;
    }

    @GET
    @Path("/")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getTestExecutions(@PathParam("projectKey") final String projectKey,
                                      @QueryParam("version") final String version,
                                      @QueryParam("revision") final String revision,
                                      @QueryParam("status") final String status,
                                      @QueryParam("components") final String components,
                                      @QueryParam("testEnvironments") final String testEnvironments,
                                      @QueryParam("contains") final String contains) {
        // A missing project key is rejected before anything else runs, so no preferences are saved
        // and no search is made for it.
        LOG.debug("Retrieving Test Executions for project {}'", projectKey);
        if (projectKey == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // Parse the datatable params
        DataTableOptions options = parseDataTableOptions(new DataTableOptions());

        // default filter directly specified params
        if (StringUtils.isNotEmpty(version)) {
            // Explicit query parameters are added after the datatable parameters are parsed. When
            // both carry a value for the same search column, the value set here is the one
            // addSearchColumn holds last.
            options = options.addSearchColumn("version", version);
        }
        if (StringUtils.isNotEmpty(revision)) {
            options = options.addSearchColumn("revision", revision);
        }
        if (StringUtils.isNotEmpty(status)) {
            options = options.addSearchColumn("status", status);
        }
        // An empty string is treated the same as an absent parameter. Whitespace-only values still
        // get through here, but addProjectFilters drops them later with its trim check.
        if (testEnvironments != null && !testEnvironments.isEmpty()) {
            options = options.addSearchColumn("testEnvironments", testEnvironments);
        }
        if (components != null && !components.isEmpty()) {
            options = options.addSearchColumn("components", components);
        }
        if (StringUtils.isNotEmpty(contains)) {
            options = options.setSearch(contains);
        }

        // Construct Column Definitions
        List<ColumnLayoutItem> visibleColumnLayoutItems = columnLayoutManager.getColumnLayout(UserUtil.getLoggedInUser())
                .getVisibleColumnLayoutItems();

        // Iterate them so that the order is preserved
        List<ColumnDefinition> columns = IntStream.range(0, visibleColumnLayoutItems.size())
                .mapToObj(i -> new ColumnDefinition(visibleColumnLayoutItems.get(i).getId(), i))
                .collect(Collectors.toList());

        // Add the status column as the last column
        columns.add(new ColumnDefinition(DataTableColumn.STATUS.getColumn().getId(), columns.size()));

        // Update the options with the column definitions
        options = setColumnDefinitions(options, columns.toArray(new ColumnDefinition[0]));

        // save the page length if requested, otherwise restore the saved one
        if (getRequestParameter("bSsaveEntries") != null && "true".equals(getRequestParameter("bSsaveEntries"))) {
            // The page length from this request is stored as the user's default. Otherwise the
            // stored length, when there is one, replaces the requested length, so the datatable's
            // own page size only sticks once the save flag is "true".
            tablePreferences.setEntriesPerPage(options.getPositionLength());
        } else {
            final Long l = tablePreferences.getEntriesPerPage();
            if (l != null) {
                options.setPositionLength(l.intValue());
            }
        }

        // Save current parameters to the default
        final Project projectObjByKey = projectManager.getProjectObjByKey(projectKey);
        // Preferences are saved only for a project that exists. The search below still runs with
        // the raw key even when the lookup returns null.
        if (projectObjByKey != null) {
            savePreferences(projectObjByKey, version, revision, status, contains, components, testEnvironments);
        }

        // Retrieve Test Execution Issues
        DataWrapperBean<TestExecIssueBean> dataBean = searchTestExecutions(projectKey, options);
        LOG.debug("Found {} Test Executions", dataBean.getEntries().size());
        return Response.ok(dataBean).build();
    }

    /**
     * Saves the preferences for the test execution panels.
     * 
     * @param projectObjByKey the project to save for
     * @param version the version id
     * @param revision the revision
     * @param status the status
     * @param contains contains value
     * @param components test execution components
     * @param testEnvironment test execution test environment
     */
    private void savePreferences(final Project projectObjByKey,
                                 final String version,
                                 final String revision,
                                 final String status,
                                 final String contains,
                                 final String components,
                                 final String testEnvironment) {
        // Convert request params to their corresponding java beans
        Long v = null;
        // A version of -1 means no version and is stored as null. A non-numeric version is also
        // stored as null, while the raw string still filters the search through the options.
        if (version != null) {
            try {
                v = Long.parseLong(version);

                if (v.longValue() == -1L) {
                    v = null;
                }
            } catch (NumberFormatException e) {
                // non-numeric version: ignored
            }
        }

        String s = null;
        // A status of "-1" means no status and is stored as null. Any other value, including an
        // empty one, is stored as given.
        if (status != null && !status.equals("-1")) {
            s = status;
        }

        // Revision, contains, components and test environments are stored as they arrived, and may
        // be null or empty.
        final TestExecProjectPanelPreferences stp = new TestExecProjectPanelPreferences(v, revision, s, contains,
                components, testEnvironment);
        userPreferences.setTestExecProjectPanelPreferences(UserUtil.getLoggedInUser(), projectObjByKey, stp);
    }

    /**
     * Searches for test executions based on option's parameters
     * 
     * @param projectKey the current project key
     * @param options the current DataTableOptions
     * @return Data table bean wrapping a list of TestExecIssueBean
     */
    private DataWrapperBean<TestExecIssueBean> searchTestExecutions(String projectKey, DataTableOptions options) {
        LOG.debug("Preparing JQL Query");
        final JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();

        // Add filters to the query - either selected individually or with a select
        addProjectFilters(builder, projectKey, options);

        // Add sort to the query
        addSortOrders(builder, options);

        // Filters must be added before the sort order. Both go through the same builder, and the
        // query is only built once both are in place.
        final Query query = builder.buildQuery();
        final PagerFilter filter = createPagerFilter(options);

        LOG.debug("Starting JQL Query");
        final IssueSearchResults searcher = searchIssues(options, query, filter);
        LOG.debug("JQL Query finished");
        List<TestExecIssueBean> issueBeans = Collections.emptyList();
        // When the search finds nothing, the status custom field is never looked up and an empty
        // list is returned. The totals still come from the search result.
        if (searcher.isNotEmpty()) {
            // Fetch the test exec status custom field once for all the results
            final CustomField testExecStatusCustomField = CustomFieldUtil
                    .getCustomField(CustomFieldKey.TESTEXEC_STATUS);

            // Construct the TestExecIssueBean for each of the result's issues
            issueBeans = searcher.getResults().stream()
                    .map(issue -> buildIssueBean(issue, testExecStatusCustomField))
                    .collect(Collectors.toList());

        }
        LOG.debug("Test Execution beans created");

        // The same total is passed twice, once as the overall count and once as the filtered
        // count, because the JQL already holds every filter.
        return new DataWrapperBean<>(getEcho(), searcher.getTotal(), searcher.getTotal(),
                options.getPositionLength(), getResultInfo(options, searcher),
                issueBeans);
    }

    /**
     * Adds the filter clauses to the builder.
     * 
     * @param builder the JQL Query builder to be appended to
     * @param projectKey the current project key
     * @param options the datatable options
     */
    private void addProjectFilters(JqlQueryBuilder builder, String projectKey, DataTableOptions options) {
        // Every clause below is joined with AND, so each filter that is present narrows the
        // result.
        JqlClauseBuilder where = builder.where();

        where.project(projectKey);

        // Filter by issue type
        com.atlassian.jira.issue.issuetype.IssueType testExecType = issueTypeService
                .getIssueType(RavenIssueType.TESTEXECUTION);
        com.atlassian.jira.issue.issuetype.IssueType subTestExecType = issueTypeService
                .getIssueType(RavenIssueType.SUBTASKTESTEXECUTION);

        // Only issue types that exist are added. If neither type is configured, the issue type
        // clause is built with an empty array.
        List<String> issueTypes = new ArrayList<>();
        if (testExecType != null) {
            issueTypes.add(testExecType.getId());
        }
        if (subTestExecType != null) {
            issueTypes.add(subTestExecType.getId());
        }

        where.and().issueType(issueTypes.toArray(new String[0]));

        // Filter elements by version
        if (!options.getSearchColumns().isEmpty()) {
            // Every filter below first checks that there are search columns at all, and then skips
            // any value that is null or blank after trimming.
            final String val = options.getSearchColumns().get("version");
            if (val != null && !val.trim().isEmpty()) {
                where.and().fixVersion(val);
            }
        }

        // Filter elements by revision
        if (!options.getSearchColumns().isEmpty()) {
            final String val = options.getSearchColumns().get("revision");
            if (val != null && !val.trim().isEmpty()) {
                // The revision is matched with LIKE, with wildcard special characters escaped
                // first, so characters such as * in the input are matched literally.
                final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
                where.and().customField(customField.getIdAsLong()).like(JQLUtils.escapeWildCardSpecialChars(val));
            }
        }

        // Filter by test environment
        if (!options.getSearchColumns().isEmpty()) {
            final String val = options.getSearchColumns().get("testEnvironments");
            if (val != null && !val.trim().isEmpty()) {

                // The test environments are a comma-separated list matched with IN. The parts are
                // not trimmed, so "a, b" gives " b" as its second value.
                final CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
                where.and().customField(customField.getIdAsLong()).in().strings(val.split(","));
            }
        }

        // Filter items by status
        if (!options.getSearchColumns().isEmpty()) {
            final String val = options.getSearchColumns().get("status");
            if (val != null && !val.trim().isEmpty()) {
                where.and().status(val);
            }
        }

        // Filter items by components
        if (!options.getSearchColumns().isEmpty()) {
            final String val = options.getSearchColumns().get("components");
            // The components are a comma-separated list matched with IN. As with test
            // environments, the parts are not trimmed.
            if (val != null && !val.trim().isEmpty()) {
                where.and().component().in().strings(val.split(","));
            }
        }

        // Filter elements by contains
        final String val = options.getSearch();
        if (val != null && !val.trim().isEmpty()) {
            // The free-text search is built as its own clause, so the OR between summary and issue
            // key stays grouped inside the outer AND.
            JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder();
            clauseBuilder.summary(val).or().issue(val);
            where.and().addClause(clauseBuilder.buildClause());
        }
    }

    /**
     * Adds the sort clauses to the builder.
     * 
     * @param builder the JQL Query builder to be appended to
     * @param options the datatable options
     */
    private void addSortOrders(final JqlQueryBuilder builder, final DataTableOptions options) {
        // Sort clauses are added in the order that getSortColumns iterates its entries, so that
        // map's ordering decides which sort takes priority.
        JqlOrderByBuilder order = builder.orderBy();

        // Apply ordering
        for (final java.util.Map.Entry<String, String> entry : options.getSortColumns().entrySet()) {

            if ("version".equals(entry.getKey())) {
                order.fixForVersion(SortOrder.parseString(entry.getValue()));
            } else if ("key".equals(entry.getKey())) {
                order.issueKey(SortOrder.parseString(entry.getValue()));
            } else if ("summary".equals(entry.getKey())) {
                order.summary(SortOrder.parseString(entry.getValue()));
            } else if ("defects".equals(entry.getKey())) {
                // The defects, start and finish columns are sorted by the name of their custom
                // field. Any other key that is not matched above is passed straight through as a
                // field name.
                order.addSortForFieldName(CustomFieldKey.TESTEXEC_DEFECTS.getFieldName(),
                        SortOrder.parseString(entry.getValue()), true);
            } else if ("start".equals(entry.getKey())) {
                order.addSortForFieldName(CustomFieldKey.TESTEXEC_START_DATE.getFieldName(),
                        SortOrder.parseString(entry.getValue()), true);
            } else if ("finish".equals(entry.getKey())) {
                order.addSortForFieldName(CustomFieldKey.TESTEXEC_END_DATE.getFieldName(),
                        SortOrder.parseString(entry.getValue()), true);
            } else {
                order.addSortForFieldName(entry.getKey(), SortOrder.parseString(entry.getValue()), true);
            }
        }

    }

    /**
     * Build a single issue row for the datatable.
     * 
     * @param issue the issue bean
     * @param testExecStatusCustomField the testExecStatus cFfield
     * @return The execution status specialized issueBean
     */
    private TestExecIssueBean buildIssueBean(final Issue issue, final CustomField testExecStatusCustomField) {

        // The column layout is fetched again for every issue, once per row, and only the visible
        // ProjectColumnLayoutItem columns are rendered.
        ExecStatusBarBean statusBar = createStatusBar(issue, testExecStatusCustomField);

        // Fill column item renderers
        Map<String, String> columnValues = new HashMap<>();
        // Columns that are not ProjectColumnLayoutItem, such as the status column added as the
        // last column, are left out of the column values. The status is carried separately in the
        // status bar.
        final Iterable<ProjectColumnLayoutItem> projectColumns = Iterables
                .filter(columnLayoutManager.getColumnLayout(UserUtil.getLoggedInUser())
                        .getVisibleColumnLayoutItems(), ProjectColumnLayoutItem.class);

        for (ProjectColumnLayoutItem col : projectColumns) {
            String value = columnItemRenderer.render(col, issue);
            columnValues.put(col.getId(), value);
        }

        // A parent key is set only for issues that have a parent, and stays null for top-level
        // test executions.
        return new TestExecIssueBean(issue.getId(), issue.getKey(), statusBar,
                (issue.getParentObject() != null ? issue.getParentObject().getKey() : null),
                columnValues);
    }

    /**
     * Creates a status bar for the given issue
     * 
     * @param issue the datatable issue bean
     * @param testExecStatusCustomField the testexec custom field
     * @return the test execution status bar
     */
    private ExecStatusBarBean createStatusBar(Issue issue, CustomField testExecStatusCustomField) {
        // A missing status custom field, or an issue with no value in it, gives the empty status
        // bar instead of failing.
        if (testExecStatusCustomField == null) {
            return ExecStatusBarBean.EMPTY;
        } else {
            final TestExecStatusCustomFieldValue testExecStatusCustomFieldValue = (TestExecStatusCustomFieldValue) testExecStatusCustomField
                    .getValue(issue);
            if (testExecStatusCustomFieldValue != null) {
                // Each test run status is resolved through the status manager, in the order
                // returned by getTestStatuses.
                final List testStatuses = testExecStatusCustomFieldValue.getTestStatuses().stream()
                        .map(s -> statusManager.getTestStatus(s.getStatus()))
                        .collect(Collectors.toList());
                return statusBeanFactory.createStatusBarForStatusesAndVersion(testStatuses, null);
            } else {
                return ExecStatusBarBean.EMPTY;
            }
        }
    }

    /**
     * Joins version names with ", ". For example, versions named 1.0 and 2.0 give "1.0, 2.0", and
     * an empty collection gives "".
     */
    private String joinVersionNames(Collection<Version> versions) {
        return Joiner.on(", ").join(versions.stream().map(Version::getName).collect(Collectors.toList()));
    }

    /**
     * Joins label names with ", ", following the iteration order of the given set.
     */
    private String joinLabelNames(Set<Label> labels) {
        return Joiner.on(", ").join(labels.stream().map(Label::getLabel).collect(Collectors.toList()));
    }
}
