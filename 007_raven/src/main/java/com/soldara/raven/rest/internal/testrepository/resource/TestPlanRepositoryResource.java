/*
 * Serves the JSON REST endpoints under /testPlanRepository, which manage the folder tree of a test
 * plan issue and the tests placed in its folders. Most endpoints hand their work to
 * TestRepositoryResourceHelper, which builds the Response. Read endpoints usually start with
 * checkEntityAccess, which turns a blank key, an unknown issue or a missing browse permission into
 * an error response. Many of them then require DynamicTestPlanService filter access and build a
 * TestPlanFolderContentBeanFactory for the requested environment before calling the helper. The
 * move and sort endpoints first narrow the given test ids to those linked from the plan that owns
 * the destination folder.
 */
package com.soldara.raven.rest.internal.testrepository.resource;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.testrepository.TestAssociationBean;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderType;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.testrepository.beans.factory.testbean.BeanFactory;
import com.soldara.raven.rest.internal.testrepository.beans.factory.testbean.TestPlanBeanFactory2;
import com.soldara.raven.rest.internal.testrepository.beans.factory.folderContent.FolderContentBeanFactory;
import com.soldara.raven.rest.internal.testrepository.beans.factory.folderContent.TestPlanFolderContentBeanFactory;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanTestsSortHelper;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.impl.TestStatusHelper;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.validator.IssueRetrievalValidator;
import com.soldara.wrapper.IssueSearcher;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;
import static java.util.Collections.singletonList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

/**
 * Consumes and produces JSON. It extends LicenseCheckedResource, and the constructor hands
 * licenseService only to that superclass.
 */
