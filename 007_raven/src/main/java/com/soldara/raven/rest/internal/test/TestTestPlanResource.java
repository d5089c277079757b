/*
 * Lists, links and unlinks the Test Plans of a Test over REST, using TESTPLAN_TEST issue links
 * that run from the plan to the test. GET keeps the links for which the dynamic test plan service
 * grants filter access to the source plan. It passes them through the data-set processor for
 * sorting and paging, and renders each row's cells from the user's visible column layout. POST
 * checks each plan key in turn: it adds a message for each rejected plan and creates links for the
 * rest. The two DELETE endpoints remove one or several links after checking the test, each plan,
 * the user's permission and that the plan is not dynamic.
 */
package com.soldara.raven.rest.internal.test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.datatable.DataTableResult;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.exception.LinkCreationException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.test.TestColumnItem;
import com.soldara.raven.layout.columns.test.TestTestPlanColumnLayoutItemRenderer;
import com.soldara.raven.layout.columns.test.TestTestPlanColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.test.beans.TestTestPlanAssocResultBean;
import com.soldara.raven.rest.internal.test.beans.TestTestPlanEntryBean;
import com.soldara.raven.service.LinkQueryResult;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanLinkCreator;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource to allow to view, add and delete TestPlans which are related to a Test
 */
@Path ("/test/{testkey}/testplans")
@Consumes (MediaType.APPLICATION_JSON)
@Produces (MediaType.APPLICATION_JSON)
public class TestTestPlanResource extends AbstractDataTableResource {

    private static final Logger LOG = LoggerFactory.getLogger(TestTestPlanResource.class);

    private final RavenIssueLinkManager    issueLinkManager;
    private final RavenIssueLinkService issueLinkService;
    private final RavenIssueTypeService   issueTypeService;
    private final IssueManager             issueManager;
    private final DataSetFactory    dataSetFactory;
    private final I18nResolver             i18nResolver;
    private final TestTestPlanColumnLayoutManager columnLayoutManager;
    // Holds one page-length value, which getTestPlans either saves or loads.
    private final DataTablePreferences dataTablePreferences;
    private final TestTestPlanColumnLayoutItemRenderer columnItemRenderer;
    // Creates the plan-to-test links for addTestPlans and returns the links it made.
    private final TestPlanLinkCreator linkCreator;
    private final PermissionService permissionService;
    private final DynamicTestPlanService dynamicTestPlanService;
    private static final String SPACE = " ";

    public TestTestPlanResource(LicenseService licenseService,
        RavenIssueLinkManager issueLinkManager,
        RavenIssueLinkService issueLinkService,
        RavenIssueTypeService issueTypeService, DataTablePreferences dataTablePreferences,
        DataSetFactory dataSetFactory, TestTestPlanColumnLayoutItemRenderer columnItemRenderer,
        IssueManager issueManager, I18nResolver i18nResolver,
        TestTestPlanColumnLayoutManager columnLayoutManager,
        IssueSearcher searcher, TestPlanLinkCreator linkCreator,
        PermissionService permissionService, DynamicTestPlanService dynamicTestPlanService) {
        super(licenseService, searcher);
        this.issueLinkManager = issueLinkManager;
        this.issueLinkService = issueLinkService;
        this.dataTablePreferences = dataTablePreferences;
        this.issueManager = issueManager;
        this.i18nResolver = i18nResolver;
        this.issueTypeService = issueTypeService;
        this.columnLayoutManager = columnLayoutManager;
        this.columnItemRenderer = columnItemRenderer;
        this.dataSetFactory = dataSetFactory;
        this.linkCreator = linkCreator;
        this.permissionService = permissionService;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }

