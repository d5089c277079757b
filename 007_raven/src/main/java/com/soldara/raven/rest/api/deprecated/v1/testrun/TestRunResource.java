/*
 * Exposes test run reads and updates over JSON under /api/testrun. Every public endpoint first
 * asks the parent resource for a license error and returns it unchanged if there is one. It then
 * checks the path or query parameters and loads or changes the run through TestRunService. Service
 * failures come back as ServiceResultBean objects, which are mapped to HTTP statuses either by
 * toErrorResponse or directly as 400. Defect changes go through DefectManager and are refused for
 * archived runs, and full run reads are turned into V1 beans by TestRunBeanFactory.
 */
package com.soldara.raven.rest.api.deprecated.v1.testrun;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.rest.api.beans.testrun.UpdateTestRunBean;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.DefectManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.statuses.TestRunStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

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
import org.apache.commons.lang3.StringUtils;

/**
 * REST resource for managing test run information
 *
 */
@Path("/api/testrun")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TestRunResource extends LicenseCheckedResource {
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final RavenIssueTypeService issueTypeService;
    private final TestRunBeanFactory testRunBeanFactory;
    private final TestRunService testRunService;
    /**
     * Used only by addDefects and removeDefect; removeDefectForApp removes a defect through
     * testRunService instead.
     */
    private final DefectManager defectManager;
    /**
     * Consulted only by addDefects and removeDefect, which refuse to change the defects of an
     * archived run.
     */
    private final ArchivableEntityFilter archivableEntityFilter;

    /**
     * All collaborators are injected; the license service goes to the parent resource, which
     * supplies licenseErrorOrNull to every endpoint here.
     */
    public TestRunResource(LicenseService licenseService, IssueManager issueManager, I18nHelper i18nHelper,
                           RavenIssueTypeService issueTypeService, TestRunBeanFactory testRunBeanFactory, TestRunService testRunService,
                           DefectManager defectManager, ArchivableEntityFilter archivableEntityFilter) {
        super(licenseService);
        this.issueManager = issueManager;
        this.i18nHelper = i18nHelper;
        this.issueTypeService = issueTypeService;
        this.testRunBeanFactory = testRunBeanFactory;
        this.testRunService = testRunService;
        this.defectManager = defectManager;
        this.archivableEntityFilter = archivableEntityFilter;
    }

    /**
     * @param testExecIssueKey key of a test execution (Required)
     * @param testIssueKey key of a test (Required)
     * @return a testrun identified through the testExecIssueKey and the testIssueKey
     */
    @GET
    @Path("/")
    public Response getTestRunByKeys(
            @QueryParam("testExecIssueKey") String testExecIssueKey,
            @QueryParam("testIssueKey") String testIssueKey) {

        // The license check runs before any parameter is read, so an unlicensed call never reaches
        // issue or service lookups.
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        // Verification for filters
        if ((testExecIssueKey == null) || (testIssueKey == null)) {
            // Both keys are required; a missing one of either kind gets the same generic message
            // and a 400.
            final String errorMessage = i18nHelper.getText("public-rest-api.params-required");

            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            // Ensure that filters are issue keys
            final MutableIssue testExecution = issueManager.getIssueObject(testExecIssueKey);
            // The execution key must resolve to an issue that is either a test execution or a
            // sub-task test execution; an unknown key and an issue of the wrong type both yield
            // 400, not 404.
            if ((testExecution == null) || !(issueTypeService.isTestExecution(testExecution) ||
                    issueTypeService.isSubTaskTestExecution(testExecution))) {

                final String errorMessage = i18nHelper.getText("public-rest-api.testexec-notfound", testExecIssueKey);

                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
            } else {
                // The second key is checked only after the execution passes, so with two bad keys
                // only the execution error is reported.
                final MutableIssue test = issueManager.getIssueObject(testIssueKey);
                if ((test == null) || (!issueTypeService.isTest(test))) {
                    final String errorMessage = i18nHelper.getText("public-rest-api.test-notfound", testIssueKey);

                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
                }
                // Finds the run joining this test to this execution; any error here becomes 400,
                // even a not-found reason, because toErrorResponse is not used.
                ServiceResultBean result = testRunService.getTestRunForIssues(test, testExecution);
                if (result.hasErrors()) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getErrorMessages());
                }

                // The service result is cast to TestRun and converted to the V1 bean; the no-cache
                // header keeps clients from reusing a stale run.
                return Response.ok(testRunBeanFactory.createV1Bean((TestRun) result.getResult()))
                        .cacheControl(ResponseHelper.noCacheControl).build();
            }
        }
    }

    /**
     * @param testRunId identifier of the test run
     *
     * @return the test run identified by the identifier
     */
    @GET
    @Path("/{id}")
    public Response getTestRun(@PathParam("id") final Integer testRunId) {
        // Same license gate as every endpoint.
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        // A null id is rejected before the service is called.
        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {

            // toErrorResponse maps a NOT_FOUND reason to 404 and every other error to 400.
            final ServiceResultBean result = testRunService.getTestRunResult(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok(testRunBeanFactory.createV1Bean((TestRun) result.getResult()))
                    .cacheControl(ResponseHelper.noCacheControl).build();

        }
    }

    /**
     * Updates the test run with a given id
     */
    @PUT
    @Path("/{id}")
    public Response updateTestRun(@PathParam("id") final Integer testRunId, UpdateTestRunBean testRunBean) {
        // Applies a partial update: each section of the body is applied only when present.
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {

            // Loads the run once; the same TestRun object is handed to every section below.
            ServiceResultBean result = testRunService.getTestRunResult(testRunId);

            // The error reason rather than hasErrors decides the outcome: FORBIDDEN gives 400 with
            // the service's own messages, and any other non-null reason gives 404 with a generic
            // not-found message naming the id.
            if(result.getErrorReason() == ErrorCollection.Reason.FORBIDDEN) {
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getErrorMessages());
            } else if (result.getErrorReason() != null) {
                final String errorMessage = i18nHelper.getText("execute-test-action.testrun-notfound", Integer.toString(testRunId));
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
            }

            // The run's execution issue is looked up once here because the evidences and steps
            // sections both need it.
            final MutableIssue execution = issueManager.getIssueObject(((TestRun) result.getResult()).getTestExecIssue());

            //Status
            if (testRunBean.getStatus() != null) {
                // Sections run in a fixed order: status, defects, evidences, comment, steps,
                // examples, assignee. The first section that fails returns 400 and later sections
                // are skipped, and this method does not undo the sections already applied; for
                // example, a body with a valid status and bad defects changes the status and still
                // answers 400.
                ServiceResultBean resultBean = testRunService.updateTestRunStatus((TestRun) result.getResult(), testRunBean.getStatus());
                if (resultBean.hasErrors()) {
                    String errorMsg = resultBean.getErrorMessages();
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
                }
            }

            //Defects
            if (testRunBean.getDefects() != null) {
                // A null defect list leaves links alone, but an empty list is still passed to the
                // service.
                ServiceResultBean resultBean = testRunService.updateTestRunLinks((TestRun) result.getResult(), testRunBean.getDefects());
                if (resultBean.hasErrors()) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, resultBean.getErrorMessages());
                }
            }

            //Evidences
            if (testRunBean.getEvidences() != null) {
                // Like defects, evidences are skipped only when null; a new empty list fills the
                // service's fourth argument.
                ServiceResultBean resultBean = testRunService.updateTestRunEvidences((TestRun) result.getResult(), execution, testRunBean.getEvidences(), new ArrayList());
                if (resultBean.hasErrors()) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, resultBean.getErrorMessages());
                }
            }

            //Comments
            if (StringUtils.isNotBlank(testRunBean.getComment())) {
                // Only a non-blank comment is applied, so a blank or whitespace-only comment
                // cannot be set through this endpoint; updateComment passes any string on.
                ServiceResultBean resultBean = testRunService.updateTestRunComment((TestRun) result.getResult(), testRunBean.getComment());
                if (resultBean.hasErrors()) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, resultBean.getErrorMessages());
                }
            }

            //Steps
            final List steps = testRunBean.getSteps();
            // Steps and examples are skipped when null or empty, unlike defects and evidences,
            // where an empty list is still sent.
            if (CollectionUtils.isNotEmpty(steps)) {
                ServiceResultBean resultBean = testRunService.updateTestStepResults((TestRun) result.getResult(), execution, steps);
                if (resultBean.hasErrors()) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, resultBean.getErrorMessages());
                }
            }

            //Examples
            final List examples = testRunBean.getExamples();
            if (CollectionUtils.isNotEmpty(examples)) {
                ServiceResultBean resultBean = testRunService.updateTestExampleResults((TestRun) result.getResult(), examples);
                if (resultBean.hasErrors()) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, resultBean.getErrorMessages());
                }
            }

            //Assignee
            final String assignee = testRunBean.getAssignee();
            // Only null skips the assignee; an empty string is passed to assignTestRun.
            if (assignee != null) {
                ServiceResultBean resultBean = testRunService.assignTestRun((TestRun) result.getResult(), assignee);
                if (resultBean.hasErrors()) {
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, resultBean.getErrorMessages());
                }
            }

            // Success returns 200 with no body, so callers must read the run again to see the
            // result.
            return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
        }
    }

    /**
     * Returns the run's step results exactly as the service builds them.
     */
    @GET
    @Path("/{id}/step")
    public Response getSteps(@PathParam("id") final Integer testRunId) {
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            // The service looks the run up by id itself, so no separate run fetch is needed here.
            ServiceResultBean result = testRunService.getTestStepResultWikiBeans(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok(result.getResult()).cacheControl(ResponseHelper.noCacheControl).build();
        }
    }

    /**
     * Returns the run's example results as the service builds them.
     */
    @GET
    @Path("/{id}/example")
    public Response getExamples(@PathParam("id") final Integer testRunId) {
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            // As with steps, the run is looked up inside the service by id.
            ServiceResultBean result = testRunService.getTestExampleResults(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok(result.getResult()).cacheControl(ResponseHelper.noCacheControl).build();
        }
    }

    /**
     * Returns only the status name, not the full status object.
     */
    @GET
    @Path("/{id}/status")
    public Response getStatus(@PathParam("id") final Integer testRunId) {
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {

            // The result is cast to TestRunStatus, so the service must put a status object in the
            // result on success.
            final ServiceResultBean result = testRunService.getTestRunStatus(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }

            // Unlike most reads in this class, no no-cache header is added here.
            return Response.ok(((TestRunStatus) result.getResult()).getName()).build();
        }
    }

    /**
     * Sets the status from the status query parameter.
     */
    @PUT
    @Path("/{id}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateStatus(@PathParam("id") final Integer testRunId, @QueryParam("status") final String status) {
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        // There is no null or blank check on status here; what updateTestRunStatus returns for
        // such a value decides the response.
        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }
        // Loading the run first lets an unknown id answer 404 before any status validation.
        ServiceResultBean result = testRunService.getTestRunResult(testRunId);
        if(result.hasErrors()) {
            return toErrorResponse(result);
        }

        // Status errors always become 400, whatever reason the service gives.
        final ServiceResultBean resultBean = testRunService.updateTestRunStatus((TestRun) result.getResult(), status);
        if (resultBean.hasErrors()) {
            final String errorMsg = resultBean.getErrorMessages();
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMsg);
        }

        return Response.ok().build();
    }

    /**
     * Returns the stored comment as the service provides it.
     */
    @GET
    @Path("/{id}/comment")
    public Response getComment(@PathParam("id") final Integer testRunId) {
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            ServiceResultBean result = testRunService.getTestRunComment(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok(result.getResult()).build();
        }
    }

    /**
     * The raw request body is the comment text.
     */
    @PUT
    @Path("/{id}/comment")
    public Response updateComment(@PathParam("id") final Integer testRunId, String comment) {
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            // The run must load before the comment is changed, so an unknown id gives 404.
            ServiceResultBean result = testRunService.getTestRunResult(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            // Any string, blank included, is passed to the service here, unlike the comment
            // section of updateTestRun.
            final ServiceResultBean commentResult = testRunService.updateTestRunComment((TestRun) result.getResult(), comment);
            if(commentResult.hasErrors()) {
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, commentResult.getErrorMessages());
            }
            // Answers with whatever the comment update returns.
            return Response.ok(commentResult.getResult()).build();
        }
    }

    /**
     * Returns the defects linked to the run as the service provides them.
     */
    @GET
    @Path("/{id}/defect")
    public Response getDefects(@PathParam("id") final Integer testRunId) {
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            ServiceResultBean result = testRunService.getTestRunDefects(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok(result.getResult()).build();
        }
    }

    /**
     * The body is a list of defect issue keys to link to the run.
     */
    @POST
    @Path("/{id}/defect")
    public Response addDefects(@PathParam("id") final Integer testRunId, List<String> defectIssueKeysToLink) {
        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            ServiceResultBean trResult = testRunService.getTestRunResult(testRunId);
            if(trResult.hasErrors()) {
                return toErrorResponse(trResult);
            }

            TestRun testRun = (TestRun) trResult.getResult();

            // Archived runs are refused with 400 before any defect is linked.
            if (archivableEntityFilter.isArchived(testRun)) {
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.error.archived"));
            }

            // Persist defects
            defectManager.addDefects((TestRun) trResult.getResult(), defectIssueKeysToLink);

            // The outcome of addDefects is not examined, so success is reported once the call
            // returns without throwing.
            return Response.ok().build();
        }
    }

    /**
     * Unlinks one defect, given by issue id or key, from the run.
     */
    @DELETE
    @Path("/{id}/defect/{issueIdOrKey}")
    public Response removeDefect(@PathParam("id") final Integer testRunId, @PathParam("issueIdOrKey") final String issueIdOrKey) {

        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            // The run is loaded before the key is checked, so an unknown run gives 404 even when
            // the key is also missing.
            ServiceResultBean trResult = testRunService.getTestRunResult(testRunId);
            if(trResult.hasErrors()) {
                return toErrorResponse(trResult);
            }

            if (issueIdOrKey == null) {
                final String errorMessage = i18nHelper.getText("public-rest-api.issuekey-notvalid");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
            }

            // An archived run is refused with 403 here, while addDefects answers 400 for the same
            // case.
            if (archivableEntityFilter.isArchived((TestRun) trResult.getResult())) {
                return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, i18nHelper.getText("execute-test-action.error.archived"));
            }

            // Delete the defects
            defectManager.removeDefects((TestRun) trResult.getResult(), Collections.singletonList(issueIdOrKey));

            // The single key is wrapped in a one-element list for removeDefects, and its outcome
            // is not examined before answering 200.
            return Response.ok().build();
        }
    }

    /**
     * Removes a defect link for a given app id.
     */
    @DELETE
    @Path("/{id}/defect/{issueIdOrKey}/{appId}")
    public Response removeDefectForApp(@PathParam("id") final Integer testRunId,
                                       @PathParam("issueIdOrKey") final String issueIdOrKey,
                                       @PathParam("appId") final String appId) {

        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        // All three parameters are required and empty strings count as missing; any gap answers
        // 401 with one shared message.
        if (testRunId == null || issueIdOrKey == null || issueIdOrKey.isEmpty() || appId == null || appId.isEmpty()) {

            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-defect-required");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, errorMessage);
        } else {

            // Run lookup and removal both happen inside the service, using only the ids from the
            // path.
            ServiceResultBean result = testRunService.removeDefect(testRunId, issueIdOrKey, appId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok().build();
        }
    }

    /**
     * Lists the run's attachments; the no-cache header keeps the list current.
     */
    @GET
    @Path("/{id}/attachment")
    public Response getAttachments(@PathParam("id") final Integer testRunId) {

        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            ServiceResultBean result = testRunService.getTestRunAttachments(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok(result.getResult()).cacheControl(ResponseHelper.noCacheControl).build();
        }
    }

    /**
     * Adds one evidence, taken from the request body, to the run.
     */
    @POST
    @Path("/{id}/attachment")
    public Response addAttachment(@PathParam("id") final Integer testRunId, EvidenceBean evidence) {

        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            // The service loads the run by id itself and reports its errors through
            // toErrorResponse.
            ServiceResultBean result = testRunService.addTestRunEvidenceById(testRunId, evidence);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }

            return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
        }
    }

    /**
     * The attachment id comes from the raw request body as a string, not from the path.
     */
    @DELETE
    @Path("/{id}/attachment")
    public Response removeAttachment(@PathParam("id") final Integer testRunId, String attachmentId) {

        final Response response = licenseErrorOrNull();
        if (response != null) return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {

            // The body string is passed on without checks, so the service decides what a null or
            // malformed id means.
            ServiceResultBean result = testRunService.deleteTestRunAttachment(testRunId, attachmentId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
        }
    }

    /**
     * Removes an attachment named by a numeric path id.
     */
    @DELETE
    @Path("/{id}/attachment/{attachmentid}")
    public Response removeAttachmentById(@PathParam("id") final Integer testRunId, @PathParam("attachmentid") final Integer attachmentId) {

        final Response response = licenseErrorOrNull();
        if (response != null)
            return response;

        // Both ids are required and share the same required-id message.
        if (testRunId == null || attachmentId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            ServiceResultBean trResult = testRunService.getTestRunResult(testRunId);
            if (trResult.hasErrors()) {
                return toErrorResponse(trResult);
            }

            // Errors come back as an optional message instead of a ServiceResultBean; when one is
            // present it is cast to String and returned as 400.
            Optional maybeError = testRunService.removeTestRunEvidence((TestRun) trResult.getResult(), attachmentId);
            if(maybeError.isPresent()) {
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, (String) maybeError.get());
            }
            return Response.ok().cacheControl(ResponseHelper.noCacheControl).build();
        }
    }

    /**
     * Returns the run's assignee as the service provides it.
     */
    @GET
    @Path("/{id}/assignee")
    public Response getAssignee(@PathParam("id") final Integer testRunId) {
        final Response response = licenseErrorOrNull();
        if (response != null)
            return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            ServiceResultBean result = testRunService.getTestRunAssignee(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok(result.getResult()).build();
        }
    }

    /**
     * Sets the assignee from the user query parameter.
     */
    @PUT
    @Path("/{id}/assignee")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAssignee(@PathParam("id") final Integer testRunId, @QueryParam("user") final String user) {
        final Response response = licenseErrorOrNull();
        if (response != null)
            return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }
        // The run must load first, so an unknown id answers 404 before the user is checked.
        ServiceResultBean result = testRunService.getTestRunResult(testRunId);
        if(result.hasErrors()) {
            return toErrorResponse(result);
        }

        // Unlike the assignee section of updateTestRun, assignment errors pass through
        // toErrorResponse, so a NOT_FOUND reason gives 404.
        final ServiceResultBean resultBean = testRunService.assignTestRun((TestRun) result.getResult(), user);
        if (resultBean.hasErrors()) {
            return toErrorResponse(resultBean);
        }

        // Answers with whatever the assignment returns.
        return Response.ok(resultBean.getResult()).build();
    }

    /**
     * Returns who executed the run as the service provides it.
     */
    @GET
    @Path("/{id}/executedBy")
    public Response getExecutedBy(@PathParam("id") final Integer testRunId) {
        final Response response = licenseErrorOrNull();
        if (response != null)
            return response;

        if (testRunId == null) {
            final String errorMessage = i18nHelper.getText("execute-test-action.testrun-id-required");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        } else {
            ServiceResultBean result = testRunService.getTestRunExecutedBy(testRunId);
            if(result.hasErrors()) {
                return toErrorResponse(result);
            }
            return Response.ok(result.getResult()).build();
        }
    }

    /**
     * Maps a failed service result to a response: only a NOT_FOUND reason becomes 404, and any
     * other error, including FORBIDDEN or a null reason, becomes 400 with the service's messages.
     * For example, a result with reason FORBIDDEN answers 400.
     */
    private Response toErrorResponse(ServiceResultBean result) {
        if(result.getErrorReason() == ErrorCollection.Reason.NOT_FOUND) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, result.getErrorMessages());
        } else {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, result.getErrorMessages());
        }
    }
}
