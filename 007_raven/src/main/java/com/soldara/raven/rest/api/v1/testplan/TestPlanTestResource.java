/*
 * Exposes REST endpoints, under a test plan's key, for listing, adding and removing the tests and
 * test executions linked to that plan, and for reading the plan's execution status bar. Every
 * endpoint first asks the inherited license check for an error response. It then resolves the key
 * through the issue manager and rejects the issue unless the issue type service sees a test plan,
 * answering with localized messages built by errorResponse. Changes go through the link manager
 * and link service, and the dataset service, test repository manager and change history service
 * are kept in step when a test's link is deleted. Dynamic test plans, which take their tests from
 * a saved filter, are refreshed before reads and refuse direct test edits. Bulk POST requests skip
 * bad keys and report them in a list of messages instead of failing on the first one.
 */
package com.soldara.raven.rest.api.v1.testplan;

import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.exception.LinkCreationException;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.history.RavenChangeHistoryService;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.rest.filter.IssueKeyPathFilter;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.rest.api.beans.TestPlanTestExecCollectionBean;
import com.soldara.raven.rest.api.v1.test.beans.IssueBean;
import com.soldara.raven.rest.api.testplan.beans.TestPlanTestBeanFactory;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkService;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestPlanLinkCreator;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.PaginationHelper;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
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

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every path is rooted at a test plan key, and IssueKeyPathFilter is applied to each method here.
 * LicenseCheckedResource supplies licenseErrorOrNull, which each endpoint calls first and returns
 * unchanged when it is non-null.
 */