    /**
     * Returns the list of TestPlans associated to a test along with pagination info
     * @param testKey key of the test issue
     * @return the list of TestPlans associated to a test
     */
    @GET
    public Response getTestPlans(@PathParam("testkey") final String testKey) {
        // A null key gives 400 before any lookup.
        if(testKey == null) {
            String message = i18nResolver.getText("view-issue-test-testplan-section.error.test-key-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        Issue testIssue = issueManager.getIssueObject(testKey);
        // The type is compared by reference to RavenIssueType.TEST; an unknown key or an issue of
        // any other type gives 404.
        if(testIssue == null || issueTypeService.getIssueTypeDef(testIssue.getIssueType()) != RavenIssueType.TEST) {
            String message = i18nResolver.getText("view-issue-test-testplans-section.testnotfound", testKey);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }

        ApplicationUser user = UserUtil.getLoggedInUser();

        ColumnLayout columnLayout = columnLayoutManager.getColumnLayout(user);
        List<ColumnLayoutItem> columnLayoutItems = columnLayout.getVisibleColumnLayoutItems();

        // Visible columns are numbered from 1 in layout order; for example, visible columns a, b,
        // c become definitions (a, 1), (b, 2), (c, 3).
        List<ColumnDefinition> columnDefinitions = IntStream.range(0, columnLayoutItems.size())
            .mapToObj(index -> new ColumnDefinition(columnLayoutItems.get(index).getId(), index + 1))
            .collect(Collectors.toList());
        // Each step returns the options the next step works on: first init, then an empty set of
        // sort columns, then the numbered column definitions.
        DataTableOptions dataTableOptions = initOptions(new DataTableOptions());
        dataTableOptions = applySortColumns(dataTableOptions, new ColumnDefinition[0]);
        dataTableOptions = applyColumns(dataTableOptions, columnDefinitions.toArray(new ColumnDefinition[0]));
        // if asked to, save page entries, else load from user preferences
        if (getRequestParameter("bSsaveEntries") != null && "true".equals(getRequestParameter("bSsaveEntries"))) {
            dataTablePreferences.save(dataTableOptions.getPositionLength());
        } else {
            Long loadedPageLength = dataTablePreferences.load();
            // null when no page length was loaded
            if (loadedPageLength != null) dataTableOptions.setPositionLength(loadedPageLength.intValue());
        }

        // The body comes from buildDataWrapper and is sent with no-cache headers.
        return Response
            .ok(buildDataWrapper(testIssue, dataTableOptions))
            .cacheControl(ResponseHelper.noCacheControl)
            .build();
    }

    /**
     * Creates all links between the given TestPlans and the Test identified by the provided testKey
     * @param testKey key of the test issue
     * @param testPlanKeys array containing the keys of the testPlans to add to the Test
     * @return the entries for the added TestPlans along with the error messages
     */
    @POST
    public Response addTestPlans(@PathParam("testkey") final String testKey, final String[] testPlanKeys) {
        // A missing test key, or a null or empty key array, gives 400 before any lookup.
        if(testKey == null || testPlanKeys == null || testPlanKeys.length == 0) {
            String message = i18nResolver.getText("view-issue-test-precondition-section.error.test-key-test-plan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }

        Issue testIssue = issueManager.getIssueObject(testKey);
        if(testIssue == null || issueTypeService.getIssueTypeDef(testIssue.getIssueType()) != RavenIssueType.TEST) {
            String message = i18nResolver.getText("view-issue-test-testplans-section.testnotfound", testKey);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }

        // Rejections are gathered per plan rather than ending the request, so the call returns 200
        // even when every plan is rejected; the messages travel back in the result bean.
        List<String> messages = new ArrayList<>();
        List<Issue> issuesToAdd = new ArrayList<>();

        for(String testPlanKey : testPlanKeys) {
            Issue testPlanIssue = issueManager.getIssueObject(testPlanKey);

            // The checks run in order: not a Test Plan, no permission, dynamic plan, already
            // linked. Only the first check that fails adds a message for that key. For keys [P1,
            // P2] where P1 is already linked, P1 gets the exists message and only P2 is linked.
            if(testPlanIssue == null || issueTypeService.getIssueTypeDef(testPlanIssue.getIssueType()) != RavenIssueType.TESTPLAN) {
                messages.add(i18nResolver.getText("view-issue-test-testplans-section.testplannotfound", testPlanKey));
            } else if (!permissionService.hasPermission(testPlanIssue)) {
                messages.add(i18nResolver.getText("common.error.issue.permission", testPlanKey));
            } else if (dynamicTestPlanService.isDynamicTestPlan(testPlanIssue.getId())) {
                messages.add(i18nResolver.getText("dynamic-testplans.resource.rest.api.tests", testPlanIssue.getKey()));
            } else {
                RavenIssueLink testplanTest = issueLinkManager.getIssueLink(testPlanIssue, testIssue, RavenIssueLinkType.TESTPLAN_TEST);
                if(testplanTest != null) {
                    messages.add(i18nResolver.getText("view-issue-test-testplans-section.testplanexists", testPlanKey));
                } else {
                    issuesToAdd.add(testPlanIssue);
                }
            }
        }

        List<TestTestPlanEntryBean> entries;
        // Links are created one plan at a time. A LinkCreationException ends the request with 400
        // and its message, and the gathered messages are dropped. Nothing here removes links
        // already made for plans earlier in the loop.
        if(!issuesToAdd.isEmpty()) {
            List<RavenIssueLink> createdTestRuns;
            try {
                createdTestRuns = new ArrayList<>();
                for (Issue testPlanIssue : issuesToAdd) {
                    createdTestRuns.addAll(linkCreator.createTestPlanLinks(testPlanIssue, Collections.singletonList(testIssue)));
                }
            }catch (LinkCreationException e) {
                LOG.error("An error occurred when trying to add tests to a test plan", e);
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
            }
            // Each created link becomes an entry through toTargetEntry, which reads the user's
            // layout again for every link.
            entries = createdTestRuns.stream().map(this::toTargetEntry).collect(Collectors.toList());
        } else {
            entries = Collections.emptyList();
        }

        // The result pairs the new entries with the per-plan messages.
        TestTestPlanAssocResultBean response = new TestTestPlanAssocResultBean(entries, messages);
        return Response
            .ok()
            .entity(response)
            .type(MediaType.APPLICATION_JSON)
            .build();
    }

    /**
     * Deletes link between Test and TestPlan
     * @param testKey key of the test issue
     * @param testPlanKey key of the test plan issue
     * @return OK if everything went fine
     */
    @DELETE
    @Path ("/{key}")
    public Response removeTestPlan(@PathParam("testkey") String testKey, @PathParam("key") final String testPlanKey) {
        // A null test key or plan key gives 400.
        if(testKey == null || testPlanKey == null) {
            String message = i18nResolver.getText("view-issue-test-testplan-section.error.test-key-test-plan-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
        }
        MutableIssue testIssue = issueManager.getIssueObject(testKey);
        // Here the type check goes through isTest, which receives the lookup result as is, even
        // when the key is unknown.
        if (!issueTypeService.isTest(testIssue)) {
            String message = i18nResolver.getText("view-issue-test-testplans-section.testnotfound", testKey);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        }

        MutableIssue testPlanIssue = issueManager.getIssueObject(testPlanKey);
        // The plan checks run in order: not a Test Plan gives 404, no permission gives 401, a
        // dynamic plan gives 401; the first failure wins.
        if (!issueTypeService.isTestPlan(testPlanIssue)) {
            String message = i18nResolver.getText("view-issue-test-testplans-section.testplannotfound", testPlanKey);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, message);
        } else if (!permissionService.hasPermission(testPlanIssue)) {
            String message = i18nResolver.getText("common.error.issue.permission", testPlanKey);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        } else if (dynamicTestPlanService.isDynamicTestPlan(testPlanIssue.getId())) {
            String message = i18nResolver.getText("dynamic-testplans.resource.rest.api.tests", testPlanIssue.getKey());
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
        }

        // Removes the link between the test and this single plan.
        issueLinkService.removeLinkedIssues(testIssue, Collections.singletonList(testPlanIssue));
        return Response
            .ok()
            .cacheControl(ResponseHelper.noCacheControl)
            .build();
    }

    /**
     * Deletes links between Test and Test Plans
     * @return an empty response if the removal was successful
     */
    @DELETE
    public Response removeTestPlans(@PathParam("testkey") String testKey, @QueryParam("testplanKeys") String testPlanKeys  ) {
        // Only the test key is checked for null; the plan keys go straight to the split below.
        if(testKey == null) {
            String text = i18nResolver.getText("view-issue-test-testplans-section.error.test-key-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
        }

        MutableIssue testIssue = issueManager.getIssueObject(testKey);
        // Unlike removeTestPlan, an unknown or non-Test key gives 400 here rather than 404.
        if(!issueTypeService.isTest(testIssue)) {
            String text = i18nResolver.getText("view-issue-test-testplans-section.testnotfound", testKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
        }

        List<Issue> testPlanIssueList = new ArrayList<>();
        // Keys arrive comma-separated, for example "P-1,P-2". String.split does not trim, so "P-1,
        // P-2" looks up " P-2".
        for(String testPlanKey : testPlanKeys.split(",")) {
            MutableIssue testPlanIssue = issueManager.getIssueObject(testPlanKey);
            // Checks fail fast: the first bad key ends the request, and since removal comes after
            // the loop, no link is removed in that case.
            if(!issueTypeService.isTestPlan(testPlanIssue)) {
                String text = i18nResolver.getText("view-issue-testplans-tests-section.testnotfound", testPlanKey);
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, text);
            }

            if (!permissionService.hasPermission(testPlanIssue)) {
                String message = i18nResolver.getText("common.error.issue.permission", testPlanKey);
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
            } else if (dynamicTestPlanService.isDynamicTestPlan(testPlanIssue.getId())) {
                String message = i18nResolver.getText("dynamic-testplans.resource.rest.api.tests", testPlanIssue.getKey());
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, message);
            }

            testPlanIssueList.add(testPlanIssue);
        }

        // All validated plans are unlinked in one call.
        issueLinkService.removeLinkedIssues(testIssue, testPlanIssueList);
        return Response
            .ok()
            .cacheControl(ResponseHelper.noCacheControl)
            .build();
    }

    // Fetches the plan-to-test links whose source plan is unarchived, then keeps those for which
    // the user has filter access. The data-set processor sorts and pages them, and each row
    // becomes an entry using one layout read for the whole page. Total and filtered counts come
    // from the processor over the filtered list, while the last argument is the count from the
    // unfiltered query.
    private DataWrapperBean<TestTestPlanEntryBean> buildDataWrapper(final Issue issue, final DataTableOptions dataTableOptions) {
        LinkQueryResult issueLinks = issueLinkManager.getLinksWithInwardUnarchivedIssues(issue, RavenIssueLinkType.TESTPLAN_TEST);
        List<RavenIssueLink> filteredIssueLinks = issueLinks.getLinks().stream()
            .filter(link -> dynamicTestPlanService.hasFilterAccess(link.getSourceIssue()))
            .collect(Collectors.toList());
        ColumnLayout layout = columnLayoutManager.getColumnLayout(UserUtil.getLoggedInUser());

        DataTableResult<RavenIssueLink> result = dataSetFactory
            .getDataSetProcessor()
            .process(dataTableOptions, filteredIssueLinks);
        List<TestTestPlanEntryBean> entries =  result.getRows().stream().map(link -> toEntry(link, layout)).collect(Collectors.toList());

        return new DataWrapperBean<>(getColumnDefinitions(),
            result.getTotal(), result.getFiltered(),
            dataTableOptions.getPositionLength(),
            result.getStartPosition(),
            Lists.newArrayList(entries),
            issueLinks.getTotalCount());
    }

    // Builds one cell per TestColumnItem in the layout, keyed by column id and rendered against
    // the plan. Collectors.toMap throws IllegalStateException if two columns share an id. The last
    // flag marks whether the plan is dynamic.
    private TestTestPlanEntryBean toEntry(RavenIssueLink link, ColumnLayout layout) {
        Issue sourceIssue = issueManager.getIssueObject(link.getSourceIssue());

        List<TestColumnItem> columns = getTestColumns(layout);

        Map<String, String> data = columns.stream()
            .collect(Collectors.toMap(
                TestColumnItem::getId,
                (columnItem) -> columnItemRenderer.render(columnItem, sourceIssue)
            ));

        return new TestTestPlanEntryBean(sourceIssue.getId(), sourceIssue.getKey(), sourceIssue.getSummary(), data,
                dynamicTestPlanService.isDynamicTestPlan(sourceIssue.getId()));
    }


    // Builds the entry from the link's source issue, reads the layout afresh on each call and puts
    // cells into a HashMap, where a repeated id overwrites the earlier cell. The dynamic flag is
    // always false.
    private TestTestPlanEntryBean toTargetEntry(RavenIssueLink link) {
        Issue targetIssue = issueManager.getIssueObject(link.getSourceIssue());

        List<TestColumnItem> columns = getCurrentTestColumns();

        Map<String, String> data = new HashMap<>();
        for (TestColumnItem testColumn : columns) {
            String renderedValue = columnItemRenderer.render(testColumn, targetIssue);
            data.put(testColumn.getId(), renderedValue);
        }
        return new TestTestPlanEntryBean(targetIssue.getId(), targetIssue.getKey(), targetIssue.getSummary(), data,
                false);
    }

    // Reads the logged-in user's layout on each call.
    private List<TestColumnItem> getCurrentTestColumns() {
        ApplicationUser user = UserUtil.getLoggedInUser();
        ColumnLayout columns = columnLayoutManager.getColumnLayout(user);
        return getTestColumns(columns);
    }

    // Keeps only the visible items that are TestColumnItem instances, in layout order; items of
    // any other kind get no cell.
    private List<TestColumnItem> getTestColumns(ColumnLayout layout) {
        return layout.getVisibleColumnLayoutItems()
            .stream()
            .filter(TestColumnItem.class::isInstance)
            .map(TestColumnItem.class::cast)
            .collect(Collectors.toList());
    }
}
