/*
 * Serves REST endpoints under /testset that list, add, remove and reorder the Test issues joined
 * to a Test Set issue by TESTSET_TEST links, and that list the fix versions of a project's Test
 * Sets. Each endpoint that takes a test set key first loads that issue and requires its type def
 * to be TESTSET. The endpoints that change links also require edit permission. Listing runs
 * through buildTestsPage, which passes the links to the data table set with a rank sort and
 * renders the user's visible layout columns for each test; toTestBean renders one link the same
 * way for addTests. Reordering runs through applyMove, which chooses one MoveBean field and writes
 * a new rank through the repository.
 */
package com.soldara.raven.rest.internal.testset;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.MoveBean;
import com.soldara.raven.beans.TestSetTestAssocResultBean;
import com.soldara.raven.beans.TestSetTestBean;
import com.soldara.raven.datatable.DataSetFactory;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.datatable.DataTableResult;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.testset.TestSetTestColumnLayoutItemRenderer;
import com.soldara.raven.layout.columns.testset.TestSetTestColumnLayoutManager;
import com.soldara.raven.layout.columns.testset.TestSetTestLayoutItem;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.LinkQueryResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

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
 * REST resource for the Tests that belong to a TestSet.
 */
@Path ("/testset")
@Consumes ({MediaType.APPLICATION_JSON})
@Produces ({MediaType.APPLICATION_JSON})
public class TestSetResource extends AbstractDataTableResource
{

    // Column names with their table column indexes; getTests passes the same array to both
    // applySorting and applyColumns, so sorting and column setup use one definition.
    private final static ColumnDefinition[] defaultSortFields = new ColumnDefinition[]{
            new ColumnDefinition("key", 0),
            new ColumnDefinition("summary", 1)
    };

    private static final Logger logger = LoggerFactory.getLogger(TestSetResource.class);

    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueLinkService issueLinkService;
    private final IssueLinkRepository issueLinkRepository;
    private final IssueManager issueManager;
    private final I18nHelper i18n;
    private final RavenIssueTypeService issueTypeService;
    private final DataSetFactory dataSetFactory;
    private final DataTablePreferences dataTablePreferences;
    private final PermissionService permissionService;
    private final TestSetTestColumnLayoutManager columnLayoutManager;
    private final IssueSearcher issueSearcher;
    private final TestSetTestColumnLayoutItemRenderer itemRenderer;

    private static final String SPACE = " ";

    // licenseService and issueSearcher go to the superclass; issueSearcher is also kept here for
    // searchTestSetIds.
    public TestSetResource(RavenIssueLinkManager issueLinkManager,
            RavenIssueLinkService issueLinkService,
            IssueLinkRepository issueLinkRepository,
            IssueManager issueManager,
            I18nHelper i18n,
            DataSetFactory dataSetFactory,
            RavenIssueTypeService issueTypeService,
            LicenseService licenseService, DataTablePreferences dataTablePreferences,
            PermissionService permissionService,
            TestSetTestColumnLayoutManager testsColumnLayoutHelper,
            IssueSearcher issueSearcher,
            TestSetTestColumnLayoutItemRenderer testsColumnLayoutItemsRendererHelper
    )
    {
        super(licenseService, issueSearcher);
        this.issueLinkManager = issueLinkManager;
        this.issueLinkService = issueLinkService;
        this.issueLinkRepository = issueLinkRepository;
        this.issueManager = issueManager;
        this.i18n = i18n;
        this.dataSetFactory = dataSetFactory;
        this.issueTypeService = issueTypeService;
        this.dataTablePreferences = dataTablePreferences;
        this.permissionService = permissionService;
        this.columnLayoutManager = testsColumnLayoutHelper;
        this.issueSearcher = issueSearcher;
        this.itemRenderer = testsColumnLayoutItemsRendererHelper;
    }

