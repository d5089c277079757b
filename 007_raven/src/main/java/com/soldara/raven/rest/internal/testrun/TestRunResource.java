/*
 * Serves the REST endpoints under /testrun that read and change a single test run: assignee,
 * overall and per-iteration status, step results and definitions, comments, defects at run and
 * step level, attachments and step evidence, activity history, defect defaults, start date,
 * per-user section settings, version change and time tracking. Most endpoints first ask the
 * inherited license check for an error response and return it if there is one. They then validate
 * path, query and body values and load the TestRun through TestRunManager. Mutating calls usually
 * also reject archived runs and users without edit permission before they delegate to a manager or
 * service. Service results (ServiceResultBean, OperationResult, ErrorCollection) carry their own
 * HTTP status and messages, which are copied into the error response. Simple edit requests arrive
 * as raw JSON strings whose fields are read one at a time through XrayJSONUtils.
 */
package com.soldara.raven.rest.internal.testrun;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinksBeanBuilder;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.activity.helper.TestRunActivityHelper;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.MessageBean;
import com.soldara.raven.beans.RemoteDefectBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestRunActivityEntryBean;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TestRunIterationInfoBean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.factory.RemoteDefectBeanFactory;
import com.soldara.raven.beans.testrunoverallsection.EntityContextBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.event.TestRunStatusUpdatedEvent;
import com.soldara.raven.issue.link.IssueLinkBeanFactory;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean2;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.ActivityEntry;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.OperationResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.TestRunIterationsBean;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.testrun.beans.ChangeTestRunVersion;
import com.soldara.raven.rest.internal.testrun.beans.RegisterLogWorkBean;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.DefectService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenTestRunWikiRendererService;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.timetracking.TestRunTimeTrackingService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.BooleanUtils;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.RemoteIssueUtils;
import com.soldara.raven.util.TextUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.XrayJSONUtils;
import com.soldara.raven.workflow.TestRunStatusWorkflowProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields are final injected collaborators or constant key strings, so the resource keeps no
 * per-request state. The suppressed warnings cover the raw ServiceResultBean, Collection and List
 * casts used on service results in several endpoints.
 */
@SuppressWarnings ({"unchecked", "rawtypes"})
@Path ("/testrun")
@Consumes ({ MediaType.APPLICATION_JSON })
@Produces ({ MediaType.APPLICATION_JSON })
public class TestRunResource extends LicenseCheckedResource {

    private static final Logger logger = LoggerFactory.getLogger(TestRunResource.class);
    // Used only by setStartedOn to encode the formatted start date as a JSON string value before
    // it is sent.
    private static final Gson gson = new Gson();

    // Label written into start-date activity entries as the name of the changed field;
    // recordActivity receives it as its label argument.
    private static final String startedOnLabel = "Started On";
    private static final String finishedOnLabel = "Finished On";
    // Field names read from raw JSON request bodies through XrayJSONUtils.getFieldFromRequestBody.
    // statusKey is also the query parameter name in setIterationStatus, and appIdKey is also the
    // path parameter name in addRemoteDefects and the query parameter in addStepDefects.
    private static final String assigneeKey = "assignee";
    private static final String commentKey = "comment";
    private static final String appIdKey = "appId";
    private static final String defectIdKey = "defectId";
    private static final String actualResultKey = "actualResult";
    private static final String statusKey = "status";

    // Body fields of a start-date request, each parsed with Integer.parseInt in parseStartDate and
    // handed to GregorianCalendar.set in this order: year, month, day of month, hour, minute.
    public static final String fullYearKey = "fullYear";
    public static final String monthKey = "month";
    public static final String dateKey = "date";
    public static final String hoursKey = "hours";
    public static final String minutesKey = "minutes";

    // Body fields of the overall-section settings requests; each holds a boolean-like string that
    // is mapped to a show or hide call on RavenUserPreferences.
    public static final String shouldShowStepDefectsKey = "shouldShowStepDefects";
    public static final String shouldShowStepEvidenceKey = "shouldShowStepEvidence";
    public static final String shouldShowEmbeddedEvidenceKey = "shouldShowEmbeddedEvidence";

    private final I18nHelper i18nHelper;
    private final TestRunManager testRunManager;
    private final TestRunStatusWorkflowProvider testRunStatusWorkflowProvider;
    private final IssueManager issueManager;
    private final RavenAttachmentService ravenAttachmentService;
    private final TestRunActivityManager testRunActivityManager;
    private final DefectService defectService;
    private final TestStatusManager testStatusManager;
    private final RemoteIssueService remoteIssueService;
    // Base URL used to build the /browse/KEY links placed in defect warning messages and in the
    // URLs of created defect beans.
    private final JiraBaseUrls jiraBaseUrls;
    private final UserManager userManager;
    private final RavenUserPreferences ravenUserPreferences;
    private final RavenConfiguration ravenConfiguration;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final TimeZoneService timeZoneService;
    private final PermissionService permissionService;
    private final EventPublisher eventPublisher;
    // Builds every response bean for defects, attachments, step evidence, statuses and activity
    // entries; its createTestRunDefectBeans output also supplies the set of keys used for
    // duplicate checks.
    private final TransportBeanFactory transportBeanFactory;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final RemoteDefectBeanFactory remoteDefectBeanFactory;
    private final RavenTestRunWikiRendererService wikiRendererService;
    private final TestStepResultService testStepResultService;
    // Performs the actual link and unlink of local and remote defects at run and step level; this
    // class only decides which of its methods to call.
    private final DefectManager defectManager;
    // Service for status updates, step results, definitions, uploads and version changes; it
    // reports failures through ServiceResultBean or ErrorCollection instead of exceptions.
    private final TestRunService testRunService;
    private final DatasetMementoService datasetMementoService;
    private final IssueLinkManager issueLinkManager;
    private final RemoteIssueLinkService remoteIssueLinkService;
    private final IssueLinkBeanFactory issueLinkBeanFactory;
    // Second authentication context; it is passed only to IssueLinksBeanBuilder in getIssueLinks,
    // while jiraAuthenticationContext is used for the time-zone lookup in parseStartDate.
    private final JiraAuthenticationContext authContext;
    private final TestRunActivityHelper testRunActivityHelper;
    // Builds the complete Response for every time-tracking endpoint; the endpoints here add only
    // the license check.
    private final TestRunTimeTrackingService timeTrackingService;


    // Several mutating endpoints (assign, comment, add and remove run defects, delete run
    // attachment, set start date) call isArchived and answer 403 when the run is archived.
    private final ArchivableEntityFilter archivableEntityFilter;

    // Stores each collaborator in its field; licenseService goes only to the
    // LicenseCheckedResource constructor, which backs licenseErrorOrNull and licenseErrorJson.
    public TestRunResource(final LicenseService licenseService,
                           final TestRunManager testRunManager,
                           final TestRunStatusWorkflowProvider testRunStatusWorkflowProvider,
                           final IssueManager issueManager,
                           final RavenAttachmentService ravenAttachmentService,
                           final I18nHelper i18nHelper,
                           final TestRunActivityManager testRunActivityManager,
                           final DefectService defectService,
                           final TestStatusManager testStatusManager,
                           final JiraBaseUrls jiraBaseUrls,
                           final RemoteIssueService remoteIssueService,
                           final UserManager userManager,
                           final RavenUserPreferences ravenUserPreferences,
                           final RavenConfiguration ravenConfiguration,
                           final TimeZoneService timeZoneService,
                           final JiraAuthenticationContext jiraAuthenticationContext,
                           final PermissionService permissionService,
                           final EventPublisher eventPublisher,
                           final TransportBeanFactory transportBeanFactory,
                           final IssueTypeMappingManager issueTypeMappingManager,
                           final RemoteDefectBeanFactory remoteDefectBeanFactory,
                           final RavenTestRunWikiRendererService wikiRendererService,
                           final TestStepResultService testStepResultService,
                           final DefectManager defectManager,
                           final TestRunService testRunService,
                           final DatasetMementoService datasetMementoService,
                           final IssueLinkManager issueLinkManager,
                           final RemoteIssueLinkService remoteIssueLinkService,
                           final IssueLinkBeanFactory issueLinkBeanFactory,
                           final JiraAuthenticationContext authContext,
                           final TestRunActivityHelper testRunActivityHelper,
                           final ArchivableEntityFilter archivableEntityFilter,
                           final TestRunTimeTrackingService timeTrackingService) {
        super(licenseService);
        this.testRunManager = testRunManager;
        this.testRunStatusWorkflowProvider = testRunStatusWorkflowProvider;
        this.issueManager = issueManager;
        this.ravenAttachmentService = ravenAttachmentService;
        this.i18nHelper = i18nHelper;
        this.testRunActivityManager = testRunActivityManager;
        this.defectService = defectService;
        this.testStatusManager = testStatusManager;
        this.remoteIssueService = remoteIssueService;
        this.jiraBaseUrls = jiraBaseUrls;
        this.userManager = userManager;
        this.ravenUserPreferences = ravenUserPreferences;
        this.ravenConfiguration = ravenConfiguration;
        this.timeZoneService = timeZoneService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionService = permissionService;
        this.eventPublisher = eventPublisher;
        this.transportBeanFactory = transportBeanFactory;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.remoteDefectBeanFactory = remoteDefectBeanFactory;
        this.wikiRendererService = wikiRendererService;
        this.testStepResultService = testStepResultService;
        this.defectManager = defectManager;
        this.testRunService = testRunService;
        this.datasetMementoService = datasetMementoService;
        this.issueLinkManager = issueLinkManager;
        this.remoteIssueLinkService = remoteIssueLinkService;
        this.issueLinkBeanFactory = issueLinkBeanFactory;
        this.authContext = authContext;
        this.testRunActivityHelper = testRunActivityHelper;
        this.archivableEntityFilter = archivableEntityFilter;
        this.timeTrackingService = timeTrackingService;
    }

