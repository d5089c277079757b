/*
 * JAX-RS resource that reads and changes one step result inside one iteration of a test run: the
 * step itself, its status, and its attachments. Every handler first rejects null path ids with
 * validateParams and loads the run through testRunService. It then looks the step up by its own
 * id, and validateIteration ties the step to that run and iteration before any read or write.
 * Failures become JSON error responses, either through errorResponse, which derives the HTTP code
 * from the error reasons, or through statusErrorResponse with an explicit status. Successful
 * writes answer 204 or return the service's result.
 */
package com.soldara.raven.rest.api.v2.dataset.resource;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ErrorCollections;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.rest.api.beans.testrun.UpdateTestStepResultBean;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.filter.TestRunRequestFilter;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.OperationResult;

import java.util.Collections;
import java.util.Map;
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
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;

/**
 * All three template variables bind to every method below; the status and attachment sub-paths
 * only extend this base path, so every handler receives the same id, iterationId and stepResultId
 * triple.
 */
@Path("/api/testrun/{id}/iteration/{iterationId}/step/{stepResultId}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@ResourceFilters( { ExceptionResponseFilter.class, LicenseCheckFilter.class, TestRunRequestFilter.class })
public class TestStepResultResource {

    private final I18nHelper i18n;
    private final TestRunManager testRunManager;
    private final AttachmentBeanFactory attachmentBeanFactory;
    private final TestStepStatusManager statusManager;
    private final TestRunBeanFactory testRunBeanFactory;
    private final TestStepResultService stepResultService;
    private final TestRunService testRunService;
    // Used only to confirm that the iteration exists for the run, inside validateIteration.
    private final DatasetMementoService datasetMementoService;
    // Consulted only by updateStepResultStatus; the other write operations here delegate to
    // stepResultService or testRunService without this check in this class.
    private final ArchivableEntityFilter archivableFilter;

    public TestStepResultResource(TestRunManager testRunManager, 
            AttachmentBeanFactory attachmentBeanFactory,
            I18nHelper i18n, TestStepStatusManager statusManager,
            TestRunBeanFactory testRunBeanFactory,
            TestStepResultService stepResultService,
            TestRunService testRunService,
            DatasetMementoService datasetMementoService,
            ArchivableEntityFilter archivableFilter) {
        // The constructor only stores its collaborators and checks none of them for null, so a
        // missing dependency surfaces on first use, not at construction.
        this.testRunManager = testRunManager;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.i18n = i18n;
        this.statusManager = statusManager;
        this.testRunBeanFactory = testRunBeanFactory;
        this.stepResultService = stepResultService;
        this.testRunService = testRunService;
        this.datasetMementoService = datasetMementoService;
        this.archivableFilter = archivableFilter;
    }

    @GET
    @Path("/")
    public Response getStepResult(@PathParam("id") Integer id, @PathParam("iterationId") Long iterationId,
                                  @PathParam("stepResultId") Integer stepResultId) {
        // Checking for null ids first keeps null values away from the service calls and the
        // unboxing in validateIteration.
        final ErrorCollection validationParmsError = validateParams(id, iterationId, stepResultId);
        if (validationParmsError.hasAnyErrors()){
            return errorResponse(validationParmsError);
        }
        // A failed run lookup is passed through unchanged, so the HTTP code comes from the reasons
        // the service recorded rather than from this class.
        final ServiceResultBean testRunResult = testRunService.getTestRunResult(id);
        if (testRunResult.hasErrors()) 
            return errorResponse(testRunResult.getErrorCollection());
        
        // The step is looked up by its global id alone, so it may belong to any run;
        // validateIteration below is what confines it to the run and iteration in the URL.
        final Optional<TestStepResult> stepRastultOpt = stepResultService.findById(stepResultId);
        
        if (!stepRastultOpt.isPresent())
        {
            final String message = i18n.getText("public-rest-api.invalid-stepResultId", String.valueOf(stepResultId));
            return statusErrorResponse(Response.Status.NOT_FOUND, message);
        }
        // The cast relies on getTestRunResult holding a TestRun whenever it reports no errors,
        // which the error check above ensures before this point.
        final ErrorCollection iterationValidationError = validateIteration((TestRun) testRunResult.getResult(), iterationId, stepRastultOpt.get());
        if (iterationValidationError.hasAnyErrors())
        {
            return errorResponse(iterationValidationError);
        }
        
        // Marked no-cache so clients re-read the step after changes made through the write
        // endpoints.
        return Response
                .ok(this.testRunBeanFactory.createStepV2Bean(stepRastultOpt.get()))
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }
    
    @PUT
    @Path("/")
    public Response updateStepResult(@PathParam("id") Integer id, @PathParam("iterationId") Long iterationId,
                                     @PathParam("stepResultId") Integer stepResultId, UpdateTestStepResultBean updateBean) {
        final ErrorCollection validationParmsError = validateParams(id, iterationId, stepResultId);
        if (validationParmsError.hasAnyErrors())
            return errorResponse(validationParmsError);

        final ServiceResultBean testRunResult = testRunService.getTestRunResult(id);
        if (testRunResult.hasErrors()) 
            return errorResponse(testRunResult.getErrorCollection());
        
          
        final TestRun testRun = (TestRun) testRunResult.getResult();
        final Optional<TestStepResult> stepResultOpt = stepResultService.findById(stepResultId);
        
        if (!stepResultOpt.isPresent())
        {
            final String message = i18n.getText("public-rest-api.invalid-stepResultId", String.valueOf(stepResultId));
            return statusErrorResponse(Response.Status.NOT_FOUND, message);
        }
        final ErrorCollection iterationValidationError = validateIteration(testRun, iterationId, stepResultOpt.get());
        if (iterationValidationError.hasAnyErrors())
            return errorResponse(iterationValidationError);
        
        // The path id overwrites whatever id the request body carried, so the update always
        // targets the step that has just been validated against this run and iteration.
        updateBean.setId(stepResultId);
        // The service receives the already loaded run instead of reloading it by id.
        final ServiceResultBean updatedTestStepResult = testRunService.updateTestStepResult(updateBean, testRun);
        
        if (updatedTestStepResult.hasErrors()) 
            return errorResponse(updatedTestStepResult.getErrorCollection());
        
        // The service's result object is returned as the body without conversion through
        // testRunBeanFactory, unlike the GET on the same path.
        return Response
                .ok(updatedTestStepResult.getResult())
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }
    
    @GET
    @Path("/status")
    public Response getStepResultStatus(@PathParam("id") Integer id, @PathParam("iterationId") Long iterationId,
                                  @PathParam("stepResultId") Integer stepResultId) {
        final ErrorCollection validationErrors = validateParams(id, iterationId, stepResultId);
        if (validationErrors.hasAnyErrors()){
            return errorResponse(validationErrors);
        }
        final ServiceResultBean testRunResult = testRunService.getTestRunResult(id);
        if (testRunResult.hasErrors()) 
            return errorResponse(testRunResult.getErrorCollection());
        
        final Optional<TestStepResult> stepRastultOpt = stepResultService.findById(stepResultId);
        
        if (!stepRastultOpt.isPresent())
        {
            final String message = i18n.getText("public-rest-api.invalid-stepResultId", String.valueOf(stepResultId));
            return statusErrorResponse(Response.Status.NOT_FOUND, message);
        }
        final ErrorCollection iterationValidationError = validateIteration((TestRun) testRunResult.getResult(), iterationId, stepRastultOpt.get());
        if (iterationValidationError.hasAnyErrors())
            return errorResponse(iterationValidationError);
        
        // The step stores a status id, which the manager resolves to a status object. Its name
        // becomes a one-entry map and then a 200 response. For example, a status whose name is "X"
        // yields the body {"status":"X"}. If the id matches no status, the Optional is empty and
        // the chain falls through to a 404.
        return statusManager.findStatusById(stepRastultOpt.get().getStatus())
                .map(TestStepStatus::getName)
                .map(this::buildStatusMap)
                .map(Response::ok)
                .map(ResponseBuilder::build)
                .orElseGet(() -> statusErrorResponse(Status.NOT_FOUND, i18n.getText("public-rest-api.test-step-status-notfound")));
    }

    // singletonMap yields an immutable map with exactly one key, which serialises to a JSON object
    // with a single "status" field.
    private Map<String, String> buildStatusMap(String status) {
        return Collections.singletonMap("status", status);
    }
    
    @PUT
    @Path("/status")
    public Response updateStepResultStatus(@PathParam("id") Integer id, @PathParam("iterationId") Long iterationId,
                                     @PathParam("stepResultId") Integer stepResultId, @QueryParam("status") String status) {
        final ErrorCollection validationErrors = validateParams(id, iterationId, stepResultId);
        if (validationErrors.hasAnyErrors()) {
            return errorResponse(validationErrors);
        }
        final ServiceResultBean testRunResult = testRunService.getTestRunResult(id);
        if (testRunResult.hasErrors()) {
            return errorResponse(testRunResult.getErrorCollection());
        }
        
        // This check runs after the run lookup but before the step lookup. A request with a blank
        // status and an unknown step id therefore gets 400 for the missing status, not 404 for the
        // step. isBlank also rejects null and whitespace-only values.
        if (StringUtils.isBlank(status)) {
            return statusErrorResponse(Status.BAD_REQUEST, i18n.getText("public-rest-api.status-required"));
        }
        
        final Optional<TestStepResult> stepResultOpt = stepResultService.findById(stepResultId);
        
        if (!stepResultOpt.isPresent())
        {
            final String message = i18n.getText("public-rest-api.invalid-stepResultId", String.valueOf(stepResultId));
            return statusErrorResponse(Status.NOT_FOUND, message);
        }
        final ErrorCollection iterationValidationError = validateIteration((TestRun) testRunResult.getResult(), iterationId, stepResultOpt.get());
        if (iterationValidationError.hasAnyErrors())
        {
            return errorResponse(iterationValidationError);
        }
        
        // The archive check comes after all existence checks, so requests with bad ids get 404
        // even for archived runs. The FORBIDDEN reason then sets the HTTP code through
        // errorResponse.
        if (this.archivableFilter.isArchived((TestRun) testRunResult.getResult()))
            return errorResponse(new SimpleErrorCollection(i18n.getText("execute-test-action.error.archived"), ErrorCollection.Reason.FORBIDDEN));
        
        // The step's own ID, equal to stepResultId after the lookup, is passed with the raw status
        // string. Interpreting the string is left to the manager, whose failure message is
        // returned with 400.
        final OperationResult operation = testRunManager.updateStepResultWithStatus(stepResultOpt.get().getID(), status, null, null);
        
        if (operation.failed()) {
            return statusErrorResponse(Response.Status.BAD_REQUEST, operation.getMessage());
        }
        // A successful status change returns 204 with no body, so a client must call the GET
        // status endpoint to read the stored value back.
        return Response.noContent().build();
    }

    @GET
    @Path("/attachment")
    public Response getAttachment(@PathParam("id") Integer id,
                                  @PathParam("iterationId") Long iterationId,
                                  @PathParam("stepResultId") Integer stepResultId) {
        final ErrorCollection validationErrors = validateParams(id, iterationId, stepResultId);
        if (validationErrors.hasAnyErrors()) {
            return errorResponse(validationErrors);
        }
        final ServiceResultBean testRunResult = testRunService.getTestRunResult(id);
        if (testRunResult.hasErrors()) {
            return errorResponse(testRunResult.getErrorCollection());
        }

        Optional<TestStepResult> testStepResult = stepResultService.findById(stepResultId);

        if (!testStepResult.isPresent()) {
            final String message = i18n.getText("public-rest-api.invalid-stepResultId", String.valueOf(stepResultId));
            return statusErrorResponse(Status.NOT_FOUND, message);
        }

        final ErrorCollection iterationValidationError = validateIteration((TestRun) testRunResult.getResult(), iterationId, testStepResult.get());
        if (iterationValidationError.hasAnyErrors())
        {
            return errorResponse(iterationValidationError);
        }

        // The attachment beans are built from the validated step alone; the run and iteration
        // serve only to authorise the access.
        return Response
                .ok(attachmentBeanFactory.getBeansForTestStepResult(testStepResult.get()))
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }
    
    @POST
    @Path("/attachment")
    public Response addAttachment(@PathParam("id") Integer id,
                                  @PathParam("iterationId") Long iterationId,
                                  @PathParam("stepResultId") Integer stepResultId,
                                  EvidenceBean evidence) {
        final ErrorCollection validationErrors = validateParams(id, iterationId, stepResultId);
        if (validationErrors.hasAnyErrors()) {
            return errorResponse(validationErrors);
        }
        final ServiceResultBean testRunResult = testRunService.getTestRunResult(id);
        if (testRunResult.hasErrors()) {
            return errorResponse(testRunResult.getErrorCollection());
        }
        final Optional<TestStepResult> stepResultOpt = stepResultService.findById(stepResultId);
        
        if (!stepResultOpt.isPresent()) {
            final String message = i18n.getText("public-rest-api.invalid-stepResultId", String.valueOf(stepResultId));
            return statusErrorResponse(Status.NOT_FOUND, message);
        }
        final ErrorCollection iterationValidationError = validateIteration((TestRun) testRunResult.getResult(), iterationId, stepResultOpt.get());
        if (iterationValidationError.hasAnyErrors())
        {
            return errorResponse(iterationValidationError);
        }
        // The null-body check follows all id checks, so a request with both a bad step id and no
        // body reports the step first.
        if (evidence == null) {
            return statusErrorResponse(Status.BAD_REQUEST, i18n.getText("public-rest-api.evidence"));
        }
        
        // addEvidence reports problems through an ErrorCollection instead of a flag. An empty
        // collection means success and leads to 204.
        final ErrorCollection addResult = stepResultService.addEvidence((TestRun) testRunResult.getResult(), 
                stepResultOpt.get(), 
                evidence);
        
        if (addResult.hasAnyErrors()) {
            return errorResponse(addResult);
        }
        return Response.noContent().build();
    }
    
    @DELETE
    @Path("/attachment")
    public Response deleteAttachment(@PathParam("id") Integer id,
                                     @PathParam("iterationId") Long iterationId,
                                     @PathParam("stepResultId") Integer stepResultId,
                                     @QueryParam("filename") String filename) {
        final ErrorCollection validationErrors = validateParams(id, iterationId, stepResultId);
        if (validationErrors.hasAnyErrors()) {
            return errorResponse(validationErrors);
        }
        final ServiceResultBean testRunResult = testRunService.getTestRunResult(id);
        if (testRunResult.hasErrors()) {
            return errorResponse(testRunResult.getErrorCollection());
        }
        
        final Optional<TestStepResult> stepResultOpt = stepResultService.findById(stepResultId);
        
        if (!stepResultOpt.isPresent()){
            final String message = i18n.getText("public-rest-api.invalid-stepResultId", String.valueOf(stepResultId));
            return statusErrorResponse(Status.NOT_FOUND, message);
        }
        final ErrorCollection iterationValidationError = validateIteration((TestRun) testRunResult.getResult(), iterationId, stepResultOpt.get());
        if (iterationValidationError.hasAnyErrors())
        {
            return errorResponse(iterationValidationError);
        }
        // A null, empty or whitespace-only filename query parameter is refused with 400 before the
        // service is asked to remove anything.
        if (StringUtils.isBlank(filename)) {
            return statusErrorResponse(Status.BAD_REQUEST, i18n.getText("public-rest-api.filename-required"));
        }
        
        // Removal is matched by file name rather than by attachment id; errors from the service
        // pass through errorResponse with their own reasons.
        final ErrorCollection deleteResult = stepResultService.removeAttachmentsByName((TestRun) testRunResult.getResult(), 
                stepResultOpt.get(), 
                filename);
        
        if (deleteResult.hasAnyErrors()) {
            return errorResponse(deleteResult);
        }
        return Response.noContent().build();
    }
    
    @DELETE
    @Path("/attachment/{attachmentId}")
    public Response deleteAttachmentById(@PathParam("id") Integer id,
                                         @PathParam("iterationId") Long iterationId,
                                         @PathParam("stepResultId") Integer stepResultId,
                                         @PathParam("attachmentId") Integer attachmentId) {
        
        final ErrorCollection validationErrors = validateParams(id, iterationId, stepResultId);
        if (validationErrors.hasAnyErrors()) {
            return errorResponse(validationErrors);
        }
        final ServiceResultBean testRunResult = testRunService.getTestRunResult(id);
        if (testRunResult.hasErrors()) {
            return errorResponse(testRunResult.getErrorCollection());
        }

        final Optional<TestStepResult> stepResultOpt = stepResultService.findById(stepResultId);
        
        if (!stepResultOpt.isPresent())
        {
            final String message = i18n.getText("public-rest-api.invalid-stepResultId", String.valueOf(stepResultId));
            return statusErrorResponse(Status.NOT_FOUND, message);
        }
        
        // The run is cast once here and reused for both validation and removal.
        final TestRun testRun = (TestRun) testRunResult.getResult();
        final ErrorCollection iterationValidationError = validateIteration(testRun, iterationId, stepResultOpt.get());
        if (iterationValidationError.hasAnyErrors())
        {
            return errorResponse(iterationValidationError);
        }
        // This null check comes after the step and iteration checks, so missing ids in the path
        // still produce their own messages first.
        if (attachmentId == null){
            final String message = i18n.getText("public-rest-api.id-required");
            return statusErrorResponse(Status.BAD_REQUEST, message);
        }

        final ErrorCollection deleteResult = stepResultService.removeAttachment(testRun, 
                stepResultOpt.get(), 
                attachmentId);
        
        if (deleteResult.hasAnyErrors()) {
            return errorResponse(deleteResult);
        }
        return Response.noContent().build();
    }
    
    // Checks run in the order id, stepResultId, iterationId and stop at the first null, so only
    // one message is ever returned. For example, with id and iterationId both null, only the test
    // run id message comes back. Every failure carries VALIDATION_FAILED, and the empty collection
    // signals that all three ids are present.
    private ErrorCollection validateParams(final Integer id, final Long iterationId,  final Integer stepResultId) {
        if (id == null) {
            return new SimpleErrorCollection(i18n.getText("execute-test-action.testrun-id-required"), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if (stepResultId == null) {
            return new SimpleErrorCollection(i18n.getText("public-rest-api.stepResultId-required"), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if (iterationId == null)
            return new SimpleErrorCollection(i18n.getText("raven-parameterized-tests.api.iteration.required"), ErrorCollection.Reason.VALIDATION_FAILED);
        
        return ErrorCollections.empty();
    }
    
    // Checks that the iteration exists for the test run and that the step result belongs to both
    private ErrorCollection validateIteration(TestRun run, long iterationId, TestStepResult stepResult)
    {
        // The iterationId Long from the path is unboxed into this long parameter, which is safe
        // only because validateParams has already rejected null. The three checks run in a fixed
        // order, and each failure returns NOT_FOUND with its own message.
        final int testRunId = run.getID();
        if (!this.datasetMementoService.findIteration(testRunId, iterationId).isPresent())
            return new SimpleErrorCollection(i18n.getText("raven-parameterized-tests.iteration.not-found", String.valueOf(iterationId)), ErrorCollection.Reason.NOT_FOUND);
        
        // A step id belonging to another run would otherwise be reachable through this run's URL;
        // comparing run ids blocks that cross-run access.
        if (stepResult.getTestRun().getID() != testRunId)
            return new SimpleErrorCollection(i18n.getText("public-rest-api.testrun.error.testStepResultNotFound", String.valueOf(stepResult.getID())), ErrorCollection.Reason.NOT_FOUND);
        
        // Even within the right run, a step from a different iteration is rejected, so every step
        // is reached only through its own iteration.
        if (stepResult.getTestRunIteration().getID() != iterationId)
            return new SimpleErrorCollection(i18n.getText("raven-parameterized-tests.rest.step-result.not-found-in-iteration", String.valueOf(iterationId), String.valueOf(stepResult.getID())), ErrorCollection.Reason.NOT_FOUND);
        
        return ErrorCollections.empty();
    }
    
    private Response errorResponse(ErrorCollection errorCollection)
    {
        final ErrorMessageBean errorMessage = new ErrorMessageBean(errorCollection);
        // getWorstReason picks the most severe of all reasons in the collection, and that reason's
        // status code becomes the HTTP status. A collection holding only VALIDATION_FAILED
        // therefore maps to that reason's code, and one from validateIteration maps to NOT_FOUND's
        // code. The whole collection is serialised as the JSON body.
        return ResponseHelper.errorResponse(ErrorCollection.Reason.getWorstReason(errorCollection.getReasons()).getHttpStatusCode(), errorMessage.toJson());
    }
    
    private Response statusErrorResponse(final Response.Status status, final String errorMessage) {
        // Used where no ErrorCollection exists. The caller fixes the status directly, and the
        // single message is wrapped in the same JSON error shape that errorResponse produces.
        return ResponseHelper.errorResponse(status, new ErrorMessageBean(errorMessage).toJson());
    }
}
