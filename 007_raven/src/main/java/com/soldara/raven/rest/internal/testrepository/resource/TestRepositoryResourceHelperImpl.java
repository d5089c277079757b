/*
 * Backs the test-repository REST endpoints. Each public method runs a chain of early-return
 * guards, delegates to TestRepositoryManager, and turns the outcome into a JAX-RS Response: either
 * 200 with a no-cache header or an error built by ResponseHelper from a localized message. The
 * guards usually come in this order: the license check inherited from LicenseCheckedResource, the
 * global repository-enabled switch, required parameters, archived project or test plan, then
 * checks through TestRepositoryPermissionHelper. An "entity" is named by key or id and is resolved
 * first as a Jira project, then as an issue. Instance fields are final collaborators set once in
 * the constructor, so calls share no mutable state.
 */
package com.soldara.raven.rest.internal.testrepository.resource;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.exception.FlatViewLimitException;
import com.soldara.raven.exception.FolderOperationException;
import com.soldara.raven.beans.GroupedStatusBean;
import com.soldara.raven.beans.ProjectRoleBean;
import com.soldara.raven.beans.testrepository.AssociationResult;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.testrepository.TestAssociationBean;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.AssociationContext;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.FolderType;
import com.soldara.raven.rest.api.deprecated.v1.testrepository.IntegrityFixerState;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.testrepository.beans.factory.folderContent.FolderContentBeanFactory;
import com.soldara.raven.service.search.LuceneBulkPageSizes;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionHelper;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.JQLUtils;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.util.ProjectUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends LicenseCheckedResource to get licenseErrorOrNull and licenseErrorJson, the two forms of
 * the license gate that most public methods run before anything else.
 */
public class TestRepositoryResourceHelperImpl extends LicenseCheckedResource implements TestRepositoryResourceHelper {

    private static final Logger logger = LoggerFactory.getLogger(TestRepositoryResourceHelperImpl.class);

    /**
     * Sentinel -1 with several uses. resolveEntityId returns it when a key matches neither a
     * project nor an issue. isParentId reads it as "no parent folder". Its string form "-1" is one
     * of the special folder ids in getTestIds and isSpecialFolderId. getEntityStatusCounts passes
     * it as the parent id to list top-level folders.
     */
    private static final long NO_ID = -1;

    private final TestRepositoryManager testRepositoryManager;
    private final FolderRepository folderRepository;
    private final I18nHelper i18nHelper;
    private final RavenIssueTypeService issueTypeService;
    private final JqlStringSupport jqlStringSupport;
    private final SearchService searchService;
    private final IssueSearcher issueSearcher;
    private final ProjectManager projectManager;
    private final PermissionService permissionService;
    private final IssueManager issueManager;
    private final ProjectRoleManager projectRoleManager;
    private final RavenConfigurationService configurationService;
    private final TestStatusManager testStatusManager;
    private final TestRepositoryPermissionHelper permissionHelper;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final DynamicTestPlanService dynamicTestPlanService;

    public TestRepositoryResourceHelperImpl(LicenseService licenseService,
                                             TestRepositoryManager testRepositoryManager,
                                             FolderRepository folderRepository,
                                             I18nHelper i18nHelper,
                                             RavenIssueTypeService issueTypeService,
                                             JqlStringSupport jqlStringSupport,
                                             SearchService searchService,
                                             IssueSearcher issueSearcher,
                                             ProjectManager projectManager,
                                             PermissionService permissionService,
                                             IssueManager issueManager,
                                             ProjectRoleManager projectRoleManager,
                                             RavenConfigurationService configurationService,
                                             TestStatusManager testStatusManager,
                                             ArchivableEntityFilter archivableEntityFilter,
                                             TestRepositoryPermissionHelper permissionHelper,
                                             DynamicTestPlanService dynamicTestPlanService) {

        // licenseService goes only to the superclass, which uses it for the license gate; every
        // other collaborator is stored for the delegating methods below.
        super(licenseService);
        this.testRepositoryManager = testRepositoryManager;
        this.folderRepository = folderRepository;
        this.i18nHelper = i18nHelper;
        this.issueTypeService = issueTypeService;
        this.jqlStringSupport = jqlStringSupport;
        this.searchService = searchService;
        this.issueSearcher = issueSearcher;
        this.projectManager = projectManager;
        this.permissionService = permissionService;
        this.issueManager = issueManager;
        this.projectRoleManager = projectRoleManager;
        this.configurationService = configurationService;
        this.testStatusManager = testStatusManager;
        this.archivableEntityFilter = archivableEntityFilter;
        this.permissionHelper = permissionHelper;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }

    /**
     * Sends a bare boolean body rather than an error status, so a caller reads false as "cannot
     * edit". Only the license gate can turn this into an error; no repository-switch or archive
     * check runs here.
     */
    @Override
    public Response canEditRepository(String entityKey) {
        final Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }
        return Response.ok(permissionHelper.canEditKey(entityKey) && permissionHelper.canEditKey(entityKey)).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Same shape as canEditRepository but reports read access for the key; the no-cache header
     * keeps clients from reusing an earlier permission answer.
     */
    @Override
    public Response canBrowseRepository(String entityKey) {
        final Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }
        return Response.ok(permissionHelper.canAccessKey(entityKey)).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Looks up the id first as a project, then as an issue. An id that matches neither is logged
     * and reported as not archived, so callers go on to their permission checks instead of
     * stopping here.
     */
    private boolean isArchivedById(Long entityId) {
        final Optional<Project> project = findProjectById(entityId);

        if (project.isPresent()) return isArchived(project.get());

        Issue issue = issueManager.getIssueObject(entityId);
        if (issue == null) {
            logger.error("Issue with id {} not found", entityId);
            return false;
        }

        return isArchived(issue);
    }

    /**
     * Key-based twin of isArchivedById, with the same project-then-issue order and the same false
     * result for a key that matches nothing.
     */
    private boolean isArchivedByKey(String entityKey) {
        final Optional<Project> project = findProjectByKey(entityKey);

        if (project.isPresent()) return isArchived(project.get());

        Issue issue = issueManager.getIssueObject(entityKey);
        if (issue == null) {
            logger.error("Issue with id {} not found", entityKey);
            return false;
        }

        return isArchived(issue);
    }


    private boolean isArchived(Project project) {
        return archivableEntityFilter.isProjectArchived(project);
    }

    /**
     * Only test plans count as archivable issues: for any other issue type the short-circuit skips
     * isIssueArchived and returns false.
     */
    private boolean isArchived(Issue issue) {
        return issueTypeService.isTestPlan(issue) && archivableEntityFilter.isIssueArchived(issue);
    }