    @GET
    @Path ("{testsetkey}/tests")
    public Response getTests(@PathParam ("testsetkey") String testSetKey)
    {
        // A missing key gets 400 before any issue lookup.
        if (testSetKey == null)
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18n.getText("view-issue-testset-tests-section.testsetkey-required"));

        Issue testsetIssue = issueManager.getIssueObject(testSetKey);

        // An existing issue of another type gets the same 404 as an unknown key, so callers cannot
        // tell the two cases apart.
        if (testsetIssue == null || issueTypeService.getIssueTypeDef(
                testsetIssue.getIssueType()) != RavenIssueType.TESTSET)
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                    i18n.getText("view-issue-testset-tests-section.testsetnotfound", testSetKey));

        // The options are built in a fixed order: first the request values, then sorting from
        // defaultSortFields, then the column mapping.
        DataTableOptions options = applyColumns(applySorting(initOptions(new DataTableOptions()), defaultSortFields),
                defaultSortFields);

        // If the save entries parameter is "true" the current page size is saved,
        // otherwise the saved page size (if any) is applied to the options
        if (getParameter("bSsaveEntries") != null && "true".equals(getParameter("bSsaveEntries")))
        {
            // The parameter must equal "true" exactly; any other value, "TRUE" included, takes the
            // else branch and loads the saved size.
            this.dataTablePreferences.savePageSize(options.getPositionLength());
        } else
        {
            Long entries = this.dataTablePreferences.getPageSize();
            if (entries != null)
            {
                // The stored Long is narrowed to int; when nothing is stored, the page length from
                // the request stays.
                options.setPositionLength(entries.intValue());
            }
        }

        return Response.ok(buildTestsPage(testsetIssue, options)).cacheControl(ResponseHelper.noCacheControl).build();
    }

    @POST
    @Path ("{testsetkey}/tests")
    public Response addTests(
            @PathParam ("testsetkey") String testSetKey,
            String[] testsKeys
    )
    {
        // An empty key array is rejected before any lookup, so a request with nothing to add never
        // reaches the permission check.
        if (testSetKey == null || testsKeys == null || testsKeys.length == 0)
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18n.getText("view-issue-testset-tests-section.testsetkey-testkey-required"));

        Issue testsetIssue = issueManager.getIssueObject(testSetKey);

        if (testsetIssue == null || issueTypeService.getIssueTypeDef(
                testsetIssue.getIssueType()) != RavenIssueType.TESTSET)
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                    i18n.getText("view-issue-testset-tests-section.testsetnotfound", testSetKey));

        // Permission is checked after the existence and type checks, so an unknown key gets 404
        // rather than a permission error.
        if (!permissionService.canEdit(testsetIssue))
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED,
                    i18n.getText("admin.errors.issues.no.permission.to.edit"));

        // Unlike removeTests, bad keys do not fail the request: each one adds a message to errors,
        // and the valid keys are still processed.
        List<String> errors = new ArrayList<>();
        List<Issue> links = new ArrayList<>();

        for (String testKey : testsKeys)
        {
            Issue test = issueManager.getIssueObject(testKey);
            // A key that is missing or not of type TEST adds a testnotfound message and is
            // skipped.
            if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST)
            {
                errors.add(i18n.getText("view-issue-testset-tests-section.testnotfound", testKey));
                continue;
            }
            // A test already linked to this set adds a testexists message instead of being queued
            // again.
            RavenIssueLink link = issueLinkManager.getIssueLink(testsetIssue, test, RavenIssueLinkType.TESTSET_TEST);
            if (link != null)
            {
                errors.add(i18n.getText("view-issue-testset-tests-section.testexists", testKey));
            } else
            {
                // Each key is checked only against links that already exist, so a key sent twice
                // passes both times and is queued twice.
                links.add(test);
            }
        }

        List<TestSetTestBean> result;

        // The service is called only when at least one key passed. Example: keys [T-1, X-9] where
        // X-9 does not exist gives links [T-1] and one error message.
        if (!links.isEmpty())
        {
            List<RavenIssueLink> linksCreated = issueLinkService.removeLinks(testsetIssue, links);
            // Each link the service returns is turned into a row bean by toTestBean, which renders
            // the current user's visible columns.
            result = Lists.newArrayList(linksCreated.stream().map((link) -> toTestBean(link)).collect(Collectors.toList()));
        } else
        {
            result = Collections.emptyList();
        }

        // The status is 200 even when every key failed; the failures appear only in the errors
        // list of the bean.
        return Response.ok().entity(new TestSetTestAssocResultBean(result, errors)).type(MediaType.APPLICATION_JSON).build();
    }

    @DELETE
    @Path ("{testsetkey}/tests")
    public Response removeTests(
            @PathParam ("testsetkey") String testsetKey,
            @QueryParam ("testKeys") List<String> testKeys
    )
    {
        // testKeys comes from repeated testKeys query parameters, and an empty list is rejected as
        // a bad request.
        if (testsetKey == null || testKeys == null || testKeys.size() == 0)
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18n.getText("view-issue-testset-tests-section.testsetkey-testkey-required"));

        Issue testSetIssue = issueManager.getIssueObject(testsetKey);

        if (testSetIssue == null || issueTypeService.getIssueTypeDef(
                testSetIssue.getIssueType()) != RavenIssueType.TESTSET)
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                    i18n.getText("view-issue-testset-tests-section.testsetnotfound", testsetKey));

        if (!permissionService.canEdit(testSetIssue))
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED,
                    i18n.getText("admin.errors.issues.no.permission.to.edit"));

        List<Issue> tests = new ArrayList<>();

        // This check is all or nothing: the first bad key returns 404 before unlinkIssues runs.
        // Example: [T-1, X-9] gives a 404 naming X-9, and T-1 stays linked.
        for (String testKey : testKeys)
        {
            Issue test = issueManager.getIssueObject(testKey);
            if (test == null || issueTypeService.getIssueTypeDef(test.getIssueType()) != RavenIssueType.TEST)
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                        i18n.getText("view-issue-testset-tests-section.testnotfound", testKey));
            tests.add(test);
        }

        // The whole validated list is passed to the service in one call.
        issueLinkService.unlinkIssues(testSetIssue, tests);

        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }

    @DELETE
    @Path ("{testsetkey}/alltests")
    public Response removeAllTests(
            @PathParam ("testsetkey") String testSetKey
    )
    {
        if (testSetKey == null)
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18n.getText("view-issue-testset-tests-section.testsetkey-required"));

        Issue testsetIssue = issueManager.getIssueObject(testSetKey);

        if (testsetIssue == null || issueTypeService.getIssueTypeDef(
                testsetIssue.getIssueType()) != RavenIssueType.TESTSET)
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                    i18n.getText("view-issue-testset-tests-section.testsetnotfound", testSetKey));

        if (!permissionService.canEdit(testsetIssue))
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED,
                    i18n.getText("admin.errors.issues.no.permission.to.edit"));

        // All links of the test set are cleared in one service call, with no per-test checks; edit
        // permission on the set is the only guard.
        issueLinkService.clearLinks(testsetIssue);

        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }

    @POST
    @Path ("{testSetKey}/test/{testKey}/move")
    @Consumes (MediaType.APPLICATION_JSON)
    @Produces (MediaType.APPLICATION_JSON)
    public Response moveTest(@PathParam ("testSetKey") String testSetKey, @PathParam ("testKey") String testKey,
            MoveBean move)
    {
        // This message is a literal string, unlike the i18n messages used by the other endpoints.
        if (testSetKey == null || testKey == null)
        {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "TestSet and Test keys are required.");
        }
        logger.debug("Moving Test in Test Set");
        Issue testSet = issueManager.getIssueObject(testSetKey);
        if (testSet == null || issueTypeService.getIssueTypeDef(
                testSet.getIssueType()) != RavenIssueType.TESTSET)
        {
            String errorText = i18n.getText("view-issue-testset-tests-section.testsetnotfound", testSetKey);
            logger.error(errorText);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorText);
        }

        if (!permissionService.canEdit(testSet))
        {
            String errorText = i18n.getText("admin.errors.issues.no.permission.to.edit");
            logger.error(errorText);
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorText);
        }

        Issue test = issueManager.getIssueObject(testKey);
        // The checks run in this order: test set exists and has the right type, edit permission,
        // test exists and has the right type, link exists. Each failure is logged before its error
        // response is returned.
        if (test == null || issueTypeService.getIssueTypeDef(
                test.getIssueType()) != RavenIssueType.TEST)
        {
            String errorText = i18n.getText("view-issue-testset-tests-section.testnotfound", testKey);
            logger.error(errorText);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorText);
        }
        // A valid test that does not belong to this set gets 404 with linknotfound.
        RavenIssueLink link = issueLinkManager.getIssueLink(testSet, test, RavenIssueLinkType.TESTSET_TEST);
        if (link == null)
        {
            String errorText = i18n.getText("view-issue-testset-tests-section.linknotfound", testSetKey, testKey);
            logger.error(errorText);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorText);
        }
        // applyMove builds the response itself; its 404 responses are not logged here.
        Response result = applyMove(move, testSet, link);
        logger.debug("Test Set Test moved.");
        return result;
    }

    // Only one MoveBean field is used, in this precedence: index, then position, then after, then
    // before; fields later in the order are ignored. If none is set, or the after or before test
    // is not linked to this set, the response is 200 and no rank changes. An after or before key
    // that names no issue gets 404.
    private Response applyMove(MoveBean move, Issue testSet, RavenIssueLink link)
    {
        if (move.getIndex() != null)
        {
            setRank(link, move.getIndex());
        } else if (move.getPosition() != null)
        {
            this.moveByPosition(move, link);
        } else if (move.getAfter() != null)
        {
            // The key is the last path segment, so a path like "a/b/T-7" gives "T-7".
            String testKey = this.extractKey(move.getAfter().getPath());
            MutableIssue test = issueManager.getIssueObject(testKey);
            if (test == null)
            {
                String errorText = i18n.getText("view-issue-testset-tests-section.testnotfound", testKey);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorText);
            }

            RavenIssueLink afterLink = issueLinkManager.getIssueLink(testSet, test, RavenIssueLinkType.TESTSET_TEST);
            if (afterLink != null)
            {
                // Worked numbers: if the moved link has rank 5 and the after link has rank 2, then
                // 2 < 5, so rank 3 is written. If the after link has rank 7, rank 7 is written
                // unchanged.
                int previousRank = link.getRank();
                int afterRank = afterLink.getRank();

                // if before moving down, 1 down
                if (afterRank < previousRank)
                    afterRank++;
                issueLinkRepository.updateRank(link.getID(), afterRank, RavenIssueLinkType.TESTSET_TEST);
            }
        } else if (move.getBefore() != null)
        {
            String testKey = this.extractKey(move.getBefore().getPath());
            MutableIssue test = issueManager.getIssueObject(testKey);
            if (test == null)
            {
                String errorText = i18n.getText("view-issue-testset-tests-section.testnotfound", testKey);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorText);
            }
            RavenIssueLink beforeLink = issueLinkManager.getIssueLink(testSet, test, RavenIssueLinkType.TESTSET_TEST);
            if (beforeLink != null)
            {
                // Worked numbers: if the moved link has rank 2 and the before link has rank 6,
                // then 6 > 2, so rank 5 is written. If the moved link has rank 6 and the before
                // link has rank 2, rank 2 is written unchanged.
                int previousRank = link.getRank();
                int beforeRank = beforeLink.getRank();

                // if before, move upwards
                if (beforeRank > previousRank)
                    beforeRank--;

                issueLinkRepository.updateRank(link.getID(), beforeRank, RavenIssueLinkType.TESTSET_TEST);
            }
        }

        return Response.ok().build();
    }

    // The index is unboxed and written as the new rank exactly as given; there is no range check
    // here.
    private void setRank(RavenIssueLink link, Integer rank)
    {
        issueLinkRepository.updateRank(link.getID(), rank.intValue(), RavenIssueLinkType.TESTSET_TEST);
    }

    // Earlier and Later are relative to the current rank, and First and Last are absolute.
    // Example: at rank 4, Earlier writes 3, Later writes 5 and First writes 1.
    private void moveByPosition(MoveBean move, RavenIssueLink link)
    {
        int currentRank = link.getRank();
        switch (move.getPosition())
        {
        case Earlier:
            issueLinkRepository.updateRank(link.getID(), currentRank - 1, RavenIssueLinkType.TESTSET_TEST);
            break;
        case Later:
            issueLinkRepository.updateRank(link.getID(), currentRank + 1, RavenIssueLinkType.TESTSET_TEST);
            break;
        case First:
            issueLinkRepository.updateRank(link.getID(), 1, RavenIssueLinkType.TESTSET_TEST);
            break;
        case Last:
            // Last copies the rank of the final element in the list the repository returns for the
            // link's source issue, so the result follows that list's order.
            RavenIssueLink last = Iterables.getLast(
                    issueLinkRepository.findLinksBySource(link.getSourceIssue(), RavenIssueLinkType.TESTSET_TEST));
            if (last != null)
            {
                issueLinkRepository.updateRank(link.getID(), last.getRank(), RavenIssueLinkType.TESTSET_TEST);
            }
            break;
        // Any other position value leaves the rank unchanged.
        default:
            break;
        }
    }

    // When the path has no '/', lastIndexOf returns -1, so the substring starts at 0 and the whole
    // string is returned: "T-7" gives "T-7".
    private String extractKey(String path)
    {
        return path.substring(path.lastIndexOf('/') + 1);
    }


    // Returns a map from fix version name to version id, gathered over all Test Sets of the
    // project. A missing projectKey gets 400 with no body.
    @GET
    @Path ("/versions")
    @Produces (MediaType.APPLICATION_JSON)
    public Response getFixVersions(@QueryParam ("projectKey") String projectKey)
    {
        if (projectKey == null)
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        logger.debug("Retrieving Fix versions for project '{}'", projectKey);

        Map<String, Long> values;
        List<Long> testSetIds = searchTestSetIds(projectKey);
        // A null list means the search threw an exception; like an empty result, it gives 200 with
        // an empty map.
        if (testSetIds != null)
        {
            int size = testSetIds.size();
            if (size > 0)
            {
                values = new HashMap<>(size);
                for (Long testSetId : testSetIds)
                {
                    Issue testSet = issueManager.getIssueObject(testSetId);
                    Collection<Version> fixVersions = testSet.getFixVersions();
                    if (fixVersions != null)
                    {
                        // Each fix version of the TestSet is added only if its name is not already present
                        for (Version fixVersion : fixVersions)
                        {
                            // The first version seen keeps its name. If two Test Sets each have a
                            // version named "1.0" with different ids, the id from the Test Set
                            // that comes first in search order is the one returned.
                            if (values.get(fixVersion.getName()) == null)
                            {
                                values.put(fixVersion.getName(), fixVersion.getId());
                            }
                        }
                    }
                }
            } else
            {
                values = new HashMap<>(0);
            }
        } else
        {
            values = new HashMap<>(0);
        }
        logger.debug("Project Fix Versions Retrieved.");
        // The TreeMap sorts names by natural String order, so the keys come out alphabetical:
        // "1.10" comes before "1.2".
        return Response.ok(new TreeMap<>(values)).build();
    }

    // Builds the JQL clause project = projectKey AND issuetype = the id of the TESTSET type, and
    // runs it as the logged-in user. It returns null rather than throwing when a SearchException
    // occurs.
    private List<Long> searchTestSetIds(String projectKey)
    {
        List<Long> testSets = null;

        final JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newClauseBuilder();
        String testSetIssueTypeId = issueTypeService.getIssueType(RavenIssueType.TESTSET).getId();
        Query q = clauseBuilder.project(projectKey).and().issueType(testSetIssueTypeId).buildQuery();

        try
        {
            testSets = issueSearcher.searchIssueIds(q, UserUtil.getLoggedInUser());
        } catch (SearchException e)
        {
            logger.error("An error has occurred while searching issues.", e);
        }
        return testSets;
    }

    private DataWrapperBean<TestSetTestBean> buildTestsPage(Issue testsetIssue, DataTableOptions options)
    {
        // The hasMore flag of this query result is passed through to the wrapper at the end.
        LinkQueryResult queryResult = issueLinkManager.getLinksWithOutwardUnarchivedIssues(testsetIssue,
                RavenIssueLinkType.TESTSET_TEST);
        ApplicationUser loggedUser = UserUtil.getLoggedInUser();
        ColumnLayout columnLayout = columnLayoutManager.getLayout(loggedUser);

        // The ascending rank sort is added to the options after they are built from the request,
        // so rank order is part of the sort that fetch applies.
        options.addSortColumn("rank", "asc");
        // The data set does the paging; its total, filtered count and start position fill the
        // wrapper below.
        DataTableResult<RavenIssueLink> dataSet = dataSetFactory.create().fetch(options, queryResult.getLinks());

        Iterable<TestSetTestBean> rows = dataSet.getRows().stream().map((link) ->
        {
            // Issues are loaded only for the rows of the current page, with one lookup per link.
            Issue test = issueManager.getIssueObject(link.getTargetIssue());
            Map<String, Object> columnFields = new HashMap<>();

            // Only visible layout items that are TestSetTestLayoutItem instances are rendered;
            // Iterables.filter drops all other items. Each value is stored under the item's id.
            for (TestSetTestLayoutItem layoutItem : Iterables.filter(columnLayout.getVisibleColumnLayoutItems(),
                    TestSetTestLayoutItem.class))
            {
                String value = itemRenderer.render(layoutItem, test);
                columnFields.put(layoutItem.getId(), value);
            }
            return new TestSetTestBean(test.getId(), link.getRank(), test.getKey(), test.getSummary(), columnFields);
        }).collect(Collectors.toList());

        // The page length is echoed back from the options, which may hold the saved size that
        // getTests applied.
        return new DataWrapperBean<>(
                getTableType(),
                dataSet.getTotal(),
                dataSet.getFiltered(),
                options.getPositionLength(),
                dataSet.getStartPosition(),
                Lists.newArrayList(rows),
                queryResult.getHasMore()
        );

    }

    // Builds the same bean as one row of buildTestsPage, but takes the user from
    // JiraAuthenticationContext through ComponentAccessor instead of UserUtil. A change to the row
    // shape must be made in both places.
    private TestSetTestBean toTestBean(RavenIssueLink link)
    {
        Issue test = issueManager.getIssueObject(link.getTargetIssue());
        JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        ColumnLayout columnLayout = columnLayoutManager.getLayout(jiraAuthenticationContext.getUser());
        Map<String, Object> columnFields = new HashMap<>();

        for (TestSetTestLayoutItem layoutItem : Iterables.filter(columnLayout.getVisibleColumnLayoutItems(),
                TestSetTestLayoutItem.class))
        {
            String value = itemRenderer.render(layoutItem, test);
            columnFields.put(layoutItem.getId(), value);
        }

        return new TestSetTestBean(test.getId(), link.getRank(), test.getKey(), test.getSummary(), columnFields);
    }

}