    // Assigns the run to the user whose key is in the body's assignee field. The checks run in
    // this order: license, id present (400), assignee not blank (400), run found (404), caller may
    // assign runs of the test execution issue (401), run not archived (403). Any assignee other
    // than the unassigned marker must be an existing user key (400) with execute permission in the
    // execution's project (401). Success returns 200 with no body and no-cache headers.
    @PUT
    @Path("/{id}/assign")
    public Response assignTestRun(@PathParam ("id") final Integer id, final String request ) {
        Response errors;
        errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (id == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final String assignee = XrayJSONUtils.getFieldFromRequestBody(request, assigneeKey);
        if (StringUtils.isBlank(assignee)) {
            final String err = i18nHelper.getText("execute-test-action.assignee-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        // The test execution issue is read from the run's stored execution issue id;
        // hasExecutePermission treats a null issue as having no permission.
        final Issue testExecIssue = issueManager.getIssueObject(testRun.getTestExecIssue());
        if (!permissionService.canAssignTestRuns(testExecIssue)) {
            // The logged-in user is fetched only to put the display name into the 401 message.
            final ApplicationUser loggedInUser = UserUtil.getLoggedInUser();
            final String err = i18nHelper.getText("execute-test-action.user.permission.assign.error", loggedInUser.getDisplayName());
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, err);
        }

        if (archivableEntityFilter.isArchived(testRun)) {
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText("execute-test-action.error.archived"));
        }

        // special assignee key that marks the test run as unassigned
        if (assignee.equals("\u241eunassigned\u241e")) {
            // The marker string itself is stored as the assignee, and neither the user lookup nor
            // the execute-permission check applies to it.
            testRunManager.setAssignee(testRun, assignee, true);
            return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
        }

        // The body value is a user key rather than a display name; getUserByKey returns null for
        // an unknown key, which becomes the 400 invalid-user response.
        final ApplicationUser actionUser = userManager.getUserByKey(assignee);
        if (actionUser == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("view-issue-testrun-section.action.associate-test-execution.rest.invalid-user", assignee));
        }

        // The target user, not the caller, must hold execute permission in the project of the test
        // execution issue.
        if (!hasExecutePermission(testExecIssue, actionUser)) {
            final String err = i18nHelper.getText("execute-test-action.user.permission.execute.error", actionUser.getDisplayName());
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, err);
        }

        testRunManager.setAssignee(testRun, actionUser.getKey(), true);
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Maps the execution issue to its project and asks PermissionService whether the user may
    // execute there. A null issue or null project empties the Optional, so the result is false
    // rather than an exception.
    private boolean hasExecutePermission(final Issue testExecIssue, final ApplicationUser actionUser) {
        return Optional.ofNullable(testExecIssue)
                .map(Issue::getProjectObject)
                .map(p -> permissionService.hasExecutePermission(p, actionUser))
                .orElse(Boolean.FALSE);
    }

    // When licenseErrorJson holds an error it is returned; otherwise orElseGet builds the
    // iterations response lazily, so no lookup runs for an unlicensed request.
    @GET
    @Path("/{id}/iterations")
    public Response getIterations(@PathParam ("id") Integer testRunId) {
        return licenseErrorJson()
                .orElseGet(() -> buildIterationsResponse(testRunId));
    }

