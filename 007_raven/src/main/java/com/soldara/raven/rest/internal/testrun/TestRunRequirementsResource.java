/*
 * Serves JSON REST endpoints for requirement results within a test run: it lists those the current
 * user may see, reads one, and sets a requirement's status in the run. The guards run in this
 * order: the inherited license check, 400s for missing ids or body, then a 404 for an unknown run.
 * Requirement issues are resolved through IssueManager and must exist, be created and pass
 * PermissionService.canBrowse; otherwise the answer is the same 404 as for a missing issue.
 * Per-run results are read and written through TestRunRequirementStatusService and turned into
 * beans by RequirementResultBeanFactory. The update also refuses archived runs and calls
 * RequirementStatusService.invalidate before writing.
 */
package com.soldara.raven.rest.internal.testrun;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.RequirementStatusService;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.testrun.beans.RequirementResultBeanFactory;
import com.soldara.raven.rest.internal.testrun.beans.TestRunRequirementResultBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunRequirementStatusService;
import com.soldara.raven.util.UserUtil;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testrun/{id}/requirements")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class TestRunRequirementsResource extends LicenseCheckedResource {

    private final I18nHelper i18nHelper;
    private final TestRunManager testRunManager;
    // Reads and writes a requirement's result within a specific run; this is distinct from
    // requirementStatusService below.
    private final TestRunRequirementStatusService requirementStatusResultService;
    private final RequirementResultBeanFactory requirementResultBeanFactory;
    private final IssueManager issueManager;
    // Used only by the update, to call invalidate on the requirement id.
    private final RequirementStatusService requirementStatusService;
    // Consulted only on PUT, so archived runs stay readable through the GET endpoints.
    private final ArchivableEntityFilter archivableEntityFilter;
    private final PermissionService permissionService;

    public TestRunRequirementsResource(LicenseService licenseService,
                                  TestRunManager testRunManager,
                                  TestRunRequirementStatusService requirementStatusResultService,
                                  RequirementResultBeanFactory requirementResultBeanFactory,
                                  IssueManager issueManager,
                                  I18nHelper i18nHelper,
                                  RequirementStatusService requirementStatusService,
                                  ArchivableEntityFilter archivableEntityFilter,
                                  PermissionService permissionService) {
        super(licenseService);

        this.testRunManager = testRunManager;
        this.requirementStatusResultService = requirementStatusResultService;
        this.requirementResultBeanFactory = requirementResultBeanFactory;
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.requirementStatusService = requirementStatusService;
        this.archivableEntityFilter = archivableEntityFilter;
        this.permissionService = permissionService;
    }


    // Lists the run's requirement results and keeps only those for which the factory returns a
    // bean for the current user. Hidden ones are dropped without notice, so the list can be
    // shorter than what is stored.
    @GET
    @Path("/")
    public Response getRequirementResults(final @PathParam("id") Integer testRunId) {
        Response licenseResponse = licenseErrorOrNull();

        if (licenseResponse != null) {
            return licenseResponse;
        }

        if (testRunId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.testrun-id-required"));
        }

        final TestRun testRun = testRunManager.getTestRunById(testRunId);
        if (testRun == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.testrun-notfound", testRunId));
        }

        List<TestRunRequirement> results = requirementStatusResultService.getRequirementResults(testRun);
        // With no logged-in user, null is passed and the factory alone decides what a null user
        // may see.
        ApplicationUser loggedUser = UserUtil.getLoggedInUserOpt().orElse(null);

        List<TestRunRequirementResultBean> requirementResultsBean = results.stream()
                .map(reqResult -> requirementResultBeanFactory.createBeanIfVisible(reqResult, loggedUser))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        return Response.ok(requirementResultsBean)
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }


    // Returns one requirement result. Visibility here rests on the canBrowse check below, and the
    // bean comes from createBean rather than createBeanIfVisible.
    @GET
    @Path("/{reqIssueId}")
    public Response getRequirementResult(final @PathParam("id") Integer testRunId,
                                         final @PathParam("reqIssueId") Long requirementIssueId) {
        Response licenseResponse = licenseErrorOrNull();

        if (licenseResponse != null) {
            return licenseResponse;
        }

        if (testRunId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.testrun-id-required"));
        }

        if (requirementIssueId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.requirement-id-required"));
        }

        final TestRun testRun = testRunManager.getTestRunById(testRunId);
        if (testRun == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.testrun-notfound", testRunId));
        }

        // The issue must also report isCreated. A lookup miss, an uncreated issue and an issue the
        // user can't browse all return the same 404, so the three cases can't be told apart.
        Issue requirementIssue = issueManager.getIssueObject(requirementIssueId);
        if (requirementIssue == null || !requirementIssue.isCreated() || !permissionService.canBrowse(requirementIssue)) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.requirement-issue-not-found",
                    requirementIssueId));
        }

        TestRunRequirement reqResult = requirementStatusResultService.getRequirementResult(testRun, requirementIssue);
        if (reqResult == null) {
            // This message names the issue key rather than the numeric id from the path.
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.requirement-result-notfound", requirementIssue.getKey()));
        }

        TestRunRequirementResultBean requirementResultBean = requirementResultBeanFactory.createBean(reqResult);

        return Response.ok(requirementResultBean).build();
    }


    // Sets a requirement's status in a run. Checks run in this order: parameters, run exists, run
    // not archived, requirement issue visible, status name known. Only then is the status
    // invalidated and written.
    @PUT
    @Path("/{reqIssueId}")
    public Response updateRequirementResult(final @PathParam("id") Integer testRunId,
                                            final @PathParam("reqIssueId") Long requirementId,
                                            TestRunRequirementResultBean requirementStatusResultBean) {
        Response licenseResponse = licenseErrorOrNull();

        if (licenseResponse != null) {
            return licenseResponse;
        }

        if (testRunId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.testrun-id-required"));
        }

        if (requirementId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.requirement-id-required"));
        }

        if (requirementStatusResultBean == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText(
                    "execute-test-action.requirement-status-result-required"));
        }

        final TestRun testRun = testRunManager.getTestRunById(testRunId);
        if (testRun == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.testrun-notfound", testRunId));
        }

        // The archive check comes before the issue lookup, so an archived run answers 403 even
        // when the requirement id does not exist.
        if (archivableEntityFilter.isArchived(testRun)) {
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText(
                    "execute-test-action.error.archived"));
        }

        Issue requirementIssue = issueManager.getIssueObject(requirementId);
        if (requirementIssue == null || !requirementIssue.isCreated() || !permissionService.canBrowse(requirementIssue)) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                    i18nHelper.getText("execute-test-action.requirement-issue-not-found", requirementId));
        }

        // The status is parsed from its name; an unknown name yields null and is answered with
        // 404, with the bad name in the message.
        RequirementStatus requirementStatus = RequirementStatus.valueByName(requirementStatusResultBean.getStatus());
        if (requirementStatus == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                    i18nHelper.getText("execute-test-action.invalid-requirement-status", requirementStatusResultBean.getStatus()));
        }

        // Invalidation happens before the update and regardless of its outcome, so it has already
        // taken effect when the update below returns null and the call ends in 404.
        requirementStatusService.invalidate(requirementId);

        TestRunRequirement reqResult = requirementStatusResultService.updateRequirementResult(testRun, requirementIssue, requirementStatus);
        if (reqResult == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.requirement-result-notfound", requirementIssue.getKey()));
        }

        // The response is built from the result the service returned after the update, not from
        // the request body.
        TestRunRequirementResultBean requirementResultBean = requirementResultBeanFactory.createBean(reqResult);

        return Response.ok(requirementResultBean).build();
    }
}