@Path("/api/testplan/{testPlanKey}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@ResourceFilters({IssueKeyPathFilter.class})
public class TestPlanTestResource extends LicenseCheckedResource {

    private static final Logger logger = LoggerFactory.getLogger(TestPlanTestResource.class);

    private final I18nHelper i18nHelper;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final TestPlanTestBeanFactory testPlanTestBeanFactory;
    private final PermissionService permissionService;
    private final RavenIssueLinkService issueLinkService;
    private final RavenIssueLinkManager issueLinkManager;
    private final TestRepositoryManager testRepositoryManager;
    private final TestPlanLinkCreator testPlanLinkCreator;
    // Same service type as issueTypeService, but only getExecutionStatus uses this instance, for
    // its test plan check.
    private final RavenIssueTypeService testPlanTypeService;
    private final ExecutionStatusBeanFactory executionStatusBeanFactory;
    private final JiraBaseUrls jiraBaseUrls;

    // Turns the optional limit and page query values of listTests into validated values, and
    // derives from them the start and end indexes passed to the bean factory.
    private final PaginationHelper paginationHelper;
    private final DatasetService datasetService;
    private final TestRunManager testRunManager;
    private final ArchivableEntityFilter archivableEntityFilter;
    // Decides whether a plan takes its tests from a saved filter; dynamic plans are refreshed
    // before reads and refuse direct changes to their tests.
    private final DynamicTestPlanService dynamicTestPlanService;
    // Read only for the default of the add-tests-to-plan choice, when a test execution request
    // leaves that choice unset.
    private final RavenConfigurationService configurationService;
    private final RavenChangeHistoryService changeHistoryService;

    /**
     * Creates a new instance of TestPlanTestResource REST resource class.
     *
     * @param licenseService License Service
     * @param i18nHelper I18n Helper
     * @param issueManager Issue Manager
     * @param issueTypeService Issue Type Service
     * @param testPlanTestBeanFactory Test Plan Test Bean Factory
     * @param permissionService Permission Service
     * @param issueLinkManager  raven issue link manager
     * @param issueLinkService  raven issue link service
     * @param jiraBaseUrls      JIRA Base Urls
     * @param testRepositoryManager Test Repository Manager
     * @param testPlanLinkCreator Test Plan Link Creator
     * @param executionStatusBeanFactory the executionStatusBeanFactory
     */
    public TestPlanTestResource(LicenseService licenseService, I18nHelper i18nHelper,
                                IssueManager issueManager, RavenIssueTypeService issueTypeService,
                                TestPlanTestBeanFactory testPlanTestBeanFactory, PermissionService permissionService,
                                RavenIssueLinkManager issueLinkManager, RavenIssueLinkService issueLinkService,
                                JiraBaseUrls jiraBaseUrls, TestRepositoryManager testRepositoryManager,
                                TestPlanLinkCreator testPlanLinkCreator, PaginationHelper paginationHelper, RavenIssueTypeService testPlanTypeService,
                                ExecutionStatusBeanFactory executionStatusBeanFactory, DatasetService datasetService,
                                TestRunManager testRunManager, RavenChangeHistoryService changeHistoryService,
                                DynamicTestPlanService dynamicTestPlanService, ArchivableEntityFilter archivableEntityFilter,
                                RavenConfigurationService configurationService) {
        // The license service is handed to the base class, which is where licenseErrorOrNull gets
        // its answer; it is not kept in a field here.
        super(licenseService);
        this.i18nHelper = i18nHelper;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.testPlanTestBeanFactory = testPlanTestBeanFactory;
        this.permissionService = permissionService;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkService = issueLinkService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.testRepositoryManager = testRepositoryManager;
        this.paginationHelper = paginationHelper;
        this.testPlanLinkCreator = testPlanLinkCreator;
        this.testPlanTypeService = testPlanTypeService;
        this.executionStatusBeanFactory = executionStatusBeanFactory;
        this.datasetService = datasetService;
        this.testRunManager = testRunManager;
        this.archivableEntityFilter = archivableEntityFilter;
        this.dynamicTestPlanService = dynamicTestPlanService;
        this.configurationService = configurationService;
        this.changeHistoryService = changeHistoryService;
    }

    // Returns one page of the plan's tests as beans. The plan must exist, be of the test plan type
    // and pass hasFilterAccess for the caller; that last failure answers 401 rather than 404.
    @GET
    @Path("/test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response listTests(@PathParam("testPlanKey") String testPlanKey,
                              @QueryParam("limit") Integer limit,
                              @QueryParam("page") Integer page) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        // A missing key gives 400 before any issue lookup is attempted.
        if (testPlanKey == null) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplan-required");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // getIssueObject yields null for an unknown key, which is turned into a 404.
        Issue issueObject = issueManager.getIssueObject(testPlanKey);
        if (issueObject == null){
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplannotfound", testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        }

        // An issue of any other type gets the same not-found message as a missing issue, so
        // callers cannot tell the two cases apart.
        RavenIssueType issueTypeDef = issueTypeService.getIssueTypeDef(issueObject.getIssueType());
        boolean isTestPlan = issueTypeDef == RavenIssueType.TESTPLAN;

        if(!isTestPlan) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplannotfound", testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        } else if (!dynamicTestPlanService.hasFilterAccess(issueObject.getId())) {
            String errorMsg = i18nHelper.getText("dynamic-testplans.tests-section.filter-not-accessible.text");
            return errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        }

        ErrorCollection errorCollection = new SimpleErrorCollection();
        // Validation writes its problems into errorCollection, and the Pair holds the limit on the
        // left and the page on the right; both are read only after checking that no errors were
        // recorded.
        Pair<Integer, Integer> paginationParams = paginationHelper.validatePaginationParams(limit, page, errorCollection);

        if (errorCollection.hasAnyErrors()) {
            // All validation messages are joined one per line into a single 400 body; for example,
            // a bad limit together with a bad page gives a two-line message.
            String errorMsg = Joiner.on("\n").join(errorCollection.getErrorMessages());
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        Integer customLimit = paginationParams.getLeft();
        Integer customPage = paginationParams.getRight();

        // The helper derives the start and end of the slice from the validated limit and page, and
        // the bean factory receives both indexes along with the plan.
        Integer start = paginationHelper.getStartIndex(customLimit, customPage);
        Integer end = paginationHelper.getEndIndex(customLimit, customPage);

        try {
            // The refresh runs before the beans are built, so a plan driven by a saved filter
            // lists its current tests; the true flag passed to createTestBeans is fixed for this
            // endpoint.
            dynamicTestPlanService.refreshTests(issueObject.getId());
            return Response.ok(testPlanTestBeanFactory.createTestBeans(issueObject, start, end, true))
                    .cacheControl(noCacheControl)
                    .type(MediaType.APPLICATION_JSON)
                    .build();
        } catch (LinkException e) {
            // A LinkException from the refresh or from the factory is reported as the max-results
            // error, quoting the helper's maximum, whatever the exception's own message says.
            String errorMsg = i18nHelper.getText("common.error.max-result-exceeded", paginationHelper.getMaxResults());
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }
    }

    // Applies a bulk change to a plan's tests: keys under remove are unlinked first, then keys
    // under add are linked. Dynamic plans, and callers without both edit permission and issue
    // permission, are refused before anything changes.
    @POST
    @Path("/test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTests(@PathParam("testPlanKey") String testPlanKey, CollectionBean<String, String> request) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (testPlanKey == null) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplan-required");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // validate test plan exists and has the correct issuetype
        Issue issueObject = issueManager.getIssueObject(testPlanKey);
        // Checks run in this order and the first failure wins: plan type, edit permission, issue
        // permission, dynamic plan, then overlap between the add and remove lists.
        if (!issueTypeService.isTestPlan(issueObject)) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplannotfound", testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        } else if (!permissionService.canEditIssue(issueObject)) {
            String errorMsg = i18nHelper.getText("admin.errors.issues.no.permission.to.edit");
            return errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        } else if (!permissionService.hasIssuePermission(issueObject)) {
            String errorMsg = i18nHelper.getText("common.error.issue.permission", testPlanKey);
            return errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        } else if (dynamicTestPlanService.isDynamicTestPlan(issueObject.getId())) {
            String errorMsg = i18nHelper.getText("dynamic-testplans.resource.rest.api.tests", testPlanKey);
            return errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        } else if (request.getAdd() != null && request.getRemove() != null
                && !Collections.disjoint(request.getAdd(), request.getRemove())) {
            // Collections.disjoint is false when the two lists share a key. For example, add [A,
            // B] with remove [B] gives 400, and neither list is applied.
            String errorMsg = i18nHelper.getText("public-rest-api.duplicatekeys-add-remove");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // collects an error message for each key that could not be processed
        List<String> errorMessages = new ArrayList<String>();

        // if we have tests to remove do it here
        if (request.getRemove() != null) {
            // Removal adds a message for each key that is not a test; the list of removed tests it
            // returns is not used here.
            removeTests(issueObject, request.getRemove(), errorMessages);
        }

        // if we have tests to add do it here
        if (request.getAdd() != null) {
            // Keys are resolved to issues, and only tests and test sets are kept; a key resolving
            // to any other issue is left out without adding anything to errorMessages.
            List<Issue> tests = request.getAdd().stream()
                    .map(issueManager::getIssueObject)
                    .filter(issue -> issueTypeService.isTest(issue) || issueTypeService.isTestSet(issue))
                    .collect(Collectors.toList());
            try {
                // A LinkCreationException ends the call with 400 and the exception's message, but
                // the removals done just above are already in effect and are not undone.
                testPlanLinkCreator.addTestsToPlan(issueObject, tests);
            } catch (LinkCreationException e) {
                logger.error("An error occurred when trying to add tests to a test plan", e);
                return errorResponse(Response.Status.BAD_REQUEST, e.getMessage());
            }
        }

        // The 200 body is the list of per-key messages, which is empty when every key was
        // accepted.
        return Response.ok(errorMessages).cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    // Unlinks a single test from a static plan. A key that is not a test gets 400, and a test that
    // is not linked to the plan gets 404.
    @DELETE
    @Path("/test/{testKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTest(@PathParam("testPlanKey") String testPlanKey, @PathParam("testKey") String testKey) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (testPlanKey == null) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplan-required");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        Issue testPlanIssue = issueManager.getIssueObject(testPlanKey);
        // The null test comes first so that getIssueType is never called on a missing issue.
        if (testPlanIssue == null || issueTypeService.getIssueTypeDef(testPlanIssue.getIssueType()) != RavenIssueType.TESTPLAN) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplannotfound", testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        } else if (!permissionService.canEditIssue(testPlanIssue)) {
            String errorMsg = i18nHelper.getText("admin.errors.issues.no.permission.to.edit");
            return errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        } else if (dynamicTestPlanService.isDynamicTestPlan(testPlanIssue.getId())) {
            String errorMsg = i18nHelper.getText("dynamic-testplans.resource.rest.api.tests", testPlanKey);
            return errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        }
        MutableIssue testIssue = issueManager.getIssueObject(testKey);
        // Only plain tests qualify here; a test set key is refused, even though the bulk add
        // accepts test sets.
        if (!issueTypeService.isTest(testIssue)){
            String errorMsg = i18nHelper.getText("view-issue-testexec-tests-section.testnotfound", testKey);
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // deleteIssueLink returns the removed link, or empty when the test was not linked to the
        // plan, which becomes the 404 below.
        Optional<RavenIssueLink> deletedIssueLink = issueLinkManager.deleteIssueLink(testPlanIssue, testIssue, RavenIssueLinkType.TESTPLAN_TEST);
        if (!deletedIssueLink.isPresent()) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testnotinplan", testKey, testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        }

        // The dataset is keyed by the deleted link's ID, so it can only be dropped after the link
        // delete has returned that link.
        datasetService.deleteDataset(deletedIssueLink.get().getID(), DatasetEntityType.TEST_TP);

        // The repository record of the plan's tests and the change history are updated only after
        // a link was actually removed, so a test that is not in the plan leaves both untouched.
        testRepositoryManager.removeTestsFromPlan(testPlanIssue.getId(), Lists.newArrayList(testIssue.getId()));
        changeHistoryService.recordIssuesRemoved(Lists.newArrayList(testIssue), testPlanIssue, UserUtil.getLoggedInUser());
        return Response.ok().cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    // Lists the test executions linked to the plan as issue beans, in a single response with no
    // pagination.
    @GET
    @Path("/testexecution")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response listTestExecutions(@PathParam("testPlanKey") String testPlanKey) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (testPlanKey == null) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplan-required");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        Issue issueObject = issueManager.getIssueObject(testPlanKey);
        if (issueObject == null) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplannotfound", testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        }

        RavenIssueType issueTypeDef = issueTypeService.getIssueTypeDef(issueObject.getIssueType());
        boolean isTestPlan = issueTypeDef == RavenIssueType.TESTPLAN;

        if (!isTestPlan) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplannotfound", testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        }


        // Executions point at the plan through TESTEXECUTION_TESTPLAN links, so they are read as
        // inward links of the plan issue.
        List<Issue> inwardIssueLinks = issueLinkManager.getInwardIssueLinks(issueObject, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);

        return Response.ok(toIssueBeans(inwardIssueLinks))
                .cacheControl(noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    // Bulk change of the plan's test executions: remove archives their links and add creates them.
    // When add is present, the tests run in the added executions may also be linked to a static
    // plan.
    @POST
    @Path("/testexecution")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTestExecutions(@PathParam("testPlanKey") String testPlanKey, TestPlanTestExecCollectionBean<String, String> request) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (testPlanKey == null) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplan-required");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // validate test plan exists and has the correct issuetype
        Issue testPlanIssue = issueManager.getIssueObject(testPlanKey);
        if (!issueTypeService.isTestPlan(testPlanIssue)) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplannotfound", testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        } else if (!permissionService.canEditIssue(testPlanIssue)) {
            String errorMsg = i18nHelper.getText("admin.errors.issues.no.permission.to.edit");
            return errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        } else if (request.getAdd() != null && request.getRemove() != null
                && !Collections.disjoint(request.getAdd(), request.getRemove())) {
            // Same overlap rule as for tests: a key listed under both add and remove rejects the
            // whole request.
            String errorMsg = i18nHelper.getText("public-rest-api.duplicatekeys-add-remove");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // collects an error message for each key that could not be processed
        List<String> errorMessages = new ArrayList<String>();

        // Assigned only when add is present, and used only inside that branch.
        List<Issue> addedTestExecutions;

        // if we have test executions to remove do it here
        if (request.getRemove() != null) {
            // Removal runs before addition and leaves the plan's tests as they are.
            removeTestExecutions(testPlanIssue, request.getRemove(), errorMessages);
        }
        // if we have test executions to add do it here
        if (request.getAdd() != null) {

            // Executions are linked even to a dynamic plan; the dynamic check below only skips
            // linking their tests.
            addedTestExecutions = addTestExecutions(testPlanIssue, request.getAdd(), errorMessages);
            boolean isDynamicTestPlan = dynamicTestPlanService.isDynamicTestPlan(testPlanIssue.getId());

            if(isDynamicTestPlan){
                logger.debug("Test Plan with key {} is configured with saved filter and so Tests cannot be added or deleted", testPlanKey);
            } else if(shouldAddTestsToPlan(request)) {
                // Receives the executions that passed the type check, not the requested keys.
                linkTestsFromRuns(testPlanIssue, addedTestExecutions);
            }
        }

        return Response.ok(errorMessages).cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    // falls back to the global configuration when the request does not say
    private boolean shouldAddTestsToPlan(TestPlanTestExecCollectionBean<String, String> request) {
        // A value in the request wins even when it is false. For example, addTestsToPlan=false
        // skips linking, while a null value defers to isAddTestsToPlanByDefault.
        return request.isAddTestsToPlan() != null ? request.isAddTestsToPlan().booleanValue()
                : configurationService.isAddTestsToPlanByDefault();
    }

    // Collects the test issue of every run in the given executions, drops repeated test IDs before
    // lookup, and links them all to the plan in one call. A LinkCreationException is only logged,
    // so the caller's response still reports success.
    private void linkTestsFromRuns(Issue testPlanIssue, List<Issue> testExecutions) {
        Set<Issue> tests = testExecutions.stream()
                .map(testRunManager::getAllTestRunsForExecution)
                .flatMap(Collection::stream)
                .map(TestRun::getTestIssueId)
                .distinct()
                .map(issueManager::getIssueObject)
                .collect(Collectors.toSet());

        try {
            testPlanLinkCreator.addTestsToPlan(testPlanIssue, new ArrayList<Issue>(tests));
        } catch (LinkCreationException e) {
            logger.error("An error occurred when trying to add tests to a test plan", e);
        }
    }

    // Unlinks one test execution, normal or sub-task, from the plan. Unlike deleteTest, no dataset
    // or repository cleanup follows, only the change history record.
    @DELETE
    @Path("/testexecution/{testExecKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTestExecution(@PathParam("testPlanKey") String testPlanKey, @PathParam("testExecKey") String testExecKey) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        if (testPlanKey == null) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplan-required");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        Issue testPlanIssue = issueManager.getIssueObject(testPlanKey);
        if (testPlanIssue == null || issueTypeService.getIssueTypeDef(testPlanIssue.getIssueType()) != RavenIssueType.TESTPLAN) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testplannotfound", testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        } else if (!permissionService.canEditIssue(testPlanIssue)) {
            String errorMsg = i18nHelper.getText("admin.errors.issues.no.permission.to.edit");
            return errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        } else if (!permissionService.hasIssuePermission(testPlanIssue)) {
            String errorMsg = i18nHelper.getText("common.error.issue.permission", testPlanKey);
            return errorResponse(Response.Status.UNAUTHORIZED, errorMsg);
        }

        // A missing key, or an issue that is neither kind of test execution, is answered with 400.
        MutableIssue testExecIssue = issueManager.getIssueObject(testExecKey);
        if (testExecIssue == null || !(issueTypeService.isTestExecution(testExecIssue) || issueTypeService.isSubTaskTestExecution(testExecIssue))) {
            String errorMsg = i18nHelper.getText("view-issue-testplan-tests-section.testexecnotfound", testExecKey);
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        // The link runs from execution to plan, so the execution is the first argument; deleteTest
        // passes its plan and test in the opposite order.
        Optional<RavenIssueLink> deletedIssueLink = issueLinkManager.deleteIssueLink(testExecIssue, testPlanIssue, RavenIssueLinkType.TESTEXECUTION_TESTPLAN);
        if (!deletedIssueLink.isPresent()) {
            String errorMsg = i18nHelper.getText("public-rest-api.testplan.testexecnotinplan", testExecKey, testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        }

        changeHistoryService.recordIssuesRemoved(Lists.newArrayList(testExecIssue), testPlanIssue, UserUtil.getLoggedInUser());
        return Response.ok().cacheControl(noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    // Builds the plan's execution status bar bean. Its error messages use the view-section message
    // keys, and the response sets no explicit media type beyond the method's Produces annotation.
    @GET
    @Path("/executionStatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExecutionStatus(@PathParam("testPlanKey") String testPlanKey) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null)
        {
            return licenseError;
        }

        if (testPlanKey == null)
        {
            String errorMsg = i18nHelper.getText("view-issue-testplan-testexecs-section.error.testPlan-required");
            return errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }
        Issue testPlanIssue = issueManager.getIssueObject(testPlanKey);

        if (!testPlanTypeService.isTestPlan(testPlanIssue))
        {
            String errorMsg = i18nHelper.getText("view-issue-testplan-testexecs-section.testplannotfound", testPlanKey);
            return errorResponse(Response.Status.NOT_FOUND, errorMsg);
        }
        // Refreshed before the status bar is built, so the counts for a dynamic plan reflect the
        // current tests of its filter.
        dynamicTestPlanService.refreshTests(testPlanIssue.getId());

        return Response.ok(executionStatusBeanFactory.createTestPlanStatusBar(testPlanIssue))
                       .cacheControl(noCacheControl)
                       .build();
    }

    /**
     * An auxiliary private method to remove tests from a test plan
     *
     * @param testPlanIssue The test plan to remove tests from
     * @param tests         The keys of the tests to remove
     * @param errorMessages The error messages array
     * @return List of removed tests
     */
    private List<Issue> removeTests(Issue testPlanIssue, List<String> tests, List<String> errorMessages) {
        Issue testIssue;
        List<Issue> removedTests = new ArrayList<Issue>();

        // Each key is resolved in turn; non-test keys add a message and are skipped, so one bad
        // key does not stop the others.
        for (String t : tests) {
            testIssue = (Issue) issueManager.getIssueObject(t);

            if (!issueTypeService.isTest(testIssue)){
                String message = i18nHelper.getText("public-rest-api.not-testkey", t);
                errorMessages.add(message);
                continue;
            }

            removedTests.add(testIssue);
        }

        // When no link existed the result is empty and nothing more happens for that test; only a
        // link that was actually deleted has its dataset removed.
        for (Issue removedTest : removedTests) {
            issueLinkManager.deleteIssueLink(testPlanIssue, removedTest, RavenIssueLinkType.TESTPLAN_TEST)
                    .ifPresent(link -> datasetService.deleteDataset(link.getID(), DatasetEntityType.TEST_TP));
        }
        // The repository removal receives the IDs of every valid test, including tests that were
        // not linked to the plan.
        testRepositoryManager.removeTestsFromPlan(testPlanIssue.getId(),
                removedTests.stream().map(Issue::getId).collect(Collectors.toList()));

        return removedTests;
    }

    /**
     * An auxiliary private method to add test executions to a test plan
     *
     * @param testPlanIssue The test plan to add test executions to
     * @param testExecIssues The keys of the test executions to add
     * @param errorMessages The error messages array
     * @return List of added test executions
     */
    private List<Issue> addTestExecutions(Issue testPlanIssue, List<String> testExecIssues, List<String> errorMessages) {
        Issue testExecIssue;
        List<Issue> addedTestExecIssues = new ArrayList<Issue>();

        for (String ts : testExecIssues) {
            testExecIssue = (Issue) issueManager.getIssueObject(ts);

            // Keys that are not execution issues add the test-execution-not-found message and are
            // skipped.
            if (!issueTypeService.isExecutionIssue(testExecIssue)) {
                String message = i18nHelper.getText("view-issue-testplan-tests-section.testexecnotfound", ts);
                errorMessages.add(message);
                continue;
            }

            addedTestExecIssues.add(testExecIssue);
        }

        // All valid executions are linked to the plan in a single call after the loop; the same
        // list is returned to feed linkTestsFromRuns.
        issueLinkService.createLinksFromIssues(addedTestExecIssues, testPlanIssue);

        return addedTestExecIssues;
    }

    // Validates keys exactly as addTestExecutions does, but archives the plan's links to the valid
    // executions instead of creating them; despite its name, the list holds executions to remove.
    private List<Issue> removeTestExecutions(Issue testPlanIssue, List<String> testExecIssues, List<String> errorMessages) {
        Issue testExecIssue;
        List<Issue> addedTestExecIssues = new ArrayList<>();

        for (String ts : testExecIssues) {
            testExecIssue = (Issue) issueManager.getIssueObject(ts);

            if (!issueTypeService.isExecutionIssue(testExecIssue)) {
                String message = i18nHelper.getText("view-issue-testplan-tests-section.testexecnotfound", ts);
                errorMessages.add(message);
                continue;
            }

            addedTestExecIssues.add(testExecIssue);
        }

        // archiveLinks takes the plan first, whereas createLinksFromIssues takes the executions
        // first.
        issueLinkService.archiveLinks(testPlanIssue, addedTestExecIssues);

        return addedTestExecIssues;
    }

    // Maps each execution to a bean holding its ID, key, summary, archived flag and a REST URI
    // built from the base URL plus issue/ and the numeric ID. For example, an issue with ID 10010
    // gets base/issue/10010, not a URI with its key.
    private List<IssueBean> toIssueBeans(List<Issue> issues) {
        return issues.stream()
                .map(issue -> {
                    String uri = jiraBaseUrls.restApi2BaseUrl() + "issue/" + issue.getId();
                    IssueBean bean = new IssueBean(issue.getId(), issue.getKey(), issue.getSummary(), uri, archivableEntityFilter.isArchived(issue));

                    // The custom field is looked up again for each issue; when the field does not
                    // exist, or the issue has no value for it, the bean's environments are left
                    // unset.
                    CustomField testEnvironments = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
                    if (testEnvironments != null) {
                        // The value is cast, unchecked, to a collection of labels, and only each
                        // label's text is kept.
                        Collection<Label> labels = (Collection<Label>) issue.getCustomFieldValue(testEnvironments);
                        if (labels != null) {
                            bean.setTestEnvironments(labels.stream()
                                    .map(Label::getLabel)
                                    .collect(Collectors.toList()));
                        }
                    }

                    return bean;
                })
                .collect(Collectors.toList());
    }

}