@Path("/testPlanRepository")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TestPlanRepositoryResource extends LicenseCheckedResource {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanRepositoryResource.class);
    /**
     * Passed to the integrity helper calls, so they act on the test-plan kind of folder tree.
     */
    private static final FolderType testPlanType = FolderType.TEST_PLAN;

    /**
     * Most endpoints delegate to this helper, which returns the finished Response, including its
     * error statuses.
     */
    private final TestRepositoryResourceHelper resourceHelper;
    private final IssueManager issueManager;
    private final TestStatusHelper testStatusHelper;
    private final I18nHelper i18nHelper;
    private final RavenUserPreferences userPreferences;
    private final ExecutionStatusBeanFactory executionStatusBeanFactory;
    private final RavenIssueLinkManager issueLinkManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestPlanTestsSortHelper sortHelper;
    private final TestRepositoryManager repositoryManager;
    private final IssueSearcher issueSearcher;
    private final TestStatusManager statusManager;
    private final PermissionService permissionService;
    private final IssueRetrievalValidator issueRetrievalValidator;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final DynamicTestPlanService dynamicTestPlanService;

    /**
     * Every collaborator is constructor-injected and stored unchanged. licenseService is the only
     * one not kept in a field of this class.
     */
    public TestPlanRepositoryResource(
            LicenseService licenseService,
            TestRepositoryResourceHelper resourceHelper,
            IssueManager issueManager,
            TestStatusHelper testStatusHelper,
            I18nHelper i18nHelper,
            RavenUserPreferences userPreferences,
            ExecutionStatusBeanFactory executionStatusBeanFactory,
            RavenIssueLinkManager issueLinkManager,
            RavenIssueTypeService issueTypeService,
            TestPlanTestsSortHelper sortHelper,
            TestRepositoryManager repositoryManager,
            IssueSearcher issueSearcher,
            TestStatusManager statusManager,
            PermissionService permissionService,
            IssueRetrievalValidator issueRetrievalValidator,
            ArchivableEntityFilter archivableEntityFilter,
            DynamicTestPlanService dynamicTestPlanService) {

        super(licenseService);
        this.resourceHelper = resourceHelper;
        this.issueManager = issueManager;
        this.testStatusHelper = testStatusHelper;
        this.i18nHelper = i18nHelper;
        this.userPreferences = userPreferences;
        this.executionStatusBeanFactory = executionStatusBeanFactory;
        this.issueLinkManager = issueLinkManager;
        this.issueTypeService = issueTypeService;
        this.sortHelper = sortHelper;
        this.repositoryManager = repositoryManager;
        this.issueSearcher = issueSearcher;
        this.statusManager = statusManager;
        this.permissionService = permissionService;
        this.issueRetrievalValidator = issueRetrievalValidator;
        this.archivableEntityFilter = archivableEntityFilter;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }

    @GET
    @Path("/hasRoleToEditAndCreate")
    public Response hasRoleToEditAndCreate(@QueryParam("entityKey") final String issueKey) {
        // Only forwards the key to the helper, with no checkEntityAccess step first.
        return resourceHelper.canEditRepository(issueKey);
    }

    @POST
    @Path("/create")
    public Response createFolder(@QueryParam("name") final String name,
            @QueryParam("parentId") final Long parentId,
            @QueryParam("entityKey") final String issueKey) {

        return resourceHelper.createFolder(name, parentId, issueKey);
    }

    @GET
    @Path("/baseFolderInfo")
    public Response getBaseFolderInfo(@QueryParam("entityKey") final String issueKey) {

        // An error from the access check is returned as is, before any issue lookup or filter
        // work.
        final Optional<Response> errors = checkEntityAccess(issueKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        // This runs only after the access check has passed, and the filter is loaded only for a
        // user who has access to it.
        Optional.ofNullable(issueManager.getIssueByCurrentKey(issueKey))
                .map(Issue::getId)
                .filter(dynamicTestPlanService::hasFilterAccess)
                .ifPresent(dynamicTestPlanService::refreshTests);

        // Folders are returned even when the user lacks filter access, because the refresh above
        // is simply skipped in that case. getAllTests answers 401 for the same situation.
        return resourceHelper.getFolders(issueKey);
    }

    @PUT
    @Path("/testCounters")
    public Response getTestCounters(@QueryParam("entityKey") final String issueKey,
            final List<Long> folderIds) {
        // orElseGet runs the helper only when checkEntityAccess returned no error, so an invalid
        // key never reaches the helper.
        return checkEntityAccess(issueKey)
                .orElseGet(() -> resourceHelper.getTestKeysInFolders(issueKey, folderIds));
    }

    @GET
    @Path("/folders")
    public Response getFolders(@QueryParam("entityKey") final String issueKey,
            @QueryParam("folderId") final Long folderId) {
        return checkEntityAccess(issueKey)
                .orElseGet(() -> resourceHelper.getEntityFolder(issueKey, folderId));
    }

    @GET
    @Path("/folder")
    public Response getFolder(@QueryParam("folderId") final Long folderId) {
        return resourceHelper.getFolder(folderId);
    }

    @GET
    @Path("/allTests")
    public Response getAllTests(@QueryParam("entityKey") final String entityKey,
            @QueryParam("environment") final String environmentName,
            @QueryParam("jql") final String jql,
            @QueryParam("pageStart") final int pageStart,
            @QueryParam("pageSize") final int pageSize) {

        // Runs access check, then issue lookup, then filter access, then refresh, then tree
        // building, and stops at the first failure.
        Optional<Response> errors = checkEntityAccess(entityKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        // The plan is looked up again to get its id. A null result is still answered with the
        // entity-required 400.
        Issue testPlan = issueManager.getIssueByCurrentKey(entityKey);
        if (testPlan == null) {
            return badRequest("raven.test-repository.error.entity-required");
        }

        // Without access to the plan's filter the request fails with 401 and a localized message
        // instead of returning a partial test list.
        if (!dynamicTestPlanService.hasFilterAccess(testPlan.getId())) {
            logger.debug("You don't have access to the Filter configured for this Test Plan, therefore you can't see the linked Tests");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("dynamic-testplans.tests-section.filter-not-accessible.text"));
        }
        // The refresh runs before the content factory is built, so the helper reads the plan's
        // tests after they have been refreshed.
        dynamicTestPlanService.refreshTests(testPlan.getId());

        // environmentName is passed as both the environment and the list name. An empty Optional
        // appears only when getIssueObject cannot resolve the key, and it becomes a 400.
        return createFolderContentFactory(entityKey, environmentName, environmentName)
                .map(factory -> resourceHelper.getEntityTree(factory, entityKey, jql, pageStart, pageSize))
                .orElse(badRequest("raven.test-repository.error.entity-required"));
    }

    @GET
    @Path("/allOrphanTests")
    public Response getAllOrphanTests(@QueryParam("entityKey") final String entityKey,
            @QueryParam("environment") final String environmentName,
            @QueryParam("jql") final String jql,
            @QueryParam("pageStart") final int pageStart,
            @QueryParam("pageSize") final int pageSize) {

        // Follows the same checks and refresh as getAllTests but asks the helper for entity
        // content rather than the entity tree.
        Optional<Response> errors = checkEntityAccess(entityKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        Issue testPlan = issueManager.getIssueByCurrentKey(entityKey);
        if (testPlan == null) {
            return badRequest("raven.test-repository.error.entity-required");
        }

        if (!dynamicTestPlanService.hasFilterAccess(testPlan.getId())) {
            logger.debug("You don't have access to the Filter configured for this Test Plan, therefore you can't see the linked Tests");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED,
                    i18nHelper.getText("dynamic-testplans.tests-section.filter-not-accessible.text"));
        }
        dynamicTestPlanService.refreshTests(testPlan.getId());

        // Uses the same factory creation and 400 fallback as getAllTests, with the paging and jql
        // passed through.
        return createFolderContentFactory(entityKey, environmentName, environmentName)
                .map(factory -> resourceHelper.getEntityContent(factory, entityKey, jql, pageStart, pageSize))
                .orElse(badRequest("raven.test-repository.error.entity-required"));
    }

    @GET
    @Path("/tests")
    public Response getTests(@QueryParam("entityKey") final String entityKey,
            @QueryParam("environment") final String environmentName,
            @QueryParam("folderId") final Long folderId,
            @QueryParam("jql") final String jql,
            @QueryParam("pageStart") final int pageStart,
            @QueryParam("pageSize") final int pageSize) {

        Optional<Response> errors = checkEntityAccess(entityKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        // The factory is built before the filter check, so an unresolvable key gives the
        // entity-required 400 before any 401 can occur.
        Optional<FolderContentBeanFactory> folderContentBeanFactory =
                createFolderContentFactory(entityKey, environmentName, environmentName);
        if (!folderContentBeanFactory.isPresent()) {
            return badRequest("raven.test-repository.error.entity-required");
        }

        // A missing jql parameter is sent to the helper as an empty string, never as null.
        String jqlNotNull = jql == null ? "" : jql;

        // The getId call cannot meet a null issue, because checkEntityAccess already rejected keys
        // that getIssueByCurrentKey does not resolve. Unlike getAllTests, no refresh happens here.
        if (!dynamicTestPlanService.hasFilterAccess(issueManager.getIssueByCurrentKey(entityKey).getId())) {
            String errorMessage = i18nHelper.getText("dynamic-testplans.tests-section.filter-not-accessible.text");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        }

        return resourceHelper.getFolderContent(folderContentBeanFactory.get(), folderId, jqlNotNull, pageStart, pageSize);
    }

    @GET
    @Path("/folderRoot/tests")
    public Response getRootFolderTests(
            @QueryParam("entityKey") final String entityKey) {

        Optional<Response> errors = checkEntityAccess(entityKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        // Dereferencing the lookup result here relies on checkEntityAccess having proven that the
        // issue exists.
        if (!dynamicTestPlanService.hasFilterAccess(issueManager.getIssueByCurrentKey(entityKey).getId())) {
            logger.debug("You don't have access to the Filter configured for this Test Plan, therefore you can't see the linked Tests");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("dynamic-testplans.tests-section.filter-not-accessible.text"));
        }

        return resourceHelper.getEntityTests(entityKey);
    }

    @GET
    @Path("/folderRoot/tests/withStatus")
    public Response getRootFolderTestsWithStatus(
            @QueryParam("entityKey") final String entityKey,
            @QueryParam("statuses") String statuses,
            @QueryParam("environment") String environmentName) {


        Optional<Response> errors = checkEntityAccess(entityKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        //Validate Filter accessibility
        if (!dynamicTestPlanService.hasFilterAccess(issueManager.getIssueByCurrentKey(entityKey).getId())) {
            logger.debug("You don't have access to the Filter configured for this Test Plan, therefore you can't see the linked Tests");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("dynamic-testplans.tests-section.filter-not-accessible.text"));
        }

        // The environment name is converted before the statuses are parsed. An invalid status list
        // still ends in a bad-request response rather than a helper call.
        TestEnvironment testEnvironment = TestEnvironment.fromName(environmentName);
        // A failed parse becomes a bad-request response through badRequest. A successful parse
        // passes the upper-cased status set to the helper.
        return parseStatuses(statuses)
            .map(parsedStatuses -> resourceHelper.getEntityTestsByStatuses(entityKey, parsedStatuses, testEnvironment))
            .orElseGet(this::badRequest);
    }

    @GET
    @Path("/folderWithDescendants/tests")
    public Response getFolderWithDescendantsTests(
            @QueryParam("folderId") final Long folderId) {

        return resourceHelper.getFolderTests(folderId);
    }

    @GET
    @Path("/folderWithDescendants/tests/withStatus")
    public Response getFolderWithDescendantsTestsWithStatus(
            @QueryParam("entityKey") final String entityKey,
            @QueryParam("folderId") final Long folderId,
            @QueryParam("statuses") String statuses,
            @QueryParam("environment") String environmentName) {

        Optional<Response> errors = checkEntityAccess(entityKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        // The result is non-null here because checkEntityAccess resolved the same key a moment
        // earlier.
        Issue issue = issueManager.getIssueByCurrentKey(entityKey);

        //Validate Filter accessibility
        if (!dynamicTestPlanService.hasFilterAccess(issue.getId())) {
            logger.debug("You don't have access to the Filter configured for this Test Plan, therefore you can't see the linked Tests");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("dynamic-testplans.tests-section.filter-not-accessible.text"));
        }

        TestEnvironment testEnvironment = TestEnvironment.fromName(environmentName);
        // Same status parsing as the root variant, but the helper also receives folderId so the
        // counts are limited to that folder.
        return parseStatuses(statuses)
            .map(parsedStatuses -> resourceHelper.getFolderTestsByStatuses(entityKey, folderId, parsedStatuses, testEnvironment))
            .orElseGet(this::badRequest);
    }

    /**
     * Splits on commas and drops blank pieces before trimming and upper-casing. For example "
     * pass, fail ,," becomes {"PASS","FAIL"}, and an empty string yields an empty set, which still
     * counts as a success.
     */
    private OperationResult<Set<String>> parseStatuses(@Nonnull String statuses) {
        final Set<String> statusesRequest = Stream.of(statuses.split(","))
            .filter(StringUtils::isNotBlank)
            .map(String::trim).map(String::toUpperCase)
            .collect(Collectors.toSet());

        // Each name is checked against statusManager in its upper-cased form. Any name with no
        // matching status counts as invalid.
        final Set<String> invalidStatuses = statusesRequest.stream()
            .filter(status -> this.statusManager.getStatusByName(status) == null)
            .collect(Collectors.toSet());

        // All invalid names are joined with commas into one localized message, in the set's
        // iteration order, so a single failure reports every unknown status.
        if (CollectionUtils.isNotEmpty(invalidStatuses)) {
            return OperationResult.fail(i18nHelper.getText("raven.test-repository.error.invalid-testrun-status",
                String.join(",", invalidStatuses)));
        }

        return OperationResult.success(statusesRequest);
    }

    @GET
    @Path("/getAllStatuses")
    public Response getAllStatuses(@QueryParam("entityKey") final String entityKey,
            @QueryParam("folderId") final Long folderId,
            @QueryParam("environment") final String environmentName) {

        Optional<Response> errors = checkEntityAccess(entityKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        TestEnvironment testEnvironment = TestEnvironment.fromName(environmentName);

        // A null folderId or the value -1 selects counts for the whole entity. Any other id
        // selects counts for that folder.
        if (folderId == null || folderId == -1) {
            return resourceHelper.getEntityStatusCounts(entityKey, testEnvironment);
        } else {
            return resourceHelper.getFolderStatusCounts(entityKey, folderId, testEnvironment);
        }
    }

    @POST
    @Consumes({APPLICATION_JSON})
    @Produces({APPLICATION_JSON})
    @Path("/associate/tests")
    public Response associateTests(final TestAssociationBean bean) {
        // The association bean is passed whole to the helper, with no entity access check at this
        // level.
        return resourceHelper.associateTests(bean);
    }

    @PUT
    @Path("/rename")
    public Response renameFolder(@QueryParam("name") final String newName,
            @QueryParam("id") final Long nodeId) {

        return resourceHelper.renameFolder(newName, nodeId);
    }

    @DELETE
    @Path("/delete")
    public Response deleteFolder(@QueryParam("id") final Long folderId) {
        return resourceHelper.deleteFolder(folderId);
    }

    @PUT
    @Path("/moveFolders")
    public Response moveFolders(@QueryParam("destination") String destinationId,
            @QueryParam("entityKey") String entityKey,
            List<Long> sourceIds) {

        // The destination id arrives as a string and is passed as is, together with the entity key
        // and the source folder ids.
        return resourceHelper.moveFoldersTo(destinationId, sourceIds, entityKey);
    }

    @PUT
    @Path("/moveTests")
    public Response moveTests(@QueryParam("destinationId") Long destinationId,
            List<Long> testIds) {

        // Ids that are not linked to the plan owning the destination folder are dropped silently.
        // If the folder is unknown, the helper gets an empty list.
        List<Long> linkedTestIds = getLinkedTestIds(destinationId, testIds);
        return resourceHelper.addTestsToFolder(destinationId, linkedTestIds);
    }

    // Keeps only the tests linked to the test plan that owns the given folder
    private List<Long> getLinkedTestIds(long destinationId, List<Long> testIds) {
        // For example, with testIds [10, 11, 12] and plan links [11, 12, 13], the result is [11,
        // 12]. An unknown folder or an unresolvable plan id gives an empty list.
        Optional<FolderBean> folderBean = repositoryManager.findFolder(destinationId);

        if (!folderBean.isPresent()) {
            return Collections.emptyList();
        }

        // The folder's entity id is taken as the issue id of the test plan that owns the folder.
        long testPlanId = folderBean.get().getEntityId();

        Issue testPlan = issueManager.getIssueObject(testPlanId);

        if (testPlan == null) {
            return Collections.emptyList();
        }

        // Only outward links of type TESTPLAN_TEST count as the plan's tests.
        List<Long> testPlanTests = issueLinkManager.getOutwardIssueIdLinks(testPlan.getId(), RavenIssueLinkType.TESTPLAN_TEST);

        // The filter keeps the input order and any duplicates. The list contains check is linear,
        // so the cost grows with the number of ids times the number of links.
        return testIds.stream()
                .filter(testPlanTests::contains)
                .collect(Collectors.toList());
    }

    @PUT
    @Path("/moveTestKeys")
    public Response moveTestKeys(@QueryParam("entityKey") String entityKey,
            @QueryParam("destinationId") Long destinationId,
            List<String> testKeys) {
        // Takes test keys rather than ids and scopes the move with entityKey. No linked-test
        // filtering happens in this class.
        return resourceHelper.addTestsToFolderByKeys(entityKey, destinationId, testKeys);
    }

    @DELETE
    @Path("/removeTests")
    public Response removeTests(@QueryParam("entityKey") final String issueKey,
            List<Long> testIds) {

        return resourceHelper.addTestsToEntity(issueKey, testIds);
    }

    @PUT
    @Path("/rankFolder")
    public Response rankFolder(@QueryParam("parent") final Long parentId,
            @QueryParam("targetId") final Long afterFolderId,
            @QueryParam("folderId") final Long folderId) {

        // The targetId query parameter is the folder after which folderId is ranked under
        // parentId.
        return resourceHelper.rankFolder(parentId, afterFolderId, folderId);
    }

    @PUT
    @Path("/sortTests")
    public Response sortTests(@QueryParam("folderId") final Integer targetFolderId,
            @QueryParam("targetLeaf") final Long targetLeafId,
            List<Long> sourceFolderIds) {
        // The Integer folder id is unboxed and widened to long for the lookup. The source list
        // holds test ids despite its parameter name.
        List<Long> updatedTestIds = getLinkedTestIds(targetFolderId, sourceFolderIds);
        // Any id missing after filtering means the client's view is stale. For example, three ids
        // sent with only two linked to the plan give 412 PRECONDITION_FAILED, and nothing is
        // moved.
        if(updatedTestIds.size() != sourceFolderIds.size()) {
            return ResponseHelper.errorResponse(Response.Status.PRECONDITION_FAILED,
                    i18nHelper.getText("raven.test-repository.error.out-of-date"));
        };
        return resourceHelper.moveTestsToFolder(targetFolderId, targetLeafId, updatedTestIds);
    }

    @GET
    @Path("/search")
    public Response searchTests(@QueryParam("jql") final String jql) {
        // The raw jql is forwarded to the helper without any entity check.
        return resourceHelper.findIssueIdsByJql(jql);
    }

    @PUT
    @Path("/lastAccessedTestPlan")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateLastAccessedTestPlan(@QueryParam("testPlanKey") String testPlanKey) {
        // A missing key is rejected with 400 before any lookup is made.
        if (testPlanKey == null) {
            String errorMessage = i18nHelper.getText("raven.test-repository.error.entity-required");
            return errorResponse(BAD_REQUEST, errorMessage);
        }

        // The variable named project holds the test plan issue. Its project is read from it below.
        Issue project = issueManager.getIssueObject(testPlanKey);
        if (project == null) {
            String errorMessage = i18nHelper.getText("raven.test-repository.error.entity-required");
            return errorResponse(BAD_REQUEST, errorMessage);
        }

        Project associatedProject = project.getProjectObject();
        // The Optional user is used for the permission check, while the preference is written with
        // the user returned by getLoggedInUser.
        Optional<ApplicationUser> loggedInUserOpt = UserUtil.getLoggedInUserOpt();

        // The preference is stored only for a logged-in user with access to the plan's project.
        // Other cases return 401.
        if (loggedInUserOpt.isPresent()) {
            boolean hasPermission = permissionService.hasProjectAccess(associatedProject, loggedInUserOpt.get());
            if (hasPermission) {
                userPreferences.setLastAccessedTestPlan(UserUtil.getLoggedInUser(), associatedProject, project);
                return Response.ok().cacheControl(noCacheControl).build();
            } else {
                return errorResponse(UNAUTHORIZED, i18nHelper.getText("raven.test-repository.error.user-not-allowed"));
            }
        }

        // Reached when no user is logged in, and gives the same 401 message as a denied
        // permission.
        return errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("raven.test-repository.error.user-not-allowed"));
    }

    @GET
    @Path("/folderInfo")
    public Response getFolderInfo(@QueryParam("entityKey") final String testPlanIssueKey,
            @QueryParam("folderId") final String folderId,
            @QueryParam("environment") final String environmentName) {

        Optional<Response> errors = checkEntityAccess(testPlanIssueKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        // folderId stays a string here and is handed to the helper's tree builder together with
        // the plan key.
        return createFolderContentFactory(testPlanIssueKey, environmentName, environmentName)
                .map(factory -> resourceHelper.getTestsTree(factory, testPlanIssueKey, folderId))
                .orElse(badRequest("raven.test-repository.error.entity-required"));
    }

    @PUT
    @Path("/moveCreatedTestToFolder")
    public Response moveCreatedTestToFolder(@QueryParam("entityKey") String entityKey,
            @QueryParam("folderId") Long targetFolderId,
            @QueryParam("testKey") String testKey) {

        // A key that getIssueObject cannot resolve produces the entity-required 400. Otherwise
        // validation and the move happen in validateAndMoveTest.
        return findIssue(entityKey)
                .map(testPlan -> validateAndMoveTest(testPlan, targetFolderId, testKey))
                .orElseGet(this::createEntityRequiredResponse);
    }

    @SuppressWarnings("Duplicates")
    private Response validateAndMoveTest(Issue testPlan, Long targetFolderId, String testKey) {
        // Checks run in order: the issue exists, it is a test, it is linked from the plan. Each
        // failure gives a 400 with its own message.
        Issue test = issueManager.getIssueObject(testKey);
        if (test == null) {
            String warningMessage = i18nHelper.getText("raven.test-repository.error.invalid-issue");
            return errorResponse(BAD_REQUEST, warningMessage);
        }
        if (issueTypeService.isTest(test)) {
            List<Long> testPlanTests = issueLinkManager
                    .getOutwardIssueIdLinks(testPlan.getId(), RavenIssueLinkType.TESTPLAN_TEST);
            // Only a test already linked to the plan through TESTPLAN_TEST is placed in the
            // folder, as a single-element list.
            if (testPlanTests.contains(test.getId())) {
                return resourceHelper.addTestsToFolder(targetFolderId, singletonList(test.getId()));
            } else {
                // An archived plan gets a message naming only the plan. Otherwise the message
                // names both the test and the plan.
                String errorMessage = archivableEntityFilter.isArchived(testPlan) ? i18nHelper.getText("raven.test-repository.archived-test-plan.error", testPlan.getKey()) :
                        i18nHelper.getText("raven.test-repository.error.not-in-testplan", test.getKey(), testPlan.getKey());
                return errorResponse(BAD_REQUEST, errorMessage);
            }
        } else {
            String errorMessage = i18nHelper.getText("raven.test-repository.error.not-a-test", test.getKey());
            return errorResponse(BAD_REQUEST, errorMessage);
        }
    }

    private Response createEntityRequiredResponse() {
        String errMsg = i18nHelper.getText("raven.test-repository.error.entity-required");
        return errorResponse(BAD_REQUEST, errMsg);
    }

    /**
     * Wraps the nullable key lookup so callers can chain map and orElseGet.
     */
    private Optional<Issue> findIssue(String testPlanKey) {
        return Optional.ofNullable(issueManager.getIssueObject(testPlanKey));
    }

    @SuppressWarnings("Duplicates")
    @Nullable
    private BeanFactory createContentFactory(final String testPlanKey, final String environmentName) {
        MutableIssue testPlan = issueManager.getIssueObject(testPlanKey);
        if (testPlan == null) {
            logger.error("Received invalid test plan key : {}", testPlanKey);
            return null;
        } else {
            TestEnvironment testEnvironment = TestEnvironment.fromName(environmentName);
            return new TestPlanBeanFactory2(testStatusHelper, testPlan, testEnvironment, issueManager);
        }
    }

    private Response badRequest(String errMsgKey) {
        String errMsg = i18nHelper.getText(errMsgKey);
        return errorResponse(BAD_REQUEST, errMsg);
    }

    /**
     * Combines the plan issue, the environment and the bean factory from createContentFactory into
     * a folder-content factory. Either of the two key lookups failing yields an empty Optional.
     */
    private Optional<FolderContentBeanFactory> createFolderContentFactory(final String testPlanKey,
            final String environmentName,
            final String listName) {
        MutableIssue testPlanIssue = issueManager.getIssueObject(testPlanKey);
        if (testPlanIssue == null) {
            logger.error("Received invalid test plan key: {}", testPlanKey);
            return Optional.empty();
        }

        // createContentFactory repeats the key lookup, so its null result is checked separately
        // even though the first lookup succeeded.
        BeanFactory testPlanBeanFactory = createContentFactory(testPlanKey, listName);
        if (testPlanBeanFactory == null) {
            return Optional.empty();
        }

        TestEnvironment testEnvironment = TestEnvironment.fromName(environmentName);
        // The outer factory uses environmentName and the inner bean factory uses listName. All
        // callers in this class pass the same value for both.
        return Optional.of(new TestPlanFolderContentBeanFactory(testPlanIssue, testEnvironment, executionStatusBeanFactory, testPlanBeanFactory, issueManager, sortHelper, issueSearcher, issueRetrievalValidator));
    }

    @GET
    @Path("/flatFolders")
    public Response getFlatFolders(@QueryParam("entityKey") final String entityKey,
            @QueryParam("environment") final String environmentName,
            @QueryParam("folderId") final String folderName,
            @QueryParam("jql") final String jql,
            @QueryParam("pageStart") final int pageStart,
            @QueryParam("pageSize") final int pageSize) {

        Optional<Response> errors = checkEntityAccess(entityKey);
        if (errors.isPresent()) {
            return errors.get();
        }

        // The folderId query parameter is bound to folderName and passed with the jql and paging
        // values to the flat listing.
        return createFolderContentFactory(entityKey, environmentName, environmentName)
                .map(factory -> resourceHelper.getFlatFolderContent(factory, folderName, jql, pageStart, pageSize, entityKey))
                .orElse(badRequest("raven.test-repository.error.entity-required"));
    }

    @GET
    @Path("/checkIntegrity")
    public Response checkIntegrity(@QueryParam("entityKey") final String entityKey) {
        // The integrity check runs only after the access check succeeds. The test-plan folder type
        // is passed along.
        return checkEntityAccess(entityKey)
            .orElseGet(() -> resourceHelper.checkIntegrity(entityKey, testPlanType));
    }

    @POST
    @Path("/fixIntegrity")
    public Response fixIntegrity(@QueryParam("entityKey") final String entityKey) {
        return resourceHelper.fixIntegrity(entityKey, testPlanType);
    }

    @GET
    @Path("/integrityFixerState")
    public Response getIntegrityFixerState(@QueryParam("entityKey") final String entityKey) {
        // The fixer state is likewise gated by checkEntityAccess before the helper is asked.
        return checkEntityAccess(entityKey)
            .orElseGet(() -> resourceHelper.getIntegrityFixerState(entityKey, testPlanType));
    }

    /**
     * An empty Optional means the caller may proceed. A blank key gives 400 entity-empty, an
     * unknown current key gives 400 entity-required, and a user without browse permission gives
     * 401, checked in that order.
     */
    private Optional<Response> checkEntityAccess(String entityKey) {
        if (StringUtils.isBlank(entityKey)) {
            return Optional.of(ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                i18nHelper.getText("raven.test-repository.error.entity-empty")));
        }

        // The lookup uses the current key, so a key that getIssueByCurrentKey does not resolve
        // fails here with the entity-required 400.
        final MutableIssue issue = this.issueManager.getIssueByCurrentKey(entityKey);
        if (issue == null) {
            return Optional.of(ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                i18nHelper.getText("raven.test-repository.error.entity-required")));
        }

        if (!permissionService.canBrowse(issue)) {
            return Optional.of(ResponseHelper.errorResponse(UNAUTHORIZED,
                i18nHelper.getText("raven.test-repository.error.user.no-browse-permissions")));
        }

        return Optional.empty();
    }
}