    // A null id, an unknown run and a null result from getIterations all empty the Optional and
    // end in the same 400 message. When the run exists, the dataset service's ServiceResultBean is
    // converted by buildServiceResultResponse, which keeps the service's own status code on error.
    private Response buildIterationsResponse(Integer testRunId) {
        return Optional.ofNullable(testRunId)
                .flatMap(testRunManager::findTestRunOptionalById)
                .map(datasetMementoService::getIterations)
                .map(this::buildServiceResultResponse)
                .orElseGet(() -> ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("raven-parameterized-tests.testrun.error-getting-iterations")));
    }

    // Returns the iteration's current status together with the statuses it may move to. The bean
    // is built from the iteration id; a missing iteration still yields 200 with an empty bean.
    @GET
    @Path("/{id}/iteration/{iterationId}/status")
    public Response getIterationStatus(@PathParam ("id") Integer testRunId, @PathParam ("iterationId") Long testRunIterationId) {
        return licenseErrorJson()
                .orElseGet(() -> iterationStatusResponse(testRunIterationId));
    }

    // Loads the iteration, maps its stored status value to a TestRunStatus, and separately asks
    // the workflow for allowed iteration statuses. If the iteration is missing, or its status does
    // not map to a TestRunStatus, the result is a bean with a null status and an empty transition
    // list.
    private TestRunIterationInfoBean buildIterationInfo(Long testRunIterationId) {
        final Optional<TestRunIteration> iteration = datasetMementoService.findIteration(testRunIterationId);
        final Optional<TestRunStatus> iterationStatus = iteration
            .map(TestRunIteration::getStatus)
            .map(testStatusManager::getTestRunStatus);

        // The method reference evaluates getWorkflow() when it is created, before the Optional is
        // checked, so the workflow provider is called even for a missing iteration; the empty
        // array is used only when the iteration is absent.
        final TestRunStatus[] transitions = iteration
            .map(testRunStatusWorkflowProvider.getWorkflow()::getAllowedIterationStatuses)
            .orElseGet(() -> new TestRunStatus[]{});
        return iterationStatus
            .map(testStatus -> transportBeanFactory.createTestRunStatusBean(testStatus, transitions))
            .orElseGet(() -> new TestRunIterationInfoBean(null, Collections.emptyList()));
    }

    // Answers 200 with the info bean in every case; unlike most reads in this class, no no-cache
    // header is added.
    private Response iterationStatusResponse(Long testRunIterationId) {
        return Response
            .ok(buildIterationInfo(testRunIterationId))
            .build();
    }

    // Shared converter for iteration results: errors return the bean's HTTP status and messages,
    // success returns the result with a no-cache header.
    private Response buildServiceResultResponse(ServiceResultBean<TestRunIterationsBean> serviceResultBean) {
        if (serviceResultBean.hasErrors()) {
            return ResponseHelper.errorResponse(serviceResultBean.getHttpStatusCode(), serviceResultBean.getErrorMessages());
        }

        return Response
                .ok(serviceResultBean.getResult())
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Sets one iteration's status; the new status comes from the status query parameter, not from
    // the body. A missing run id or status gives 400 and an unknown run 404. The iteration id may
    // be null here and is passed on unchanged, so any further rejection comes from the service
    // result with its own status code.
    @PUT
    @Path("/{id}/iteration/{iterationId}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setIterationStatus(@PathParam ("id") final Integer testRunId, @PathParam ("iterationId") final Long testRunIterationId, @QueryParam (statusKey) final String statusStr) {
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        if (testRunId == null || statusStr == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-status-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(testRunId);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", testRunId);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        // The status string is passed as received; it is not parsed here, unlike the numeric run
        // status in setStatus.
        ServiceResultBean result = testRunService.updateIterationStatus(testRun, testRunIterationId, statusStr);

        if (result.hasErrors()) {
            return ResponseHelper.errorResponse(result.getHttpStatusCode(), result.getErrorMessages());
        }

        return Response
                .ok(result.getResult())
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Returns step results through POST; iterationId is optional and narrows the results to one
    // iteration of a parameterized run.
    @POST
    @Path("/{id}/steps")
    public Response getStepResults(@PathParam ("id") Integer testRunId, @QueryParam ("iterationId") Long iterationId) {
        return licenseErrorJson()
                .orElseGet(() -> fetchStepResults(testRunId, iterationId));
    }

    // A null run id gives 400 with a fixed English message instead of a localized text; the lambda
    // parameter is ignored and testRunId is used directly.
    private Response fetchStepResults(@Nullable Integer testRunId, @Nullable Long iterationId) {
        return Optional.ofNullable(testRunId)
                .map(integer -> fetchStepResultsForRun(testRunId, iterationId))
                .orElseGet(() -> ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Internal error getting step results"));
    }

    // Two-stage lookup: the service first resolves the run, and its errors are returned with their
    // own status; only then are step results fetched for that run and the optional iteration.
    // Success is 200 without a no-cache header.
    private Response fetchStepResultsForRun(Integer testRunId, Long iterationId) {
        final ServiceResultBean<TestRun> testRunResult = testRunService.getTestRunResult(testRunId);

        if (testRunResult.hasErrors()) {
            return ResponseHelper.errorResponse(testRunResult.getHttpStatusCode(), testRunResult.getErrorMessages());
        }

        final ServiceResultBean result = testRunService.getTestStepsResult(testRunResult.getResult(), iterationId);
        if (result.hasErrors()) {
            return ResponseHelper.errorResponse(result.getHttpStatusCode(), result.getErrorMessages());
        }
        return Response.ok(result.getResult()).build();
    }

    @GET
    @Path("/{id}/definition")
    public Response getDefinition(@PathParam ("id") Integer testRunId, @QueryParam ("iterationId") Long iterationId) {
        return licenseErrorJson()
                .orElseGet(() -> fetchDefinition(testRunId, iterationId));
    }

    // The service builds the whole Response for the definition; this layer only guards against a
    // null id, and it shares the fixed English 400 message with the step-results endpoint.
    private Response fetchDefinition(@Nullable Integer testRunId, @Nullable Long iterationId) {
        return Optional.ofNullable(testRunId)
            .map(integer -> testRunService.getTestDefinitionResponse(testRunId, iterationId))
            .orElseGet(() -> ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Internal error getting step results"));
    }

    @GET
    @Path("/{id}/cucumberDefinition")
    public Response getCucumberDefinition(@PathParam ("id") Integer testRunId, @QueryParam ("iterationId") Long iterationId) {
        return licenseErrorJson()
            .orElseGet(() -> fetchCucumberDefinition(testRunId, iterationId));
    }
    // Same shape as fetchDefinition, but the service builds the Cucumber definition response for
    // the run and optional iteration.
    private Response fetchCucumberDefinition(@Nullable Integer testRunId, @Nullable Long iterationId) {
        return Optional.ofNullable(testRunId)
            .map(integer -> testRunService.getCucumberDefinitionResponse(testRunId, iterationId))
            .orElseGet(() -> ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Internal error getting step results"));
    }


    // Returns the run's current status with the statuses the workflow allows next, computed from
    // the run itself. The status bean is wrapped in an OperationResult whose second argument is
    // null, and the response carries no no-cache header.
    @GET
    @Path("/{id}/status")
    public Response getStatus(@PathParam("id") final Integer id) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (id == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        final TestRunStatus[] transitions = testRunStatusWorkflowProvider.getWorkflow().getAllowedStatuses(testRun);
        return Response.ok(
                new OperationResult(
                        transportBeanFactory.createTestRunStatusBean(testRun, transitions),
                        null))
                .build();
    }

    // Sets the overall run status from the body's status field, which is parsed with
    // Integer.parseInt as a numeric status id. Besides the license check and these input checks,
    // no local lookup or permission check happens; any failure reported by updateTestRunStatusById
    // is returned with its status code and messages.
    @PUT
    @Path("/{id}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setStatus(@PathParam ("id") final Integer id, final String request) {
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        final String statusStr = XrayJSONUtils.getFieldFromRequestBody(request, statusKey);
        if (id == null || StringUtils.isBlank(statusStr)) {
            final String err = i18nHelper.getText("execute-test-action.testrun-status-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final ServiceResultBean updateResult = testRunService.updateTestRunStatusById(id, Integer.parseInt(statusStr));

        if (updateResult.hasErrors()) {
            return ResponseHelper.errorResponse(updateResult.getHttpStatusCode(), updateResult.getErrorMessages());
        }

        return Response
                .ok(updateResult.getResult())
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Stores the body's comment field on the run and returns it both raw and rendered to HTML in a
    // WikiFieldBean. The checks run in this order: id (400), run found (404), not archived (403),
    // edit permission (401).
    @PUT
    @Path("/{id}/comment")
    public Response setComment(@PathParam ("id") final Integer id, final String request) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (id == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        if (archivableEntityFilter.isArchived(testRun)) {
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText("execute-test-action.error.archived"));
        }

        // Edit-permission failures come back as an ErrorCollection; all its messages are joined
        // with newlines into a single 401 message, a pattern repeated by the other mutating
        // endpoints.
        final ErrorCollection errorCollection = testRunManager.checkEditPermissions(testRun);
        if (errorCollection.hasAnyErrors()) {
            final String errorMessage = StringUtils.join(errorCollection.getErrorMessages(), "\n");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        }

        final String comment = XrayJSONUtils.getFieldFromRequestBody(request, commentKey);
        testRunManager.setComment(testRun, comment);
        // Rendering receives the run so wiki markup is resolved in the run's context; the raw
        // comment is kept alongside the HTML so the client gets both values.
        final String processedComment = TextUtils.renderWikiFieldToHTML(comment, testRun, wikiRendererService);
        return Response.ok(new WikiFieldBean(comment, processedComment)).build();
    }

    // Exact, case-sensitive key match, since String equality decides membership in the set.
    private boolean isKeyInSet(String defectKey, Set<String> existingDefects) {
        return existingDefects.contains(defectKey);
    }

    // True only when the issue's type is one of the issue types configured as defect types in
    // IssueTypeMappingManager.
    private boolean isDefectIssueType(final Issue issue) {
        return issueTypeMappingManager.getDefectIssueTypes().contains(issue.getIssueType());
    }

    // Duplicate check for a remote defect; unlike addDefectIfNew, it applies no issue-type check.
    // A key already on the run adds a warning bean that links to the remote URL and carries the
    // remote status text, and returns false so the caller skips the defect. True means the caller
    // should add it.
    private boolean addRemoteDefectIfNew(Set<String> existingDefects, final RemoteIssueLinkBean2 defect,
                                         List<TestRunDefectBean> result) {
        if (isKeyInSet(defect.getKey(), existingDefects)) {
            MessageBean message = new MessageBean(
                    i18nHelper.getText("test-run-execution-error-same-defects.title"),
                    "<a href='" + defect.getUrl() + "'>" + defect.getKey() + "</a>: "
                            + i18nHelper.getText("test-run-execution-error-same-defects.name"),
                    MessageBean.MessageSeverity.WARNING);
            result.add(
                    TestRunDefectBean.builder()
                            .withMessage(message)
                            .withId(defect.getId())
                            .withKey(defect.getKey())
                            .withSummary(defect.getSummary())
                            .withIconUrl(defect.getIconUrl())
                            .withStatus(defect.getStatus()).build());
            return false;
        }
        return true;
    }

    /**
     * Checks whether the issue is already a defect and whether it has a defect issue type. If either check fails,
     * a TestRunDefectBean with a warning message is added to the provided result list.
     *
     * @param existingDefects A set containing the keys of the existing defects.
     * @param issue The issue we are trying to add.
     * @param result The result list which will eventually be sent via REST.
     * @return True if the issue is a new defect. False if a warning for it was added to the result list.
     */
    private boolean addDefectIfNew(Set<String> existingDefects, Issue issue, List<TestRunDefectBean> result) {
        // The icon URL is computed once before both checks because both warning beans use it; it
        // stays null when the issue has no type.
        String iconUrl = null;
        if (issue.getIssueType() != null) {
            iconUrl = issue.getIssueType().getCompleteIconUrl();
        }
        // The duplicate check runs first, so an issue that is already linked and also has a
        // non-defect type produces only the duplicate warning.
        if (isKeyInSet(issue.getKey(), existingDefects)) {
            MessageBean message = new MessageBean(
                    i18nHelper.getText("test-run-execution-error-same-defects.title"),
                    "<a href='" + jiraBaseUrls.baseUrl() + "/browse/" + issue.getKey() + "'>" + issue.getKey() + "</a>: "
                            + i18nHelper.getText("test-run-execution-error-same-defects.name"),
                    MessageBean.MessageSeverity.WARNING);
            result.add(
                    TestRunDefectBean.builder()
                            .withMessage(message)
                            .withId(issue.getId())
                            .withKey(issue.getKey())
                            .withSummary(issue.getSummary())
                            .withIconUrl(iconUrl)
                            .withStatus(issue.getStatus().getName()).build());
            return false;
        }
        // Issues whose type is not a configured defect type are reported back as warnings instead
        // of being linked.
        if (!isDefectIssueType(issue)) {
            MessageBean message = new MessageBean(
                    i18nHelper.getText("test-run-execution-error-not-a-defect-issue-type.title"),
                    "<a href='" + jiraBaseUrls.baseUrl() + "/browse/" + issue.getKey() + "'>" + issue.getKey() + "</a>: "
                            + i18nHelper.getText("test-run-execution-error-not-a-defect-issue-type"),
                    MessageBean.MessageSeverity.WARNING);
            result.add(
                    TestRunDefectBean.builder()
                            .withMessage(message)
                            .withId(issue.getId())
                            .withKey(issue.getKey())
                            .withSummary(issue.getSummary())
                            .withIconUrl(iconUrl)
                            .withStatus(issue.getStatus().getName()).build());
            return false;
        }
        return true;
    }

    // Links local issues, given as a JSON list of issue keys, to the run as overall defects. A
    // missing id or list gives 404. The response lists the created defects first, then warning
    // beans for keys that were duplicates or not defect types. Keys that resolve to no issue are
    // dropped without a warning. The status is 200 even when nothing was added.
    @POST
    @Path("/{id}/defects")
    public Response addDefects(@PathParam ("id") Integer testRunId, List<String> defects) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (testRunId != null && defects != null) {
            final TestRun testRun = testRunManager.getTestRunById(testRunId);
            if (testRun == null) {
                final String err = i18nHelper.getText("execute-test-action.testrun-notfound", testRunId);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
            }

            if (archivableEntityFilter.isArchived(testRun)) {
                return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText("execute-test-action.error.archived"));
            }

            final ErrorCollection errorCollection = testRunManager.checkEditPermissions(testRun);
            if (errorCollection.hasAnyErrors()) {
                final String errorMessage = StringUtils.join(errorCollection.getErrorMessages(), "\n");
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
            }

            // Filled as a side effect of the addDefectIfNew filter in the stream below, in the
            // order of the requested keys.
            List<TestRunDefectBean> invalidDefects = new ArrayList<>();

            // Skipping adding defects if they already exist in the test run
            final Set<String> currentDefectKeys = transportBeanFactory.createTestRunDefectBeans(testRun).stream()
                    .map(TestRunDefectBean::getKey).collect(Collectors.toSet());

            // Get an issue from each key we have in the defects list.
            Set<Issue> issues = defects.stream().map(issueManager::getIssueObject)
                    // Unknown keys yield no issue and are skipped.
                    .filter(Objects::nonNull)
                    .filter(i -> addDefectIfNew(currentDefectKeys, i, invalidDefects))
                    .collect(Collectors.toSet());

            // Only issues whose id appears among the returned TestRunDefect records are reported
            // as created. For a request of A, B and C, where A is already linked, B has a
            // non-defect type and C is unknown: C is dropped, A and B become warnings, nothing is
            // linked, and the response holds just the two warnings.
            final List<TestRunDefect> existingDefects = defectManager.addLocalDefects(testRun, issues);
            final Set<Issue> defectsCreated = issues.stream()
                    .filter(i -> containsDefect(existingDefects, i))
                    .collect(Collectors.toSet());

            // Newly linked defects are tagged with a global entity context that carries this
            // localized title, marking them as overall-run defects rather than step defects.
            String globalContextDefectTitle = i18nHelper.getText("raven-test-run-page.overall-section.global-context-defect-title");
            Stream<TestRunDefectBean> validDefectsStream = defectsCreated.stream()
                    .map(issue -> TestRunDefectBean.builder()
                            .withId(issue.getId())
                            .withKey(issue.getKey())
                            .withSummary(issue.getSummary())
                            .withIconUrl(issue.getIssueType() == null ? null : issue.getIssueType().getCompleteIconUrl())
                            .withStatus(issue.getStatus().getName())
                            .withResolved(Optional.ofNullable(issue.getResolution()).isPresent())
                            .withUrl(jiraBaseUrls.baseUrl() + "/browse/" + issue.getKey())
                            .withEntityContext(EntityContextBean.createGlobalContext(globalContextDefectTitle))
                            .withWkfStatusColor(getWorkflowStatusColor(issue))
                            .build());
            // Created defects come first, then the warnings collected during filtering; both kinds
            // share the TestRunDefectBean shape, and only the warnings carry a message.
            return Response.ok(Stream.concat(validDefectsStream, invalidDefects.stream()).collect(Collectors.toList())).build();
        } else {
            // A missing run id or missing key list both end here with 404 rather than 400.
            final String err = i18nHelper.getText("execute-test-action.testrun-issue-required");
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }
    }

    // Null-safe chain from status to status category to colour name; a missing status or category
    // gives null instead of an exception.
    @Nullable
    private String getWorkflowStatusColor(Issue issue) {
        return Optional.ofNullable(issue.getStatus())
                .map(Status::getStatusCategory)
                .map(StatusCategory::getColorName)
                .orElse(null);
    }

    // Matches when any defect record's defect issue value equals the issue's id; the id list is
    // rebuilt on each call, so the work is linear in the number of records for every issue
    // checked.
    private boolean containsDefect(final List<TestRunDefect> existingTestRunDefects, final Issue issue) {
        return existingTestRunDefects.stream()
                .map(TestRunDefect::getDefectIssue)
                .collect(Collectors.toList())
                .contains(issue
                        .getId());
    }

    // Stores the value disabled as the attach-screenshot tip preference of the current user. The
    // auth context is looked up through ComponentAccessor, and the local variable shadows the
    // injected authContext field.
    @POST
    @Path("/disableAttachScreenshotTip")
    public Response disableAttachScreenshotTip() {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        final JiraAuthenticationContext authContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        ravenUserPreferences.setAttachScreenshotTip(authContext.getUser(), "disabled");
        return Response.ok(null).build();
    }

    // Links remote issues from the application link named by appId to the run. The body lists
    // remote keys; keys with no remote link bean are skipped silently, and duplicates become
    // warning beans. The response holds the created defects followed by the warnings, or 404 when
    // the run id or the key list is missing.
    @POST
    @Path("/{id}/remotedefects/{appId}")
    public Response addRemoteDefects(@PathParam ("id") Integer testRunId, @PathParam (appIdKey) String appId, List<String> remoteDefectsKeys) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (testRunId != null && remoteDefectsKeys != null) {
            final TestRun testRun = testRunManager.getTestRunById(testRunId);
            if (testRun == null) {
                final String err = i18nHelper.getText("execute-test-action.testrun-notfound", testRunId);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
            }

            if (archivableEntityFilter.isArchived(testRun)) {
                return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText("execute-test-action.error.archived"));
            }

            final ErrorCollection errorCollection = testRunManager.checkEditPermissions(testRun);
            if (errorCollection.hasAnyErrors()) {
                final String errorMessage = StringUtils.join(errorCollection.getErrorMessages(), "\n");
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
            }

            // The application link is resolved once; its id is set on every created defect bean
            // below.
            final ApplicationLink app = remoteIssueService.getApplicationLink(appId);
            // The keys of the run's current defect beans; a remote key equal to any of them counts
            // as a duplicate.
            final Set<String> existingDefects = transportBeanFactory.createTestRunDefectBeans(testRun).stream()
                    .map(TestRunDefectBean::getKey)
                    .collect(Collectors.toCollection(HashSet::new));

            List<TestRunDefectBean> invalidDefectsList = new ArrayList<>();
            Set<RemoteDefectBean> newRemoteDefects = new HashSet<>();

            // Skip remote defects that are unknown or already in the test run
            for (String remoteKey : remoteDefectsKeys) {
                RemoteIssueLinkBean2 remoteLink = remoteIssueService.getRemoteLinkBean(remoteKey, appId);
                if (remoteLink == null || !addRemoteDefectIfNew(existingDefects, remoteLink, invalidDefectsList)) {
                    continue;
                }
                // getGlobalId combines the app id and the remote issue's numeric id into a single
                // identifier; removeDefect and removeStepDefect build the same form to unlink
                // remote defects. The factory returns an Optional, and empty results are not
                // added.
                String field = RemoteIssueUtils.getGlobalId(appId, remoteLink.getId());
                remoteDefectBeanFactory.createRemoteDefectBean(field).ifPresent(newRemoteDefects::add);
            }

            String globalContextDefectTitle = i18nHelper.getText("raven-test-run-page.overall-section.global-context-defect-title");
            // The remote defects returned by the manager are fetched again by their defect issue
            // value and app id to fill the response beans; lookups that return null are dropped
            // from the response.
            List<TestRunDefectBean> resultDefectBeans = defectManager.addRemoteDefects(testRun, newRemoteDefects)
                    .stream()
                    .map(link -> remoteIssueService.getRemoteLinkBean(String.valueOf(link.getDefectIssue()), link.getAppId()))
                    .filter(Objects::nonNull)
                    .map(def -> TestRunDefectBean.builder()
                            .withId(def.getId())
                            .withKey(def.getKey())
                            .withSummary(def.getSummary())
                            .withIconUrl(def.getIconUrl())
                            .withResolved(def.isResolved())
                            .withStatus(def.getStatus())
                            .withUrl(def.getUrl())
                            .withAppId(app.getId().get())
                            .withWkfStatusColor(def.getStatusColor())
                            .withEntityContext(EntityContextBean.createGlobalContext(globalContextDefectTitle))
                            .build())
                    .collect(Collectors.toList());
            // Warnings are appended after the created defects, matching the order used by
            // addDefects.
            resultDefectBeans.addAll(invalidDefectsList);
            return Response.ok(resultDefectBeans).build();
        } else {
            final String err = i18nHelper.getText("execute-test-action.testrun-issue-required");
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }
    }

    // Unlinks one defect from the run. The path key is a local issue key, and the optional body
    // fields appId and defectId select a remote defect. A missing run id or key gives 401; after
    // that come the run lookup (404), the archive check (403) and the edit-permission check (401).
    @DELETE
    @Path("/{id}/defects/{key}")
    public Response removeDefect(@PathParam ("id") Integer testRunId, @PathParam ("key") String defectKey, String request) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (testRunId == null || defectKey == null || defectKey.isEmpty()) {
            final String err = i18nHelper.getText("execute-test-action.testrun-internal-defect-required-missing");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(testRunId);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", testRunId);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        if (archivableEntityFilter.isArchived(testRun)) {
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText("execute-test-action.error.archived"));
        }

        final ErrorCollection errorCollection = testRunManager.checkEditPermissions(testRun);
        if (errorCollection.hasAnyErrors()) {
            final String errorMessage = StringUtils.join(errorCollection.getErrorMessages(), "\n");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        }

        String appId = XrayJSONUtils.getFieldFromRequestBody(request, appIdKey);
        // A key that resolves to a local issue is removed by key only when the body has no appId.
        // Otherwise both appId and a numeric defectId are needed to build the global id. When
        // neither branch applies, nothing is removed and the response is still 200.
        if (issueManager.getIssueObject(defectKey) != null && StringUtils.isBlank(appId)) {
            defectManager.removeDefects(testRun, Collections.singletonList(defectKey));
        } else {
            String defectId = XrayJSONUtils.getFieldFromRequestBody(request, defectIdKey);
            if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(defectId)) {
                // defectId must be a decimal number for Long.parseLong to build the global id.
                String field = RemoteIssueUtils.getGlobalId(appId, Long.parseLong(defectId));
                defectManager.removeDefects(testRun, Collections.singletonList(field));
            }
        }
        return Response.ok().build();
    }

    // Lists the run's attachments. showDetailsAttachments is parsed with a false fallback: true
    // selects createAllTestRunAttachmentBeans, and any other value, or none, selects
    // createAttachmentBeans.
    @GET
    @Path("/{id}/attachment")
    public Response getAttachments(@PathParam ("id") Integer id, @QueryParam ("showDetailsAttachments") String showDetails) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (id == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        return Response
            .ok(BooleanUtils.parseBoolean(showDetails, false) ?
                    transportBeanFactory.createAllTestRunAttachmentBeans(testRun) :
                    transportBeanFactory.createAttachmentBeans(testRun))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Deletes one run attachment, then records a REMOVE_ATTACHMENT activity entry carrying the
    // file name. A RemoveException from the attachment service becomes a 500 with the exception
    // message.
    @DELETE
    @Path("/{id}/attachment/{attachmentId}")
    public Response deleteAttachment(@PathParam ("id") final Integer id, @PathParam("attachmentId") final Integer attachmentId) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (id == null || attachmentId == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-attachment-required");
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        if (archivableEntityFilter.isArchived(testRun)) {
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText("execute-test-action.error.archived"));
        }

        final ErrorCollection errorCollection = testRunManager.checkEditPermissions(testRun);
        if (errorCollection.hasAnyErrors()) {
            final String errorMessage = StringUtils.join(errorCollection.getErrorMessages(), "\n");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        }

        try {
            Attachment attachment = ravenAttachmentService.getAttachment(attachmentId);
            // The attachment must belong to this run: its entity id must equal the run's ID and
            // its type must equal the TEST_RUN ordinal. Types are stored as enum ordinals, so the
            // order of the AttachmentEntityType constants matters to this comparison.
            if (attachment != null && (attachment.getEntityId() != testRun.getID() || attachment.getType() != AttachmentEntityType.TEST_RUN.ordinal())) {
                return badRequestResponse(i18nHelper.getText("public-rest-api.testrun.error.evidenceNotOfTestRun", Integer.toString(attachmentId), Integer.toString(id)));
            }
            ravenAttachmentService.deleteAttachment(attachmentId);
            // The activity entry is written only after a successful delete; its file name comes
            // from the attachment loaded before the deletion.
            final TestRunActivityItemBean activity = new TestRunActivityItemBean(
                    i18nHelper.getText("commom.label.attachment.removed"), attachment.getFileName(), null);
            testRunActivityManager.addActivity(testRun, TestRunActivityType.REMOVE_ATTACHMENT, null,
                    Lists.newArrayList(activity));
        } catch (RemoveException e) {
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, ExceptionUtils.getMessage(e));
        }

        return Response.ok().build();
    }

    // =========================================================================
    // STEP EVIDENCES

    @GET
    @Path("/{id}/steps/{tsrId}/attachment")
    public Response getStepEvidence(@PathParam("id") Integer id, @PathParam("tsrId") Integer tsrId) {
        // Returns the evidence beans of one test step result with a no-cache header. A missing id,
        // an unknown run or an unknown step result each give 404.
        final Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (id == null || tsrId == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-teststepresult-required", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        final Optional<TestStepResult> stepResult = testStepResultService.findById(tsrId);
        if (!stepResult.isPresent()) {
            final String err = i18nHelper.getText("common.error.test-step-result-notfound", tsrId);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        return Response
                .ok(transportBeanFactory.createStepEvidenceBeans(stepResult.get()))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Accepts one step evidence file as the multipart part named file. The part must be present
    // with a non-blank name and content type; otherwise the response is a 400 whose body is an
    // ErrorMessageBean JSON.
    @POST
    @Consumes({ MediaType.MULTIPART_FORM_DATA })
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/{id}/stepresult/{stepResultId}/attachment/blob")
    public Response uploadStepEvidence(@PathParam ("id") final Integer id,
                                        @PathParam ("stepResultId") final Integer stepResultId,
                                       @MultipartFormParam("file") final FilePart filePart) throws IOException {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }
        if (id == null || stepResultId == null){
            return badRequestResponse(i18nHelper.getText("execute-test-action.testrun-teststepresult-required"));
        }
        if (isInvalidEvidence(filePart)) {
            return evidenceRequiredResponse();
        }
        // write the uploaded part to a temporary file for the service
        final File file = saveToTempFile(filePart);
        final ServiceResultBean upload = testRunService.uploadTestStepAttachment(id, stepResultId, file, filePart.getName(), filePart.getContentType());
        if (upload.hasErrors()) {
            return ResponseHelper.errorResponse(upload.getHttpStatusCode(), upload.getErrorMessages());
        }
        // Success answers 201 Created with an empty body; service errors keep the status code the
        // service reports.
        return Response.ok().status(Response.Status.CREATED).build();
    }

    // Copies run evidence files to the issue named by issueKey, optionally limited to one
    // iteration. An unknown run gives 400. An empty evidence list or a null description on the
    // target issue gives 200 with nothing copied.
    @POST
    @Path("/{id}/cloneAttachments")
    public Response cloneAttachments(@PathParam ("id") final Integer testRunId, @QueryParam ("issueKey") final String issueKey, @QueryParam ("iterationId") Long iterationId) {
        final Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        final Issue targetIssueObject = issueManager.getIssueObject(issueKey);
        final Optional<TestRun> actualTestRun = testRunManager.findTestRunOptionalById(testRunId);

        if (!actualTestRun.isPresent()) {
            return badRequestResponse(i18nHelper.getText("execute-test-action.testrun-notfound"));
        }

        // Each pair holds a string name and its File; the optional iteration id is passed on
        // unchanged.
        List<Pair<String, File>> evidenceList = testRunManager.getAttachmentFiles(actualTestRun.get(), iterationId);
        if (evidenceList.isEmpty()) {
            return Response.ok().build();
        }

        String targetIssueSummary = targetIssueObject.getDescription();
        if (targetIssueSummary == null) {
            return Response.ok().build();
        }

        // The filter keeps pairs whose left string occurs anywhere in the target issue's
        // description text (read into targetIssueSummary). With a description containing
        // screenshot.png and evidence named screenshot.png and log.txt, only screenshot.png is
        // cloned; because this is a substring test, a name like shot.png would match too.
        List<Pair<String, File>> sortedAttachmentList = evidenceList.stream().filter(p-> targetIssueSummary.contains(p.getLeft())).collect(Collectors.toList());


        // The logged-in user is passed as the user performing the clone.
        final com.soldara.raven.util.OperationResult operationResult = ravenAttachmentService.cloneAttachmentsToIssue(sortedAttachmentList, targetIssueObject, UserUtil.getLoggedInUser());

        if (operationResult.isSuccessful()) {
            // A successful result with an empty list answers 204 No Content; otherwise the
            // result's messages are returned with 200, and a failed result gives 500 with its
            // message.
            if (((List) operationResult.get()).isEmpty()) {
                return Response.noContent().build();
            } else {
                return Response.ok(operationResult.getMessages()).build();
            }
        }
        return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, operationResult.getMessage());
    }

    // Deletes an attachment of one step result and records a REMOVE_STEP_ATTACHMENT activity entry
    // with the step's activity context. Missing ids, an unknown run or an unknown step give 404,
    // lacking edit permission gives 401, and a RemoveException gives 500.
    @DELETE
    @Path ("/{id}/steps/{tsrId}/attachment/{attachmentId}")
    public Response deleteStepAttachment(@PathParam("id") final Integer id,
                                         @PathParam("tsrId") final Integer tsrId,
                                         @PathParam("attachmentId") final Integer attachmentId) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (id == null || tsrId == null || attachmentId == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-teststepresult-attachment-required");
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        final ErrorCollection errorCollection = testRunManager.checkEditPermissions(testRun);
        if (errorCollection.hasAnyErrors()) {
            final String errorMessage = StringUtils.join(errorCollection.getErrorMessages(), "\n");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        }

        // A step result that belongs to a different run is filtered out, so it gets the same 404
        // as a missing one.
        final Optional<TestStepResult> stepResult = testStepResultService.findById(tsrId)
                .filter(result -> result.getTestRun().getID() == testRun.getID());
        if (!stepResult.isPresent()) {
            final String err = i18nHelper.getText("common.error.test-step-result-notfound", tsrId);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        try {
            final Attachment attachment = ravenAttachmentService.getAttachment(attachmentId);
            // The attachment must be tied to this step result id and carry the TEST_STEP_RESULT
            // ordinal; otherwise the response is a 400 naming both ids.
            if (attachment != null && (attachment.getEntityId() != tsrId || attachment.getType() != AttachmentEntityType.TEST_STEP_RESULT.ordinal())) {
                return badRequestResponse(i18nHelper.getText("public-rest-api.step.attachment-id-error", Integer.toString(attachmentId), Integer.toString(tsrId)));
            }
            ravenAttachmentService.deleteAttachment(attachmentId);
            final TestRunActivityItemBean activity = new TestRunActivityItemBean(
                    i18nHelper.getText("commom.label.attachment.removed"), attachment.getFileName(), null);
            testRunActivityManager.addActivity(testRun, TestRunActivityType.REMOVE_STEP_ATTACHMENT,
                    testRunActivityHelper.createStepActivityContext(stepResult.get()),
                    Lists.newArrayList(activity));
        } catch (RemoveException e) {
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, ExceptionUtils.getMessage(e));
        }

        return Response.ok().build();
    }
    // Updates a step result's comment through TestRunManager, which reports problems as a failed
    // OperationResult that becomes 400 with its message. The returned HTML is rendered without the
    // run context, unlike the run comment in setComment.
    @PUT
    @Path("/steps/{tsrId}/comment")
    public Response setStepComment(@PathParam ("tsrId") final Integer testRunStepId, final String request) {
        final Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        final String comment = XrayJSONUtils.getFieldFromRequestBody(request, commentKey);
        final com.soldara.raven.util.OperationResult<TestStepResult> result = testRunManager.updateStepResultComment(testRunStepId, comment);

        if (result.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getMessage());
        }

        final String processedComment = TextUtils.renderWikiFieldToHTML(comment);
        return Response.ok(new WikiFieldBean(comment, processedComment)).build();
    }

    // Step-level counterpart of the remote duplicate check: keys without a remote link bean are
    // skipped silently, duplicates add warning beans, and the remaining keys come back in request
    // order as given, not as global ids.
    private List<String> addRemoteDefectsIfNew(List<String> defectsKeys, Set<String> currentDefectKeys, String appId, List<TestRunDefectBean> invalidDefects) {
        List<String> result = new ArrayList<>();
        for (String remoteKey : defectsKeys) {
            RemoteIssueLinkBean2 remoteLink = remoteIssueService.getRemoteLinkBean(remoteKey, appId);
            if (remoteLink == null) {
                continue;
            }
            if (addRemoteDefectIfNew(currentDefectKeys, remoteLink, invalidDefects)) {
                result.add(remoteKey);
            }
        }
        return result;
    }

    // Reports whether the stored memento differs from the current test issue, as a bare boolean
    // with a no-cache header. The path value is used as a test run id for getTestRunResult.
    @GET
    @Path("/{tsrId}/hasChanges")
    public Response hasChanges(@PathParam("tsrId") Integer testRunStepId) {
        Optional<Response> errorResponse = licenseErrorJson();

        if (errorResponse.isPresent()) {
            return errorResponse.get();
        }

        ServiceResultBean<TestRun> serviceResultBean = testRunService.getTestRunResult(testRunStepId);
        if (serviceResultBean.hasErrors()) {
            // Service errors are returned as an ErrorMessageBean JSON built from the whole error
            // collection, not as a joined message list.
            return ResponseHelper.errorResponse(serviceResultBean.getHttpStatusCode(), new ErrorMessageBean(serviceResultBean.getErrorCollection()).toJson());
        }

        Long testId = serviceResultBean.getResult().getTestIssueId();
        // The run's test issue id is resolved to an issue; when it no longer exists, 404 names
        // that id.
        MutableIssue mutableIssue = issueManager.getIssueObject(testId);
        if (mutableIssue == null) {
            String err = i18nHelper.getText("view-issue-test-section.steps.keynotfound", testId);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }
        Boolean hasChanges = testRunManager.hasMementoChanged(serviceResultBean.getResult(), mutableIssue);
        return Response
                .ok(hasChanges)
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Returns the issue links and remote issue links of the run's test issue as one list, local
    // links first. This endpoint has no license check. An unknown run or missing test issue leaves
    // both Optionals empty, and the response is 200 with an empty list.
    @GET
    @Path("/{tsrId}/issueLinks")
    public Response getIssueLinks(@PathParam("tsrId") Integer testRunStepId) {
        List<Object> bean = new ArrayList<>();
        List<Object> remoteBeans = new ArrayList<>();

        Optional<Issue> rawTestRunIssue = testRunManager.findTestRunOptionalById(testRunStepId)
            .flatMap(testRunManager::getTestIssueOptional);

        // IssueLinksBeanBuilder is the platform's builder for issue-link JSON beans; each result
        // is converted by issueLinkBeanFactory, and conversions that return empty Optionals are
        // dropped.
        Optional<List<IssueLinkJsonBean>> allLinks = rawTestRunIssue.map(issue -> new IssueLinksBeanBuilder(
            ComponentAccessor.getApplicationProperties(),
            issueLinkManager,
            authContext,
            jiraBaseUrls,
            issue))
            .map(IssueLinksBeanBuilder::buildIssueLinks);

        if (allLinks.isPresent()) {
            bean = allLinks.get()
                .stream()
                .map(issueLinkBeanFactory::createFromJson)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        }

        // Remote links are fetched as the logged-in user from ComponentAccessor's context, then
        // converted the same way as local links.
        Optional<List<RemoteIssueLink>> allRemoteLinks = rawTestRunIssue
                .map(issue -> remoteIssueLinkService
                        .getRemoteIssueLinksForIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issue))
                .map(RemoteIssueLinkService.RemoteIssueLinkListResult::getRemoteIssueLinks);

        if (allRemoteLinks.isPresent()) {
            remoteBeans = allRemoteLinks.get()
                    .stream()
                    .map(issueLinkBeanFactory::createFromRemoteLink)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        }

        return Response.ok(Stream.concat(bean.stream(), remoteBeans.stream()).collect(Collectors.toList())).build();
    }

    // Stores a step result's actual result from the body field and returns it raw and rendered.
    // This endpoint has no license check. A null id gives 404 at once.
    @PUT
    @Path("/steps/{tsrId}/actualresult")
    public Response setStepActualResult(@PathParam ("tsrId") final Integer testRunStepId, final String request) {
        if (testRunStepId == null){
            final String error = i18nHelper.getText("common.error.test-step-result-notfound", testRunStepId);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
        }

        // Edit permission is checked only when the step result is found. A missing step result
        // goes straight to setActualResult, and the re-read below then produces the 400 not-found
        // failure.
        final Optional<TestStepResult> existingStepResult = testStepResultService.findById(testRunStepId);
        if (existingStepResult.isPresent()) {
            final TestRun testRun = existingStepResult.get().getTestRun();
            final ErrorCollection errorCollection = testRunManager.checkEditPermissions(testRun);
            if (errorCollection.hasAnyErrors()){
                final String errorMessage = StringUtils.join(errorCollection.getErrorMessages(), "\n");
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
            }
        }

        final String actualResult = XrayJSONUtils.getFieldFromRequestBody(request, actualResultKey);
        testRunManager.setActualResult(testRunStepId, actualResult);
        // The step result is read again after the write, so the response reflects the stored value
        // and the run it belongs to.
        final com.soldara.raven.util.OperationResult<TestStepResult> result = testStepResultService.findById(testRunStepId)
                .map(com.soldara.raven.util.OperationResult::success)
                .orElseGet(() -> com.soldara.raven.util.OperationResult.fail(i18nHelper.getText("common.error.test-step-result-notfound", testRunStepId)));

        if (result.failed()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getMessage());
        }

        // Rendering uses the step's run as context, as setComment does for run comments.
        final String processedWiki = TextUtils.renderWikiFieldToHTML(result.get().getActualResult(), result.get().getTestRun(), wikiRendererService);
        return Response.ok(new WikiFieldBean(result.get().getActualResult(), processedWiki)).build();
    }

    // Returns a step result's actual result raw and rendered to HTML, or 404 when the step result
    // does not exist; there is no license check.
    @GET
    @Path("/steps/{tsrId}/actualresult")
    public Response getStepActualResult(@PathParam("tsrId") Integer testRunStepId){
        Optional<TestStepResult> testStepResult = testStepResultService.findById(testRunStepId);
        if (!testStepResult.isPresent()) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                    i18nHelper.getText("common.error.test-step-result-notfound", testRunStepId));
        }
        String processedWiki = TextUtils.renderWikiFieldToHTML(testStepResult.get().getActualResult(),
                testStepResult.get().getTestRun(),  wikiRendererService);
        return Response.ok(
                new WikiFieldBean(testStepResult.get().getActualResult(), processedWiki)).build();

    }

    // Local counterpart of addRemoteDefectsIfNew: keys that resolve to no issue are skipped
    // silently, duplicates and non-defect types add warning beans, and the accepted keys are
    // returned in request order.
    private List<String> addDefectsIfNew(List<String> defectsKeys, Set<String> currentDefectKeys, List<TestRunDefectBean> invalidDefects) {
        List<String> result = new ArrayList<>();
        for (String key : defectsKeys) {
            Issue issue = issueManager.getIssueObject(key);
            if (issue != null && addDefectIfNew(currentDefectKeys, issue, invalidDefects)) {
                result.add(key);
            }
        }
        return result;
    }

    // Adds defects to one step result. A blank appId query value means the body keys are local
    // issue keys; otherwise they are remote keys of that application link. Duplicate keys are
    // checked against the step's current defects, not the run's.
    @PUT
    @Path("/steps/{tsrId}/defect")
    public Response addStepDefects(@PathParam ("tsrId") Integer testRunStepId, @QueryParam (appIdKey) String appId, List<String> remoteDefectsKeys) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        List<String> validDefects = new ArrayList<>();
        List<TestRunDefectBean> invalidDefects = new ArrayList<>();

        if (testRunStepId != null && remoteDefectsKeys != null) {

            final Optional<TestStepResult> stepResult = testStepResultService.findById(testRunStepId);
            if (!stepResult.isPresent()) {
                final String err = i18nHelper.getText("execute-test-action.testrun-notfound", testRunStepId);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
            }

            final TestRun testRun = stepResult.get().getTestRun();
            final ErrorCollection errorCollection = testRunManager.checkEditPermissions(testRun);
            if (errorCollection.hasAnyErrors()) {
                final String errorMessage = StringUtils.join(errorCollection.getErrorMessages(), "\n");
                return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
            }

            // Duplicates are judged against the step's own defect beans, so a defect already
            // linked at run level can still be added to a step.
            final Set<String> currentDefectKeys = transportBeanFactory.createTestStepDefectBeans(stepResult.get()).stream()
                    .map(TestRunDefectBean::getKey)
                    .collect(Collectors.toCollection(HashSet::new));

            if (StringUtils.isBlank(appId)) {
                validDefects.addAll(addDefectsIfNew(remoteDefectsKeys, currentDefectKeys, invalidDefects));
            } else {
                validDefects.addAll(addRemoteDefectsIfNew(remoteDefectsKeys, currentDefectKeys, appId, invalidDefects));
            }

            Optional<TestStepResult> result;
            if (StringUtils.isBlank(appId)) {
                result = defectManager.editStepDefectsOptional(testRunStepId, validDefects);
            } else {
                // Both manager calls return an Optional of the step result, and an empty one turns
                // into the 404 below.
                result = defectManager.editStepRemoteDefects(testRunStepId, validDefects, appId);
            }
            // Response beans are built from the step result fetched at the start of the request,
            // then the warnings are appended.
            List<TestRunDefectBean> defectBeans = transportBeanFactory.createTestStepDefectBeans(stepResult.get());
            defectBeans.addAll(invalidDefects);
            // The orElse argument, including its localized text, is built on every call; it is
            // returned only when the manager's Optional is empty.
            return result
                    .map(testRunStep -> Response
                    .ok(defectBeans)
                    .cacheControl(ResponseHelper.noCacheControl)
                    .build())
                .orElse(ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("common.error.test-step-result-notfound", testRunStepId)));
        } else {
            final String err = i18nHelper.getText("execute-test-action.testrun-issue-required");
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }
    }

    // Removes one defect from a step result. The query value defectKey names the defect, and the
    // body's optional appId and defectId mark it as remote. An unknown step result gives 404 and
    // lacking edit permission 401.
    @DELETE
    @Path("/steps/{tsrId}/defect")
    public Response removeStepDefect(@PathParam ("tsrId") Integer testRunStepId, @QueryParam ("defectKey") String defectKey, String request) {
        Response licenseError = licenseErrorOrNull();
        if (licenseError != null) {
            return licenseError;
        }

        final Optional<TestStepResult> optionalStepResult = testStepResultService.findById(testRunStepId);
        if (!optionalStepResult.isPresent()) {
            return errorResponse("common.error.test-step-result-notfound", testRunStepId);
        }

        final TestRun testRun = optionalStepResult.get().getTestRun();
        final ErrorCollection errorCollection = testRunManager.checkEditPermissions(testRun);
        if (errorCollection.hasAnyErrors()) {
            final String errorMessage = StringUtils.join(errorCollection.getErrorMessages(), "\n");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        }

        final OperationResult<TestStepResult> operationResult;
        final String appId = XrayJSONUtils.getFieldFromRequestBody(request, appIdKey);
        final String defectId = XrayJSONUtils.getFieldFromRequestBody(request, defectIdKey);

        // With both appId and defectId present the defect is treated as remote and removed by
        // global id, with defectKey passed along. Otherwise defectKey must resolve to a local
        // issue, or the response is 404.
        if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(defectId)) {
            final String globalId = RemoteIssueUtils.getGlobalId(appId, Long.valueOf(defectId));
            operationResult = defectManager.removeStepRemoteDefect(optionalStepResult.get(), defectKey, globalId);
        } else {
            final MutableIssue issue = issueManager.getIssueObject(defectKey);
            if (issue == null) {
                return errorResponse("common.error.issue-key-not-found", defectKey);
            }
            operationResult = defectManager.removeStepDefect(optionalStepResult.get(), issue);
        }

        // Manager errors are joined with newlines into the localized delete-defect message and
        // returned as 500.
        final Collection errors = operationResult.getErrors();
        if (CollectionUtils.isNotEmpty(errors)) {
            final String err = i18nHelper.getText("execute-test-action.testrun-teststepresult.error.delete-defect",
                (String) errors.stream().collect(Collectors.joining("\n")));
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, err);
        }

        // On success the response lists the step's remaining defect beans, built from the step
        // result returned by the manager.
        return Response
                .ok(transportBeanFactory.createTestStepDefectBeans(operationResult.getObj()))
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Helper for localized not-found errors; it always answers 404 and passes a single message
    // parameter.
    private Response errorResponse(final String messageKey, final Object messageParameters) {
        final String err = i18nHelper.getText(messageKey, messageParameters);
        return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
    }

    // Sets a step result's status from the body field. The string is passed to the service as
    // received, and missing ids or a blank status give 400.
    @PUT
    @Path("/{id}/steps/{tsrId}/status")
    public Response setStepStatus(@PathParam ("id") final Integer id, @PathParam ("tsrId") final Integer testRunStepId, final String request) {
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        final String statusStr = XrayJSONUtils.getFieldFromRequestBody(request, statusKey);
        if (id == null || testRunStepId == null || StringUtils.isBlank(statusStr)) {
            final String err = i18nHelper.getText("execute-test-action.testrun-teststepresult-status-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        ServiceResultBean updateResult = testRunService.updateTestStepResultStatus(id,
                testRunStepId, statusStr);

        if (updateResult.hasErrors()) {
            return ResponseHelper.errorResponse(updateResult.getHttpStatusCode(), updateResult.getErrorMessages());
        }

        return Response
                .ok(updateResult.getResult())
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Returns one page of the run's activity. limit is required, and untilActivityEntry is an
    // optional entry id that the activity manager uses as the paging cursor.
    @GET
    @Path("/{id}/activity")
    public Response getActivity(@PathParam ("id") final Integer id, @QueryParam ("untilActivityEntry") Integer lastActivityEntryId,
                                @QueryParam ("limit") Integer limit) {
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        if (id == null || limit == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-limit-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        // Iterables.transform gives a lazy view; Lists.newArrayList copies it at once, so each
        // entry is converted by the bean factory exactly once, before the response is built.
        final List<TestRunActivityEntryBean> activityEntries = Lists.newArrayList(
                Iterables.transform(testRunActivityManager.getActivityEntries(testRun, lastActivityEntryId, limit),
                        new com.google.common.base.Function<ActivityEntry, TestRunActivityEntryBean>() {

                            // Plain forwarding to the bean factory; apply below only delegates
                            // here.
                            TestRunActivityEntryBean toBean(ActivityEntry activityEntry) {
                                return transportBeanFactory.createTestRunActivityEntryBean(activityEntry);
                            }

                            @Override
                            public TestRunActivityEntryBean apply(ActivityEntry input) {
                                return toBean(input);
                            }
                        }));

        return Response.ok(activityEntries).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Returns the run's activity entries newer than the lastActivityEntry id, converted the same
    // way as getActivity, with no limit.
    @GET
    @Path("/{id}/activity/refresh")
    public Response getActivityRefresh(@PathParam ("id") final Integer id, @QueryParam ("lastActivityEntry") Integer lastActivityEntryId) {
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        if (id == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        final List<TestRunActivityEntryBean> activityEntries = Lists.newArrayList(
                                Iterables.transform(testRunActivityManager.getActivityEntriesSince(testRun, lastActivityEntryId),
                                        new com.google.common.base.Function<ActivityEntry, TestRunActivityEntryBean>() {
                                            TestRunActivityEntryBean toBean(ActivityEntry activityEntry) {
                                                return transportBeanFactory.createTestRunActivityEntryBean(activityEntry);
                                            }

                                            @Override
                                            public TestRunActivityEntryBean apply(ActivityEntry input) {
                                                return toBean(input);
                                            }
                                        }));

       return Response.ok(activityEntries).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Returns prefilled fields for creating a defect from a step result. Missing ids give 400, and
    // an unknown run or step result gives 404.
    @GET
    @Path("/{id}/steps/{tsrId}/defect/defaults")
    public Response getStepDefectDefaults(@PathParam ("id") final Integer id, @PathParam ("tsrId") final Integer testRunStepId){
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        if (id == null || testRunStepId == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-teststepresult-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        // Both lookups run before either result is checked; the run's 404 takes precedence over
        // the step's.
        final TestRun testRun = testRunManager.getTestRunById(id);
        final Optional<TestStepResult> stepResult = testStepResultService.findById(testRunStepId);

        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        if (!stepResult.isPresent()){
            final String err = i18nHelper.getText("execute-test-action.teststepresult-notfound", testRunStepId);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        return Response
                .ok(defectService.buildDefaultFields(testRun, stepResult.get()))
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Returns defect default fields for the run alone; the null step argument tells
    // buildDefaultFields that no step is involved.
    @GET
    @Path("/{id}/defect/defaults")
    public Response getDefectDefaults(@PathParam ("id") final Integer id){
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        if (id == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        return Response
                .ok(defectService.buildDefaultFields(testRun, null))
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Edits the run's start date from a body of year, month, day, hour and minute fields. The
    // checks run in this order: the configuration allows date edits, id present, body present, run
    // found, not archived, execution and test issues editable. The date must not lie in the future
    // or after the finish date. On success the run is saved, an activity entry and a
    // TestRunStatusUpdatedEvent follow, and the formatted date is returned as a JSON string.
    @PUT
    @Path("/{id}/startedon")
    public Response setStartedOn(@PathParam ("id") final Integer id, final String request) {
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        if (!ravenConfiguration.isExecutionDateEditable()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.testrun-xrayconfig-datenoteditable"));
        }

        if (id == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.testrun-id-required"));
        }

        if (request == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("execute-test-action.testrun-date-startedon-null"));
        }
        TestRun testRun = testRunManager.getTestRunById(id);

        if (testRun == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                    i18nHelper.getText("execute-test-action.testrun-notfound", id));
        }

        if (archivableEntityFilter.isArchived(testRun)) {
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText("execute-test-action.error.archived"));
        }

        // Both the test execution issue and the test issue must pass PermissionService's editable
        // check; otherwise the response is a 400 with the non-executable-status message.
        if (!(permissionService.isTestExecutionEditable(issueManager.getIssueObject(testRun.getTestExecIssue())) &&
              permissionService.isTestEditable(issueManager.getIssueObject(testRun.getTestIssueId())))){
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("execute-test-action.testrun-date-nonexecutablestatus"));
        }

        Date startDate = parseStartDate(request);
        // The new date is compared to the server's current time, and the finish-date check uses a
        // strict after, so a start equal to the finish date is accepted.
        if (startDate.after(new Date())) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("execute-test-action.testrun-date-startedon-after-present-error"));
        } else if (testRun.getFinishDate() != null && startDate.after(testRun.getFinishDate())) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("execute-test-action.testrun-date-startedon-error"));
        }

        // Save the new started on date
        final Date oldStartDate = testRun.getStartDate();
        testRun.setStartDate(startDate);
        testRunManager.saveTestRun(testRun);

        // Uses the date-time picker format of RavenDateFormatter; gson turns the string into a
        // quoted JSON value for the response body.
        String formattedDate = null;
        if (testRun.getStartDate() != null) {
            formattedDate = RavenDateFormatter.getInstance().formatDateTimePicker(testRun.getStartDate());
        }

        recordActivity(testRun, TestRunActivityType.EDIT_START_DATE, oldStartDate, testRun.getStartDate(), startedOnLabel);
        // The event is published after the save and the activity entry, so listeners see the
        // stored start date.
        eventPublisher.publish(new TestRunStatusUpdatedEvent(testRun));
        return Response.ok(gson.toJson(formattedDate)).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Lists the run's defects. showStepDefects parsed as true selects createAllTestRunDefectBeans,
    // and any other value selects createTestRunDefectBeans.
    @GET
    @Path("/{id}/testRunDefects")
    public Response getTestRunDefects(@PathParam ("id") final Integer id, @QueryParam("showStepDefects") String showStepDefects) {
        Response errors = licenseErrorOrNull();
        if (errors != null) {
            return errors;
        }

        if (id == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, err);
        }

        final TestRun testRun = testRunManager.getTestRunById(id);
        if (testRun == null) {
            final String err = i18nHelper.getText("execute-test-action.testrun-notfound", id);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, err);
        }

        return Response
                .ok(BooleanUtils.parseBoolean(showStepDefects, false) ?
                        transportBeanFactory.createAllTestRunDefectBeans(testRun) :
                        transportBeanFactory.createTestRunDefectBeans(testRun))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Stores whether the current user sees step defects in the overall section. Without a
    // logged-in user nothing is stored, and the response is still 200.
    @PUT
    @Path("/overallDefectsSectionSettings")
    public Response setOverallDefectsSectionSettings(final String request) {
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        UserUtil.getLoggedInUserOpt().ifPresent((user) ->
                applyDefectsSetting(request, user)
        );

        return Response.ok().build();
    }

    // Applies the step-evidence and embedded-evidence settings independently for the current user;
    // each is written only when its own field holds a valid boolean.
    @PUT
    @Path("/overallEvidenceSectionSettings")
    public Response setOverallEvidenceSectionSettings(final String request) {
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        UserUtil.getLoggedInUserOpt().ifPresent((user) ->
                applyStepEvidenceSetting(request, user)
        );

        UserUtil.getLoggedInUserOpt().ifPresent((user) ->
                applyEmbeddedEvidenceSetting(request, user)
        );

        return Response.ok().build();
    }

    // Unlike the evidence settings, no isValidBoolean guard runs here, so every request with a
    // logged-in user calls either showStepDefects or hideStepDefects.
    private void applyDefectsSetting(final String request, final ApplicationUser user) {
        String shouldDisplayStepDefects = XrayJSONUtils.getFieldFromRequestBody(request, shouldShowStepDefectsKey);
        if (BooleanUtils.parseBoolean(shouldDisplayStepDefects, true)) {
            ravenUserPreferences.showStepDefects(user);
        } else {
            ravenUserPreferences.hideStepDefects(user);
        }
    }

    private void applyStepEvidenceSetting(final String request, final ApplicationUser user) {
        String shouldDisplayEvidence = XrayJSONUtils.getFieldFromRequestBody(request, shouldShowStepEvidenceKey);

        // A value that isValidBoolean rejects leaves the stored preference untouched, so a request
        // that changes only the embedded-evidence setting does not reset this one.
        if(!BooleanUtils.isValidBoolean(shouldDisplayEvidence)) {
            return;
        }

        if (BooleanUtils.parseBoolean(shouldDisplayEvidence, true)) {
            ravenUserPreferences.showStepEvidence(user);
        } else {
            ravenUserPreferences.hideStepEvidence(user);
        }
    }

    private void applyEmbeddedEvidenceSetting(final String request, final ApplicationUser user) {
        String shouldDisplayEvidence = XrayJSONUtils.getFieldFromRequestBody(request, shouldShowEmbeddedEvidenceKey);

        if(!BooleanUtils.isValidBoolean(shouldDisplayEvidence)) {
            return;
        }

        if (BooleanUtils.parseBoolean(shouldDisplayEvidence, true)) {
            ravenUserPreferences.showEmbeddedEvidence(user);
        } else {
            ravenUserPreferences.hideEmbeddedEvidence(user);
        }
    }

    // Moves a run to another version as described by the ChangeTestRunVersion body; any errors
    // come back as 400 with an ErrorMessageBean JSON.
    @POST
    @Path("/changeVersion")
    public Response changeVersion(ChangeTestRunVersion changeTestRunVersion) {
        Response r = licenseErrorOrNull();
        if (r != null) return r;

        ErrorCollection errorCollection = testRunService.changeTestRunVersion(changeTestRunVersion);
        if (errorCollection.hasAnyErrors()) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, new ErrorMessageBean(errorCollection).toJson());
        }

        return Response.ok().build();
    }

    // The time-tracking endpoints only add the license check; the service receives the raw id and
    // values and builds the complete response.
    @GET
    @Path("/{id}/timetracking/")
    public Response getTimeTracking(@PathParam("id") Integer id) {
        return licenseErrorJson()
            .orElseGet(() -> timeTrackingService.getTimeTracking(id));
    }

    // startedTime is a path segment converted to a long by the JAX-RS runtime before this method
    // runs.
    @POST
    @Path("/{id}/timetracking/start/{startedTime}")
    public Response startTimeTracking(@PathParam("id") Integer id, @PathParam("startedTime") long startedTime){
        return licenseErrorJson()
            .orElseGet(() -> timeTrackingService.startTimeTracking(id, startedTime));
    }

    @POST
    @Path("/{id}/timetracking/reset")
    public Response resetTimeTracking(@PathParam("id") Integer id) {
        return licenseErrorJson()
            .orElseGet(() -> timeTrackingService.resetTimeTracking(id));
    }

    @POST
    @Path("/{id}/timetracking/stop/{stoppedTime}")
    public Response stopTimeTracking(@PathParam("id") Integer id, @PathParam("stoppedTime") long stoppedTime) {
        return licenseErrorJson()
            .orElseGet(() -> timeTrackingService.stopTimeTracking(id, stoppedTime));
    }

    @POST
    @Path("/{id}/timetracking/registerWorklog")
    public Response registerWorklog(@PathParam("id") Integer id, RegisterLogWorkBean logWorkBean) {
        return licenseErrorJson()
            .orElseGet(() -> timeTrackingService.registerWorklog(id, logWorkBean));
    }

    @POST
    @Path("/{id}/timetracking/autoStop/{stopTime}")
    public Response autoStopTimeTracking(@PathParam("id") Integer id, @PathParam("stopTime") long stopTime){
        return licenseErrorJson()
            .orElseGet(() -> timeTrackingService.autoStopTimeTracking(id, stopTime));
    }

    // The time value stays a string here; setTime in the time-tracking service decides how to read
    // it.
    @POST
    @Path("/{id}/timetracking/setTime/{time}")
    public Response setTimeTracking(@PathParam("id") Integer id, @PathParam("time") String time){
        return licenseErrorJson()
        .orElseGet(() -> timeTrackingService.setTime(id, time));
    }

    // The finished-on date cannot be changed through this endpoint: it answers 400 with a fixed
    // English message for every request, without a license check.
    @PUT
    @Path("/{id}/finishedon")
    public Response setFinishedOn(@PathParam ("id") final Integer id, final String request) {
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "The Finished on date cannot be edited");
    }

    // Records a date change as a single activity item of label, old value and new value, each
    // formatted by RavenDateFormatter, with a null activity context. A null run or activity type
    // throws from Preconditions.
    private void recordActivity(final TestRun testRun, final TestRunActivityType activityType, final Date oldDate, final Date newDate, final String label){
        Preconditions.checkNotNull(testRun);
        Preconditions.checkNotNull(activityType);

        final RavenDateFormatter dateFormatter = RavenDateFormatter.getInstance();
        TestRunActivityItemBean activity = new TestRunActivityItemBean(label,
                dateFormatter.format(oldDate), dateFormatter.format(newDate));
        testRunActivityManager.addActivity(testRun, activityType, null, Lists.newArrayList(activity));
    }

    // Builds the start date from five integer body fields in the logged-in user's time zone. The
    // calendar starts at the current instant, and set overwrites only year, month, day, hour and
    // minute, so seconds and milliseconds keep their values from now.
    private Date parseStartDate(String request) {
        int fullYear = Integer.parseInt(XrayJSONUtils.getFieldFromRequestBody(request, fullYearKey));
        // Javascript month starts at 0
        int month = Integer.parseInt(XrayJSONUtils.getFieldFromRequestBody(request, monthKey));
        int date = Integer.parseInt(XrayJSONUtils.getFieldFromRequestBody(request, dateKey));
        int hours = Integer.parseInt(XrayJSONUtils.getFieldFromRequestBody(request, hoursKey));
        int minutes = Integer.parseInt(XrayJSONUtils.getFieldFromRequestBody(request, minutesKey));

        // The service context exists only to ask TimeZoneService for the user's time zone; the
        // error collection created with it is not read afterwards.
        final JiraServiceContextImpl jsc = new JiraServiceContextImpl(jiraAuthenticationContext.getLoggedInUser(), new SimpleErrorCollection(), jiraAuthenticationContext.getI18nHelper());
        TimeZone userTimeZone = timeZoneService.getUserTimeZoneInfo(jsc).toTimeZone();

        GregorianCalendar startDate = new GregorianCalendar(userTimeZone);
        // Calendar months are also zero-based, so the client's month value passes straight
        // through; a month value of 11, for example, lands in the twelfth month.
        startDate.set(fullYear, month, date, hours, minutes);

        return startDate.getTime();
    }

    // Wraps the message in an ErrorMessageBean and sends its JSON form with 400, unlike the plain
    // message strings passed to ResponseHelper elsewhere.
    private Response badRequestResponse(final String message){
        final ErrorMessageBean errorMessage = new ErrorMessageBean(message);
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage.toJson());
    }

    // Evidence is invalid when the part is missing or when its content type or name is blank.
    private boolean isInvalidEvidence(final FilePart filePart){
        return filePart == null ||
                StringUtils.isBlank(filePart.getContentType()) ||
                StringUtils.isBlank(filePart.getName());
    }

    private Response evidenceRequiredResponse(){
        final String error = i18nHelper.getText("public-rest-api.testrun.error.evidence-required");
        return badRequestResponse(error);
    }

    // Creates a file prefixed attachment- with the suffix .tmp in the default temporary directory
    // and writes the uploaded part's content into it.
    private File saveToTempFile(final FilePart part) throws IOException {
        final File file = File.createTempFile("attachment-", ".tmp");
        part.write(file);
        return file;
    }
}