    /**
     * Wrapping the nullable project lookup lets archivedEntityResponse fall back to the issue path
     * through orElseGet.
     */
    private Optional<Project> findProjectByKey(String projectKey) {
        return Optional.ofNullable(projectManager.getProjectObjByKey(projectKey));
    }

    private Optional<Project> findProjectById(long projectId) {
        return Optional.ofNullable(projectManager.getProjectObj(projectId));
    }

    /**
     * Project keys take priority over issue keys. The returned id feeds addTestsToEntity, which
     * treats NO_ID as an unknown entity and answers with the entity-required error.
     */
    private long resolveEntityId(String target) {
        Project project = projectManager.getProjectObjByKey(target);
        if (project != null) {
            return project.getId();
        }

        Issue issue = issueManager.getIssueObject(target);
        if (issue != null) {
            return issue.getId();
        }

        return NO_ID;
    }

    /**
     * Checks run in this order: repository switch, required key, archived entity, edit permission
     * on the key. The manager is called with a null first argument. Its Optional result maps to
     * 200 with the created folder, and to the generic refresh error when empty. A
     * FolderOperationException is answered as 400 carrying its own message.
     */
    @Override
    public Response createFolder(String name, Long parentId, String entityKey) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }
        if (entityKey == null) return entityRequiredResponse();

        if (isArchivedByKey(entityKey)) return archivedEntityResponse(entityKey);

        if (!permissionHelper.canEditKey(entityKey)) {
            return userNotAllowedResponse();
        }

        try {
            return testRepositoryManager.createFolder(null, name, parentId, entityKey).map(Response::ok)
                    .map(builder -> builder.cacheControl(ResponseHelper.noCacheControl)).map(Response.ResponseBuilder::build)
                    .orElseGet(this::refreshErrorResponse);
        } catch (FolderOperationException e) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Passes filter and paging straight through; the factory decides the bean shape of each item.
     * Only a null key is rejected here, and a non-null key that names nothing is left to the
     * manager.
     */
    @Override
    public Response getEntityContent(FolderContentBeanFactory folderContentFactory, String entityKey, String filter, int page, int pageSize) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (entityKey == null) {
            return entityRequiredResponse();
        }

        return Response.ok(testRepositoryManager.getEntityContent(folderContentFactory, entityKey, filter, page, pageSize))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * An empty Optional from the manager is reported with the same entity-required error as a null
     * key, so to the caller a missing entity and a missing parameter look the same.
     */
    @Override
    public Response getEntityTree(FolderContentBeanFactory folderContentFactory, String entityKey, String filter, int page, int pageSize) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (entityKey == null) {
            return entityRequiredResponse();
        }

        // The tree type is opaque at this level and is serialized as-is into the response body.
        Optional<?> response = testRepositoryManager.getEntityTree(folderContentFactory, entityKey, filter, page, pageSize);
        if (!response.isPresent()) {
            return entityRequiredResponse();
        }


        return Response.ok(response.get()).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Only a null folder id is rejected before delegating; no permission or archive check runs in
     * this method.
     */
    @Override
    public Response getFolderContent(FolderContentBeanFactory folderContentFactory, Long folderId, String filter, int page, int pageSize) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (folderId == null) {
            return missingFolderIdResponse();
        }

        return Response.ok(testRepositoryManager.getFolderContent(folderContentFactory, folderId, filter, page, pageSize))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * isBlank also rejects empty and whitespace-only keys. Any exception from the manager is
     * logged with its cause, and the client only receives the generic refresh message.
     */
    @Override
    public Response getEntityTests(String entityKey) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (StringUtils.isBlank(entityKey)) {
            return entityRequiredResponse();
        }

        try {
            return Response.ok(testRepositoryManager.getEntityTests(entityKey)).cacheControl(ResponseHelper.noCacheControl).build();
        } catch (Exception e) {
            return exceptionResponse("Failed to retrieve tests on folders and sub-folders.", e);
        }
    }

    /**
     * validateTestPlan requires the key to name a test-plan issue, so a project key is refused
     * here with the entity-required error before any lookup of tests.
     */
    @Override
    public Response getEntityTestsByStatuses(String entityKey, Set<String> statuses, TestEnvironment testEnvironment) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }
        Response invalidTestPlanResponse = validateTestPlan(entityKey);

        if (invalidTestPlanResponse != null) {
            return invalidTestPlanResponse;
        }

        try {
            // Only the counts are compared, not the names. With 5 configured statuses, any 5
            // requested names take the unfiltered getEntityTests path, and testEnvironment is not
            // applied on that path.
            final Collection<?> result;

            // every status selected: no status filtering needed
            if (testStatusManager.getStatuses().size() == statuses.size()) {
                result = testRepositoryManager.getEntityTests(entityKey);
            } else {
                result = testRepositoryManager.getEntityTestsByStatuses(entityKey, statuses, testEnvironment);
            }

            return Response.ok(result).cacheControl(ResponseHelper.noCacheControl).build();

        } catch (Exception e) {
            return exceptionResponse("Failed to retrieve tests on folders and sub-folders.", e);
        }
    }

    /**
     * The test plan is validated before the folder id, so a bad key is reported ahead of a missing
     * folder.
     */
    @Override
    public Response getFolderTestsByStatuses(String entityKey, Long folderId, Set<String> statuses, TestEnvironment testEnvironment) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        Response invalidTestPlanResponse = validateTestPlan(entityKey);
        if (invalidTestPlanResponse != null) {
            return invalidTestPlanResponse;
        }

        if (folderId == null) {
            return missingFolderIdResponse();
        }

        try {
            // As in getEntityTestsByStatuses, a full status count takes the unfiltered branch.
            // That branch looks up by folder id alone, without entityKey or testEnvironment.
            final Collection<?> result;

            // every status selected: no status filtering needed
            if (testStatusManager.getStatuses().size() == statuses.size()) {
                result = testRepositoryManager.getFolderTests(folderId.longValue());
            } else {
                result = testRepositoryManager.getFolderTestsByStatuses(entityKey, folderId, statuses, testEnvironment);
            }

            return Response.ok(result).cacheControl(ResponseHelper.noCacheControl).build();

        } catch (Exception e) {
            return exceptionResponse("Failed to retrieve tests on folders and sub-folders.", e);
        }
    }

    /**
     * Test-plan folders get two extra gates, and both answer 401. First the user must be able to
     * reach the folder. Then they must be able to read the filter configured on the owning dynamic
     * plan, because the plan's linked tests come through that filter. Folders of other kinds, and
     * ids with no folder, go straight to the manager.
     */
    @Override
    public Response getFolderTests(Long folderId) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (folderId == null) {
            return missingFolderIdResponse();
        }

        Optional<FolderBean> folder = testRepositoryManager.findFolder(folderId);
        if(folder.isPresent() && folder.get().getType().equals(Folder.FolderKind.TESTPLAN)){
            if(!permissionHelper.canAccessFolder(folder.get())){
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("raven.test-repository.error.user.no-browse-permissions"));
            }
            // For a test-plan folder, getEntityId is the plan issue's id; the issue is loaded and
            // its id is passed to the filter-access check.
            if(!dynamicTestPlanService.hasFilterAccess(issueManager.getIssueObject(folder.get().getEntityId()).getId())){
                logger.debug("You don't have access to the Filter configured for this Test Plan, therefore you can't see the linked Tests");
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("dynamic-testplans.tests-section.filter-not-accessible.text"));
            }
        }

        try {
            return Response.ok(testRepositoryManager.getFolderTests(folderId.longValue())).cacheControl(ResponseHelper.noCacheControl).build();
        } catch (Exception e) {
            return exceptionResponse("Failed to retrieve tests on folders and sub-folders.", e);
        }
    }


    /**
     * Dry run of associateTests. buildAssociation validates the request, and getAssociatedTests
     * returns the set of test keys the context reports. computeAssociation then splits the
     * request's target keys against that set, and nothing is written. A validation message becomes
     * a 400; any exception becomes the generic refresh error.
     */
    @Override
    public Response previewTestAssociation(TestAssociationBean bean) {
        Optional<Response> licenseErrorResponse = licenseErrorJson();

        if (licenseErrorResponse.isPresent()) {
            return licenseErrorResponse.get();
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        try {
            return buildAssociation(bean).map(this::getAssociatedTests)
                    .map(tests -> associationResponse(tests, bean))
                    .orElseGet(message -> ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message));
        } catch (Exception e) {
            return exceptionResponse("Failed to associate tests to issues.", e);
        }
    }

    /**
     * Matches the context name case-insensitively. An unknown name fails with a fixed English
     * message rather than a localized one. A known context must still pass its own validate step
     * in resolveAssociation.
     */
    private OperationResult<AssociationHolder> buildAssociation(TestAssociationBean bean) {
        return AssociationContext.ofNameIgnoreCase(bean.getAssociationContext())
                .map(context -> resolveAssociation(bean, context))
                .orElseGet(() -> OperationResult.fail("Invalid association context"));
    }

    /**
     * The success value of context.validate is discarded and replaced by a holder of the context
     * and bean. A failure message passes through unchanged via OperationResult::fail, and later
     * becomes the 400 body.
     */
    private OperationResult<AssociationHolder> resolveAssociation(TestAssociationBean bean, AssociationContext context) {
        return context.validate(testRepositoryManager, bean)
                .map(tests -> new AssociationHolder(context, bean))
                .map(OperationResult::success)
                .orElseGet(OperationResult::fail);
    }

    /**
     * Shared by the preview and the real association, so both answer with the same
     * AssociationResult shape.
     */
    private Response associationResponse(Set<String> associatedTests, TestAssociationBean bean) {
        AssociationResult result = computeAssociation(bean, associatedTests);
        return Response.ok(result).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Same pipeline as previewTestAssociation except that associateAndGetTests writes the
     * association. The reported set is read before the write, so the response describes the state
     * before this call.
     */
    @Override
    public Response associateTests(TestAssociationBean bean) {
        Optional<Response> licenseErrorResponse = licenseErrorJson();

        if (licenseErrorResponse.isPresent()) {
            return licenseErrorResponse.get();
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        try {
            return buildAssociation(bean).map(this::associateAndGetTests)
                    .map(tests -> associationResponse(tests, bean))
                    .orElseGet(message -> ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message));
        } catch (Exception e) {
            return exceptionResponse("Failed to associate tests to issues.", e);
        }

    }

    /**
     * Same validation and write as associateTests, but it skips reading the associated set and
     * answers an empty 200 without the no-cache header. The license and switch checks sit inside
     * the try, so an exception from them also ends as the refresh error.
     */
    @Override
    public Response associateTestsWithoutResult(TestAssociationBean bean) {
        try {
            Optional<Response> licenseErrorResponse = licenseErrorJson();

            if (licenseErrorResponse.isPresent()) {
                return licenseErrorResponse.get();
            }

            if (isRepositoryDisabled()) {
                return repositoryDisabledResponse();
            }

            return buildAssociation(bean).map(holder -> {
                        associateHolder(holder);
                        return Response.ok().build();
                    })
                    .orElseGet(message -> ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message));
        } catch (Exception e) {
            return exceptionResponse("Failed to associate tests to issues.", e);
        }

    }

    /**
     * Example: targets [A, B, B, C] with associated {B} give associated [B] and remaining [A, C];
     * distinct drops the repeated key after the filter. The associated list follows the set's
     * iteration order.
     */
    private AssociationResult computeAssociation(TestAssociationBean bean, Set<String> associatedTests) {
        List<String> targetIssues = bean.getTargetIssueKeys().stream()
                .filter(issue -> !associatedTests.contains(issue))
                .distinct()
                .collect(Collectors.toList());

        return new AssociationResult(new ArrayList<>(associatedTests), targetIssues);
    }

    private Set<String> getAssociatedTests(AssociationHolder holder) {
        return holder.association.getAssociatedTests(testRepositoryManager, holder.bean);
    }

    /**
     * Reading first captures the set as it was before associate runs; swapping the two calls would
     * change what the response reports.
     */
    private Set<String> associateAndGetTests(AssociationHolder holder) {
        AssociationContext context = holder.association;
        TestAssociationBean bean = holder.bean;

        Set<String> associatedTests = context.getAssociatedTests(testRepositoryManager, bean);
        context.associate(testRepositoryManager, bean);

        return associatedTests;
    }

    private void associateHolder(AssociationHolder holder) {
        AssociationContext context = holder.association;
        TestAssociationBean bean = holder.bean;
        context.associate(testRepositoryManager, bean);
    }

    /**
     * Permission passes if the user can edit the owning entity or can manage this folder, and is
     * refused only when both fail. The request bean carries just the id and the new name.
     * FolderBean.setId takes an int, so the Long id is narrowed with intValue. An empty result
     * becomes a 400 with the manager's message.
     */
    @Override
    public Response renameFolder(String newName, Long folderId) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (folderId == null) {
            return missingFolderIdResponse();
        }

        Optional<FolderBean> folderBeanOptional = testRepositoryManager.findFolder(folderId);
        if (!folderBeanOptional.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.test-repository.folder-not-exists"));
        }

        if (isArchivedById(folderBeanOptional.get().getEntityId()))
            return archivedEntityResponse(folderBeanOptional.get().getEntityId());

        if (!permissionHelper.canEditById(folderBeanOptional.get().getEntityId().longValue()) && !permissionHelper.canManageFolderById(folderId.longValue()))
            return userNotAllowedResponse();

        FolderBean folderBean = new FolderBean();
        folderBean.setId(folderId.intValue());
        folderBean.setName(newName);

        try {
            return testRepositoryManager.renameFolder(folderBean).map(Response::ok)
                    .map(builder -> builder.cacheControl(ResponseHelper.noCacheControl))
                    .map(Response.ResponseBuilder::build)
                    .orElseGet(this::badRequestWithMessage);
        } catch (FolderOperationException e) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }

    }

    /**
     * A missing folder is logged and answered with a localized delete error that includes the id.
     * The permission decision uses canDeleteFolder on the whole bean. A FolderOperationException
     * stops the request with its message; on success the body is empty.
     */
    @Override
    public Response deleteFolder(Long folderId) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (folderId == null) {
            return missingFolderIdResponse();
        }

        Optional<FolderBean> folder = testRepositoryManager.findFolder(folderId);

        if (!folder.isPresent()) {
            logger.error("Attempt to delete non-existing folder with id'{}'", folderId);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.test-repository.folders.error-deleting-folder", folderId));
        }

        if (isArchivedById(folder.get().getEntityId())) return archivedEntityResponse(folder.get().getEntityId());

        if (!permissionHelper.canDeleteFolder(folder.get())) return userNotAllowedResponse();

        try {
            testRepositoryManager.deleteFolder(folderId);
        } catch (FolderOperationException e) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }

        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }


    /**
     * parentId arrives as text and must look numeric to NumberUtils before createLong converts it.
     * The archive check on entityKey runs before the repository switch here. Every listed folder
     * must be manageable by the user; one refusal rejects the whole move before any folder moves.
     */
    @Override
    public Response moveFoldersTo(String parentId, List<Long> folderIds, String entityKey) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (!NumberUtils.isNumber(parentId)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.test-repository.folders.move.error"));
        }

        if (isArchivedByKey(entityKey)) return archivedEntityResponse(entityKey);

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        Long parentFolderId = NumberUtils.createLong(parentId);

        // allMatch is vacuously true for an empty list, so an empty request reaches moveFolders,
        // where the entity is then taken from the parent folder.
        boolean hasPermission = folderIds.stream().allMatch(permissionHelper::canManageFolderById);

        if (!hasPermission) return userNotAllowedResponse();

        try {
            return moveFolders(folderIds, parentFolderId);
        } catch (FolderOperationException e) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }

    }

    /**
     * Folders are moved in list order by separate calls; if one throws, the loop stops and
     * moveFoldersTo answers 400. Afterwards the parent's children are re-read, and any requested
     * id not found there gives the move error. Example: an empty list resolves the entity from the
     * parent, counts 0 of 0, and returns 200.
     */
    private Response moveFolders(List<Long> folderIds, Long parentFolderId) throws FolderOperationException {
        for (Long folderId : folderIds) {
            testRepositoryManager.moveFolder(folderId, parentFolderId);
        }

        long entityId = resolveMoveEntityId(folderIds, parentFolderId);

        if (!allMovedTo(parentFolderId, folderIds, entityId)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.test-repository.folders.move.error"));
        }

        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Counts how many of the parent's children, within the entity, are among folderIds. Example:
     * folderIds [4, 7] with children 3, 4 and 7 give count 2 against size 2, so true. A repeated
     * id such as [4, 4] gives count 1 against size 2, so false. getID is widened to long because
     * an Integer never equals a Long in contains.
     */
    private boolean allMovedTo(Long parentFolderId, List<Long> folderIds, long entityId) {
        long count = testRepositoryManager.getChildFolders(parentFolderId.longValue(), entityId).stream()
                .map(folder -> (long) folder.getID())
                .filter(folderIds::contains)
                .count();

        return count == folderIds.size();
    }

    /**
     * Uses the entity of the first requested folder that can still be found. If none is found, the
     * parent folder's entity is used. If the parent is missing too, the FolderOperationException
     * ends the request as a 400.
     */
    private long resolveMoveEntityId(List<Long> folderIds, Long parentFolderId) throws FolderOperationException {
        Optional<FolderBean> folder = folderIds.stream().map(testRepositoryManager::findFolder).filter(Optional::isPresent)
                .map(Optional::get).findFirst();

        return folder.isPresent()
                ? folder.get().getEntityId()
                : testRepositoryManager.findFolder(parentFolderId).map(FolderBean::getEntityId)
                .orElseThrow(() -> new FolderOperationException("Unable to determine entityId"));
    }


    /**
     * Ids that resolve to no issue, and issues that are not tests, are dropped before the
     * permission check, so only real tests reach the manager. The manager's message comes back
     * trimmed: as a 200 body on success and as a 400 on failure.
     */
    @Override
    public Response addTestsToFolder(Long folderId, List<Long> issueIds) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        List<Issue> issues = issueManager.getIssueObjects(issueIds)
                .stream()
                .filter(Objects::nonNull)
                .filter(issueTypeService::isTest)
                .collect(Collectors.toList());

        if (!permissionHelper.canAccessAllFolderIssues(folderId.longValue(), issues)) return userNotAllowedResponse();

        List<Long> ids = issues.stream().map(Issue::getId).collect(Collectors.toList());

        return buildResponseHelper(folderId, ids).toResponse();
    }

    /**
     * Turns the manager's result into a status plus message, so callers can inspect isOk before
     * choosing which response to send.
     */
    private ResponseBuilderHelper buildResponseHelper(Long folderId, List<Long> issueIds) {

        return testRepositoryManager.addTestsToFolder(issueIds, folderId, true)
                .map(msg -> ResponseBuilderHelper.of(Response.Status.OK, msg))
                .orElseGet(this::badRequestHelper);
    }

    private ResponseBuilderHelper badRequestHelper(String warningMsg) {
        return ResponseBuilderHelper.of(Response.Status.BAD_REQUEST, warningMsg);
    }

    /**
     * Keys are resolved twice. issueManager resolves them for the permission check. A JQL search
     * scoped to the entity resolves them to ids and keeps only test issues. Found ids are added to
     * the folder even when other keys were invalid.
     */
    @Override
    public Response addTestsToFolderByKeys(String entityKey, Long folderId, List<String> keyNames) {
        if (entityKey == null) return entityRequiredResponse();
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        List<Issue> issues = keyNames.stream().map(issueManager::getIssueObject).collect(Collectors.toList());

        if (!permissionHelper.canAccessAllFolderIssues(folderId.longValue(), issues)) return userNotAllowedResponse();

        Map<String, Long> issueIdsMap = findIssueIdsByKey(keyNames, entityKey);

        ResponseBuilderHelper helper = buildResponseHelper(folderId, Lists.newArrayList(issueIdsMap.values()));

        // Three outcomes. All keys found and the add succeeded: the manager's message. Some keys
        // not found: a 400 listing them, whatever the add did. All found but the add failed: the
        // helper's 400. Example: keys [T-1, T-2, X-9] with T-1 and T-2 found add those two, then
        // answer 400 naming X-9.
        if (issueIdsMap.size() == keyNames.size() && helper.isOk()) {
            return helper.toResponse();
        } else if (issueIdsMap.size() != keyNames.size()) {
            List<String> invalidKeys = keyNames.stream().filter(k -> issueIdsMap.get(k) == null)
                    .collect(Collectors.toList());

            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("raven.test-repository.error.invalid-issue-keys",
                            String.join(", ", invalidKeys)));
        }

        return helper.toResponse();
    }

    /**
     * Builds the entity clause once and reuses it for every chunk of keys.
     */
    private Map<String, Long> findIssueIdsByKey(List<String> issueKeys, String entityKey) {
        String targetJql = buildIssueJql(entityKey);

        // Chunks of LUCENE_BULK_PAGE_SIZE bound the length of each issue-in clause; with a size of
        // 2, keys [A, B, C] would search [A, B] and then [C]. A failed search contributes nothing,
        // so its keys later appear as invalid. A key repeated across two chunks makes toMap throw
        // IllegalStateException on the duplicate.
        Iterable<List<String>> partitions = Iterables.partition(issueKeys,
                LuceneBulkPageSizes.LUCENE_BULK_PAGE_SIZE.getValue());

        // get ids by key through one search per partition of keys
        return StreamSupport.stream(partitions.spliterator(), false)
                .map(partition -> searchIssueIds(partition, targetJql))
                .map(Map::entrySet)
                .flatMap(Set::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * A project key gives a project clause with the key escaped by encodeStringValue. Any other
     * key is treated as a test plan and scoped with the testPlanTests JQL function through
     * JQLUtils.
     */
    private String buildIssueJql(String entityKey) {
        if (projectManager.getProjectObjByKey(entityKey) != null) {
            return "project = " + jqlStringSupport.encodeStringValue(entityKey);
        }

        // assume entity is a test plan
        return JQLUtils.issueInJQL(jqlStringSupport, "testPlanTests", entityKey);
    }

    /**
     * Produces a query of the form: project = KEY and issuetype=<test type id> and issue in
     * (K-1,K-2), with every key escaped. The search runs as the logged-in user with an unlimited
     * pager. Results are keyed by issue key. A SearchException is logged and yields an empty map.
     */
    private Map<String, Long> searchIssueIds(List<String> issueKeys, String targetJql) {
        String testIssueTypeId = issueTypeService.getIssueType(RavenIssueType.TEST).getId();
        ApplicationUser user = UserUtil.getLoggedInUser();

        String validKeys = issueKeys.stream()
                .map(jqlStringSupport::encodeStringValue)
                .collect(Collectors.joining(","));

        String jql = targetJql + " and issuetype=" + testIssueTypeId + " and  issue in (" + validKeys + ")";

        SearchService.ParseResult result = searchService.parseQuery(user, jql);
        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(result.getQuery());

        try {
            return issueSearcher.searchIssues(builder.buildQuery(), user, PagerFilter.getUnlimitedFilter()).
                    stream().
                    collect(Collectors.toMap(Issue::getKey, Issue::getId));

        } catch (SearchException e) {
            logger.error("Error searching issue keys", e);
        }

        return Collections.emptyMap();
    }


    /**
     * Order is archive check, repository switch, then key resolution; NO_ID means neither a
     * project nor an issue matched. The permission check is given the issues for all requested
     * ids.
     */
    @Override
    public Response addTestsToEntity(String entityKey, List<Long> issueIds) {
        if (isArchivedByKey(entityKey)) return archivedEntityResponse(entityKey);

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        long entityId = resolveEntityId(entityKey);
        if (entityId == NO_ID) {
            return entityRequiredResponse();
        }

        List<Issue> issues = issueIds.stream().map(issueManager::getIssueObject).collect(Collectors.toList());

        if (!permissionHelper.canAccessAllIssues(Long.valueOf(entityId), issues)) return userNotAllowedResponse();

        return linkedTestsResponse(issueIds, entityId);
    }

    /**
     * The manager's success value is sent as a 200 body, and its failure message as a 400.
     */
    private Response linkedTestsResponse(List<Long> issueIds, long entityId) {
        return testRepositoryManager.addTestsToEntity(entityId, issueIds).map(files -> Response.ok(files).cacheControl(ResponseHelper.noCacheControl).build())
                .orElseGet(msg -> ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg));
    }

    /**
     * validateRankRequest covers license, manage permission on the moving folder and the switch. A
     * missing moving folder gives a localized not-found 400. newParentId and prevSiblingId are
     * unboxed, so both must be non-null.
     */
    @Override
    public Response rankFolder(Long newParentId, Long prevSiblingId, Long movingFolderId) {
        Response validationResponse = validateRankRequest(movingFolderId);
        if (validationResponse != null) {
            return validationResponse;
        }

        return testRepositoryManager.findFolder(movingFolderId)
                .map(folderBean -> rankFolderResponse(folderBean, newParentId.longValue(), movingFolderId.longValue(), prevSiblingId.longValue()))
                .orElse(ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                        i18nHelper.getText("raven.test-repository.file.rank.folder-not-found",movingFolderId)));
    }

    /**
     * Two steps. The folder is reparented only when the new parent differs from the current one,
     * and that move is confirmed with allMovedTo. It is then reordered among its siblings. A false
     * from rankFolder is answered with 409 CONFLICT and a localized conflict message.
     */
    private Response rankFolderResponse(FolderBean movingFolder, long newParentId, long movingFolderId, long prevSiblingId) {
        FolderBean currentParent = movingFolder.getParent();
        try {
            if (!isParentId(currentParent, newParentId)) {
                testRepositoryManager.moveFolder(movingFolderId, newParentId);
                if (!allMovedTo(newParentId, Collections.singletonList(movingFolderId), movingFolder.getEntityId())) {
                    logger.error("Error while ranking: unbale to move folder with id {} to parent folder with id {}",
                            movingFolderId, newParentId);
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                            i18nHelper.getText("raven.test-repository.file.rank.move-error", String.valueOf(movingFolderId),String.valueOf(newParentId)));
                }
            }

            if (testRepositoryManager.rankFolder(newParentId, prevSiblingId, movingFolderId, movingFolder.getEntityId()))
                return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();

            return ResponseHelper.errorResponse(Response.Status.CONFLICT, i18nHelper.getText("raven.test-repository.error.conflict"));
        } catch (FolderOperationException e) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * A root folder (null parent) matches only NO_ID, so newParentId -1 keeps a root folder at the
     * root. Otherwise the int parent id is compared numerically with the unboxed Long; parent 12
     * against 12L is true.
     */
    private boolean isParentId(FolderBean parent, Long newParentId) {
        return parent == null ? (newParentId == NO_ID) : (parent.getId()==newParentId);
    }

    /**
     * Permission on all listed issues is checked against the repository id before the repository
     * switch. The move is a single manager call, and its FolderOperationException becomes a 400
     * with the exception's message.
     */
    @Override
    public Response moveTestsToFolder(Integer testRepoDbId, Long folderId, List<Long> issueIds) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        List<Issue> issues = issueIds.stream().map(issueManager::getIssueObject).collect(Collectors.toList());
        if (!permissionHelper.canAccessAllFolderIssues(testRepoDbId.intValue(), issues)) return userNotAllowedResponse();

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        try {
            testRepositoryManager.moveTests(testRepoDbId.intValue(), issueIds, folderId);
        } catch (FolderOperationException e) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
        }

        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Blank JQL is rejected with a localized message, which is also logged. Parsing runs as the
     * logged-in user, and parse errors are returned as the string form of the error collection.
     * Only issue ids come back. A search failure maps to 500, while most other failures in this
     * class are 400.
     */
    @Override
    public Response findIssueIdsByJql(String jql) {
        if (StringUtils.isBlank(jql)) {
            String errorMessage = i18nHelper.getText("dialogs.issueselector.jql.error");
            logger.error(errorMessage);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        ApplicationUser user = UserUtil.getLoggedInUser();
        SearchService.ParseResult result = searchService.parseQuery(user, jql);

        if (!result.isValid()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getErrors().toString());
        }

        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(result.getQuery());

        try {
            return Response.ok(issueSearcher.searchIssueIds(builder.buildQuery(), user)).cacheControl(ResponseHelper.noCacheControl).build();
        } catch (SearchException e) {
            logger.error("Error searching for issues", e);
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }

    }

    /**
     * Collects the test keys inside a real folder and the test ids behind the folder id, then lets
     * the factory build the tree. The special ids (-1, all-orphan-tests, all-tests) contribute no
     * keys, become folder 0 through parseFolderId, and get their ids from getTestIds.
     */
    @Override
    public Response getTestsTree(FolderContentBeanFactory folderContentFactory, String entityKey, String folderId) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        List<String> testKeys = getTestKeysInFolder(folderId);
        List<Long> testIds = getTestIds(entityKey, folderId);

        return Response.ok(folderContentFactory.createTree(testKeys, new HashSet<>(testIds), parseFolderId(folderId)))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Text that is neither special nor numeric also becomes 0, since NumberUtils.toInt returns its
     * default 0 when parsing fails.
     */
    private int parseFolderId(String folderId) {
        if (isSpecialFolderId(folderId)) {
            return 0;
        }

        return NumberUtils.toInt(folderId);
    }


    /**
     * Walks the entity's top-level folders (parent NO_ID), gathers the status names the manager
     * returns for each, and counts them. Example: folders yielding [PASS, FAIL] and [PASS] give
     * PASS=2 and FAIL=1.
     */
    @Override
    public Response getEntityStatusCounts(String entityKey, TestEnvironment testEnvironment) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        Map<String, Long> statuses = testRepositoryManager.getEntityChildFolders(NO_ID, entityKey).stream()
                .flatMap(folder -> testRepositoryManager.getTestStatuses(entityKey, Long.valueOf(folder.getID()), testEnvironment).stream())
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));


        return Response.ok(groupStatuses(statuses)).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Same counting as getEntityStatusCounts, limited to the status names the manager returns for
     * one folder.
     */
    @Override
    public Response getFolderStatusCounts(String entityKey, long folderId, TestEnvironment testEnvironment) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }
        Map<String, Long> statuses = testRepositoryManager.getTestStatuses(entityKey, Long.valueOf(folderId), testEnvironment)
                .stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        return Response.ok(groupStatuses(statuses)).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * The output follows the configured status list, not the counts map. Every configured status
     * appears, with 0 when it was not counted. Counted names that match no configured status are
     * dropped.
     */
    private List<GroupedStatusBean> groupStatuses(Map<String, Long> statusMap) {
        return testStatusManager.getStatuses().stream().map(testStatus ->
                new GroupedStatusBean(
                        testStatus.getName(),
                        testStatus.getColor(),
                        testStatus.getDescription(),
                        statusMap.getOrDefault(testStatus.getName(), 0L))
        ).collect(Collectors.toList());
    }

    /**
     * -1 yields no ids. all-orphan-tests asks for orphan test ids with an empty filter and an
     * unlimited pager. all-tests asks for every test id of the entity. Any other string is read as
     * a folder id and mapped to the test ids of its leaves.
     */
    private List<Long> getTestIds(String entityKey, String folderId) {
        if (String.valueOf(NO_ID).equals(folderId)) {
            return Collections.emptyList();
        } else if ("all-orphan-tests".equals(folderId)) {
            return testRepositoryManager.getOrphanTestIds(entityKey, "", PagerFilter.getUnlimitedFilter());
        } else if ("all-tests".equals(folderId)) {
            return testRepositoryManager.getAllTestIds(entityKey);
        }
        try {
            // NumberUtils.toLong returns 0 for text that is not a number, so such an id is looked
            // up as folder 0 instead of failing.
            return testRepositoryManager.getFolderLeaves(Long.valueOf(NumberUtils.toLong(folderId))).stream()
                    .map(Leaf::getTestId)
                    .collect(Collectors.toList());
        } catch (NumberFormatException e) {
            logger.error("invalid folder id {}", folderId, e);
        }
        return Collections.emptyList();
    }

    /**
     * Special ids have no test keys of their own; any other text is parsed the same way as in
     * getTestIds, with 0 for non-numeric input.
     */
    private List<String> getTestKeysInFolder(String folderId) {
        if (isSpecialFolderId(folderId)) {
            return Collections.emptyList();
        }
        try {
            return testRepositoryManager.getFolderTestKeys(Long.valueOf(NumberUtils.toLong(folderId)));
        } catch (NumberFormatException e) {
            logger.error("invalid folder id {}", folderId, e);
        }
        return Collections.emptyList();
    }

    /**
     * Returns null when the key names a test-plan issue and a ready error response otherwise, so
     * callers test for null. A project key fails here because only issues are looked up.
     */
    private Response validateTestPlan(String testPlanKey) {
        if (StringUtils.isBlank(testPlanKey)) {
            return entityRequiredResponse();
        }
        MutableIssue issue = issueManager.getIssueObject(testPlanKey);
        if (!issueTypeService.isTestPlan(issue)) {
            return entityRequiredResponse();
        }
        return null;
    }

    /**
     * The three reserved folder ids that stand for collections rather than a stored folder.
     */
    private boolean isSpecialFolderId(String folderId) {
        return String.valueOf(NO_ID).equals(folderId)
                || "all-orphan-tests".equals(folderId) || "all-tests".equals(folderId);
    }

    /**
     * Here entityKey carries a numeric folder id, not a key. The two special names are refused
     * explicitly, and any other non-numeric text gets the same invalid-folder-id error.
     */
    @Override
    public Response getFlatFolderContent(FolderContentBeanFactory folderContentFactory, String entityKey, String filter, int page, int pageSize, String parent) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if ("all-orphan-tests".equals(entityKey) || "all-tests".equals(entityKey)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.test-repository.error.invalid-folder-id"));
        }
        Optional<Integer> folderId = parseIntegerId(entityKey);
        if (folderId.isPresent()) {
            return flatFoldersResponse(folderContentFactory, folderId.get(), filter, page, pageSize, parent);
        } else {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.test-repository.error.invalid-folder-id"));
        }
    }

    /**
     * Looks the folder up within the given entity. An empty result reuses the entity-required
     * error, so a wrong folder id and a wrong key look the same to the caller.
     */
    @Override
    public Response getEntityFolder(@Nullable String entityKey, @Nullable Long folderId) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (entityKey == null) {
            return entityRequiredResponse();
        }

        if (folderId == null) {
            return folderIdNullResponse();
        }
        return testRepositoryManager.findEntityFolder(entityKey, folderId.longValue())
                .map(this::okResponse)
                .orElseGet(this::entityRequiredResponse);
    }

    /**
     * Common 200 builder with the no-cache header, used by the lookup endpoints from here on.
     */
    private Response okResponse(Object entity) {
        return Response.ok(entity).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Returns the manager's folder list for the entity unchanged; only a null key is rejected.
     */
    @Override
    public Response getFolders(@Nullable String entityKey) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (entityKey == null) {
            return entityRequiredResponse();
        }
        List<FolderBean> folderBeans = testRepositoryManager.getFolders(entityKey);
        return okResponse(folderBeans);
    }

    /**
     * A HashSet removes repeated folder ids before the query, so the manager sees each folder once
     * and the input order is not kept.
     */
    @Override
    public Response getTestKeysInFolders(@Nullable String entityKey, List<Long> foldersId) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (entityKey == null) {
            return entityRequiredResponse();
        }
        Set<Long> foldersDeduped = new HashSet<>(foldersId);
        List<String> testKeys = testRepositoryManager.getTestKeysInFolders(entityKey, foldersDeduped);
        return okResponse(testKeys);
    }

    /**
     * A test-plan folder requires the owning plan issue to be readable, answering 401 otherwise.
     * Folders of other kinds are returned without an access check. A missing folder is a 400 with
     * the folder-not-exists message.
     */
    @Override
    public Response getFolder(@Nullable Long folderId) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }
        if (folderId == null) {
            return folderIdNullResponse();
        }
        Optional<FolderBean> folder = testRepositoryManager.findFolder(folderId);
        if(folder.isPresent()){
            if(folder.get().getType().equals(Folder.FolderKind.TESTPLAN)){
                MutableIssue issue =  issueManager.getIssueObject(folder.get().getEntityId());
                if(!permissionHelper.canAccessIssue(issue)){
                    return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("raven.test-repository.error.user.no-browse-permissions"));
                }
            }
            return okResponse(folder.get());
        }

        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.test-repository.folder-not-exists"));
    }

    /**
     * A present result is sent as 200 with the report and an empty one as a 400 with the manager's
     * message; this response carries no cache-control header.
     */
    @Override
    public Response checkIntegrity(@Nullable String entityKey, FolderType folderType) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        if (entityKey == null) {
            return entityRequiredResponse();
        }
        return testRepositoryManager.checkIntegrity(entityKey, folderType)
                .map(Response::ok)
                .map(Response.ResponseBuilder::build)
                .orElseGet(this::badRequestResponse);
    }

    /**
     * The fixer's success value is ignored; only success or failure, and on failure the manager's
     * message, reaches the client.
     */
    @Override
    public Response fixIntegrity(String entityKey, FolderType folderType) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        return testRepositoryManager.fixIntegrity(entityKey, folderType)
                .map(ignore -> Response.ok())
                .map(builder -> builder.cacheControl(ResponseHelper.noCacheControl))
                .map(Response.ResponseBuilder::build)
                .orElseGet(this::badRequestResponse);
    }

    /**
     * The manager's raw state is converted with IntegrityFixerState.ofState, and its getValue form
     * is sent as the body.
     */
    @Override
    public Response getIntegrityFixerState(String entityKey, FolderType folderType) {
        if (isRepositoryDisabled()) {
            return repositoryDisabledResponse();
        }

        return Response.ok(IntegrityFixerState.ofState(testRepositoryManager.getIntegrityFixerState(entityKey, folderType)).getValue())
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Method-reference target for orElseGet callbacks that supply a failure message.
     */
    private Response badRequestResponse(String msg) {
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, msg);
    }

    private Response badRequestWithMessage(String message) {
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
    }

    /**
     * Logs a fixed line on every call, so each missing or unresolved entity leaves an error in the
     * log even when the request was only malformed.
     */
    private Response entityRequiredResponse() {
        logger.error("Invalid entity key");
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.test-repository.error.entity-required"));
    }

    /**
     * Used where a folder id parameter is absent; the client gets the generic refresh text rather
     * than a folder-specific one.
     */
    private Response folderIdNullResponse() {
        logger.error("Parameter folderId is null");
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.test-repository.error.generic-refresh"));
    }

    /**
     * The full exception goes only to the log; the client gets the generic refresh message, never
     * the exception text.
     */
    private Response exceptionResponse(String errorMessage, Exception e) {
        logger.error(errorMessage, e);
        return refreshErrorResponse();
    }

    private Response refreshErrorResponse() {
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven.server.error.refresh"));
    }

    /**
     * isNumber accepts forms that toInt cannot parse, such as 1.5 or 99999999999; toInt then
     * returns its default 0, so such input is treated as id 0.
     */
    private Optional<Integer> parseIntegerId(String entityKey) {
        if (!NumberUtils.isNumber(entityKey)) {
            return Optional.empty();
        }
        return Optional.of(NumberUtils.toInt(entityKey));
    }

    private Response missingFolderIdResponse() {
        String errorMsg = i18nHelper.getText("raven.test-repository.error.missing-folder-id");
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
    }

    /**
     * Mirrors isArchivedByKey. A project key yields the archived-project message; anything else is
     * looked up as an issue and reported as an archived test plan by its key. Callers reach this
     * only after the archive check returned true, so that lookup has already matched once.
     */
    private Response archivedEntityResponse(String entityKey) {
        return findProjectByKey(entityKey)
                .map(this::archivedProjectError)
                .orElseGet(() -> archivedIssueByKeyResponse(entityKey));
    }

    /**
     * Id-based twin of the method above, reached only after isArchivedById returned true.
     */
    private Response archivedEntityResponse(Long entityId) {
        return findProjectById(entityId)
                .map(this::archivedProjectError)
                .orElseGet(() -> archivedIssueByIdResponse(entityId));
    }

    private Response archivedIssueByIdResponse(Long entityId) {
        return archivedTestPlanError(issueManager.getIssueObject(entityId));
    }

    private Response archivedIssueByKeyResponse(String entityKey) {
        return archivedTestPlanError(issueManager.getIssueObject(entityKey));
    }

    /**
     * The message names the plan by its key, taken from the issue found by the id or key lookup.
     */
    private Response archivedTestPlanError(Issue testPlan) {
        String errorMsg = i18nHelper.getText("raven.test-repository.archived-test-plan.error", testPlan.getKey());
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
    }

    private Response archivedProjectError(Project entity) {
        String keyError = entity.getKey();
        String errorMsg = i18nHelper.getText("raven.test-repository.archived-project.error", keyError);
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
    }

    /**
     * Permission refusals are answered as 400 rather than 403, with a localized user-not-allowed
     * message.
     */
    private Response userNotAllowedResponse() {
        String errorMsg = i18nHelper.getText("raven.test-repository.error.user-not-allowed");
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
    }

    /**
     * Reads the global switch on every call, so toggling it in configuration affects the next
     * request.
     */
    private boolean isRepositoryDisabled() {
        return !configurationService.isTestRepositoryEnabled();
    }

    private Response repositoryDisabledResponse() {
        String errorMsg = i18nHelper.getText("general-action-config.error.test-repository-disabled");
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
    }

    /**
     * An empty result is a 500 with the fetching-folders message. A FlatViewLimitException is
     * logged together with the configured flat-view maximum and answered as 403 with the
     * exception's message.
     */
    private Response flatFoldersResponse(FolderContentBeanFactory fileFactory, int entityId, String filter, int page, int pageSize, String parent) {
        try {
            return testRepositoryManager.getFlatFolderContent(fileFactory, entityId, filter, page, pageSize, parent)
                    .map(Response::ok)
                    .map(builder -> builder.cacheControl(ResponseHelper.noCacheControl))
                    .map(Response.ResponseBuilder::build)
                    .orElse(ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                            i18nHelper.getText("raven.test-repository.error.fetching-folders")));
        } catch (FlatViewLimitException e) {
            logger.error("The Flat view contains more issues than expected {}", configurationService.getFlatViewMaxIssues());
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, e.getMessage());
        }
    }

    /**
     * A null project falls back to the current user's project, and with no project at all the
     * answer is false. An empty allowed-role list lets any user through. Otherwise the user needs
     * at least one project role whose id equals an allowed role's id.
     */
    private boolean hasAllowedRole(ApplicationUser user, Project project) {
        Project currentProject = Optional.ofNullable(project).orElseGet(ProjectUtil::getCurrentProjectForCurrentUser);
        if (null == currentProject) return false;

        Collection<ProjectRole> roles = projectRoleManager.getProjectRoles(user, currentProject);
        List<ProjectRoleBean> allowedProjectRoles = configurationService.getAllowedProjectRoles();
        return allowedProjectRoles.isEmpty() || roles.stream()
                .anyMatch(role -> allowedProjectRoles.stream()
                        .anyMatch(allowedRole -> allowedRole.getId().equals(role.getId())));
    }

    /**
     * Order is license, manage permission on the folder, then the repository switch; null means
     * every check passed. folderId is unboxed, so it must be non-null.
     */
    private Response validateRankRequest(Long folderId) {
        Response licenseErrorResponse = licenseErrorOrNull();
        if (licenseErrorResponse != null) {
            return licenseErrorResponse;
        }

        if(!permissionHelper.canManageFolderById(folderId.longValue())){
            return userNotAllowedResponse();
        }

        if(isRepositoryDisabled()){
            return repositoryDisabledResponse();
        }

        return null;
    }

    /**
     * Pairs a validated context with its request bean, so each map step after buildAssociation
     * gets both from one value. It is an inner class, so every instance is tied to this helper.
     */
    class AssociationHolder {

        final AssociationContext association;
        final TestAssociationBean bean;

        AssociationHolder(AssociationContext association, TestAssociationBean bean) {
            this.association = association;
            this.bean = bean;
        }
    }

    /**
     * Holds a status and a message, so addTestsToFolderByKeys can check isOk before deciding which
     * response to send.
     */
    private static class ResponseBuilderHelper {

        private String message;
        private Response.Status status;

        private ResponseBuilderHelper(Response.Status status, String message) {
            this.message = message;
            this.status = status;
        }

        static ResponseBuilderHelper of(Response.Status status, String message) {
            return new ResponseBuilderHelper(status, message);
        }

        boolean isOk() {
            return status == Response.Status.OK;
        }

        /**
         * The message is trimmed on both paths; StringUtils.trim returns null for a null message.
         */
        Response toResponse() {
            if (!isOk()) {
                return ResponseHelper.errorResponse(status, StringUtils.trim(message));
            }

            return Response.ok(StringUtils.trim(message)).cacheControl(ResponseHelper.noCacheControl).build();
        }

        /**
         * On success this sends the given msg rather than the stored one; on error it sends the
         * stored message untrimmed.
         */
        Response buildResponse(String msg) {
            if (!isOk()) {
                return ResponseHelper.errorResponse(status, this.message);
            }

            return Response.ok(msg).cacheControl(ResponseHelper.noCacheControl).build();
        }
    }

}
