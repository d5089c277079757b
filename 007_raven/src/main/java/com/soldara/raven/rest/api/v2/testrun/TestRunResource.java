/*
 * Serves a JSON REST API for reading and changing test runs: their status, comment, defects,
 * attachments, assignee, step and example results, and custom fields. Most endpoints follow one
 * path: a license check, validation of the path or query parameters, a lookup of the test run by
 * id through TestRunService, then one service call. Every service result is a ServiceResultBean,
 * or an Optional in removeAttachment, and any error in it becomes a 400 response with a JSON
 * message through errorResponse. updateTestRun is the composite endpoint. It applies each section
 * of the request body in turn, collects all errors and warnings, and reports them together at the
 * end.
 */
package com.soldara.raven.rest.api.v2.testrun;

import org.apache.commons.lang.StringUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.parameterizedtest.util.DataDrivenTestChecks;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.rest.api.beans.CollectionBean;
import com.soldara.raven.rest.api.beans.testrun.TestExampleResultBean;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.api.v2.testrun.beans.CustomFieldValue;
import com.soldara.raven.rest.api.v2.testrun.beans.TestRunBeanV2;
import com.soldara.raven.rest.api.v2.testrun.beans.TestRunResponseBean;
import com.soldara.raven.rest.api.v2.testrun.beans.TestStepResultResponseBean;
import com.soldara.raven.rest.api.v2.testrun.beans.UpdateTestRunBeanV2;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.statuses.TestRunStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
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

/**
 * Test Run resource.
 */
@Path("/api/testrun")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@ResourceFilters({ExceptionResponseFilter.class})
public class TestRunResource extends LicenseCheckedResource {

  // Collaborators are set once in the constructor and never reassigned, so requests share no
  // mutable state through these fields.
  private final IssueManager issueManager;
  private final I18nHelper i18nHelper;
  private final RavenIssueTypeService issueTypeService;
  private final TestRunService testRunService;
  private final DatasetMementoService datasetMementoService;

  // The license service is handed to the superclass; the remaining collaborators are kept for the
  // endpoints below.
  public TestRunResource(LicenseService licenseService, IssueManager issueManager, I18nHelper i18nHelper,
                         RavenIssueTypeService issueTypeService, TestRunService testRunService, DatasetMementoService datasetMementoService) {
    super(licenseService);
    this.issueManager = issueManager;
    this.i18nHelper = i18nHelper;
    this.issueTypeService = issueTypeService;
    this.testRunService = testRunService;
    this.datasetMementoService = datasetMementoService;
  }

  // Both query keys are required; if either is null, no issue is looked up and a params-required
  // 400 is returned. For example, passing only testExecIssueKey gives that error.
  @GET
  @Path(value = "/")
  public Response getTestRunByIssueKeys(@QueryParam("testExecIssueKey") String testExecIssueKey,
                                        @QueryParam("testIssueKey") String testIssueKey) {
    // The license check runs before any parameter validation, so an unlicensed caller gets the
    // license response even when the request is also malformed.
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (testExecIssueKey != null && testIssueKey != null) {
      MutableIssue testExec = issueManager.getIssueObject(testExecIssueKey);
      MutableIssue test = issueManager.getIssueObject(testIssueKey);
      // The test is validated before the execution, so when both keys are bad only the
      // test-not-found error is reported.
      var error = validateIssues(test, testExec, testIssueKey, testExecIssueKey);
      if (error.isPresent()) {
        return error.get();
      }

      ServiceResultBean<TestRun> resultBean = testRunService.getTestRunForIssues(test, testExec);
      // Success still depends on toTestRunResponse, which can turn a found run into a
      // custom-fields error if no bean can be built for it.
      return resultBean.hasErrors() ? errorResponse(resultBean.getErrorMessages()) : toTestRunResponse(resultBean.getResult());
    }

    return paramsRequiredError();
  }

  @GET
  @Path(value = "/{id}")
  public Response getTestRun(@PathParam("id") Integer id) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    ServiceResultBean<TestRun> resultBean = testRunService.getTestRunResult(id);
    return resultBean.hasErrors() ? errorResponse(resultBean.getErrorMessages()) : toTestRunResponse(resultBean.getResult());
  }

  // Applies every section of the body to one test run. Sections that succeed stay applied even if
  // a later section fails, because each is sent to the service as soon as it is reached.
  @PUT
  @Path(value = "/{id}")
  public Response updateTestRun(@PathParam("id") Integer id, UpdateTestRunBeanV2 updateTestRunBeanV2) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    // The run must exist before anything is touched; a lookup error ends the request with no
    // updates made.
    ServiceResultBean<TestRun> resultBean = testRunService.getTestRunResult(id);
    if (resultBean.hasErrors()) return errorResponse(resultBean.getErrorMessages());

    TestRun testRun = resultBean.getResult();

    // The execution issue is needed by the evidence, custom field and step updates below, so a
    // missing one is rejected before any section runs.
    Optional<Issue> optionalTestExec = Optional.ofNullable(issueManager.getIssueObject(testRun.getTestExecIssue()));

    if (!optionalTestExec.isPresent()) {
      return errorResponse(i18nHelper.getText("public-rest-api.testrun.error.testExecNotFound", testRun.getID()));
    }

    // Warnings are returned to the caller on success. Errors are joined into one message only
    // after every section has run.
    List<String> warnings = new ArrayList<>();
    // A LinkedHashSet drops repeated messages and keeps first-seen order. This matters because the
    // number of distinct errors decides the response form at the end; two sections failing with
    // the same text count as one error.
    LinkedHashSet<String> errors = new LinkedHashSet<>();

    //Defects
    var defectsService = testRunService.updateTestRunLinks(testRun, updateTestRunBeanV2.getDefects());
    // Defect links are sent to the service on every update, unlike the comment, examples, assignee
    // and custom fields, which are skipped when absent.
    if (defectsService.hasErrors()) {
      errors.add(defectsService.getErrorMessages());
    }
    if (defectsService.hasWarnings()) {
      warnings.add(defectsService.getWarningMessages());
    }

    //Evidences
    var evidenceService = testRunService.updateTestRunEvidences(testRun, optionalTestExec.get(), updateTestRunBeanV2.getEvidences(), warnings);
    if (evidenceService.hasErrors()) errors.add(evidenceService.getErrorMessages());

    //Comment
    if (StringUtils.isNotBlank(updateTestRunBeanV2.getComment())) {
      var commentService = testRunService.updateTestRunComment(testRun, updateTestRunBeanV2.getComment());
      if (commentService.hasErrors()) {
        errors.add(commentService.getErrorMessages());
      }
    }

    //Examples
    if (CollectionUtils.isNotEmpty(updateTestRunBeanV2.getExamples())) {
      var examplesService = testRunService.updateTestExampleResults(testRun, updateTestRunBeanV2.getExamples());
      if (examplesService.hasErrors()) {
        errors.add(examplesService.getErrorMessages());
      }
    }

    //Assignee
    if (updateTestRunBeanV2.getAssignee() != null) {
      var assigneeService = testRunService.assignTestRun(testRun, updateTestRunBeanV2.getAssignee());
      if (assigneeService.hasErrors()) {
        errors.add(assigneeService.getErrorMessages());
      }
    }

    //Custom fields
    if (CollectionUtils.isNotEmpty(updateTestRunBeanV2.getCustomFields())) {
      // Custom field updates need both the run and its execution issue.
      var customFieldService = testRunService.updateTestRunCustomFields(updateTestRunBeanV2.getCustomFields(), testRun, optionalTestExec.get(), CustomFieldConstants.NATIVE_NUMBER);
      if (customFieldService.hasErrors()) {
        errors.add(customFieldService.getErrorMessages());
      }
    }

    // Stays empty when the run is data-driven or the step update fails, so the response then lists
    // no step results.
    List<TestStepResultResponseBean> testStepsResult = Collections.emptyList();
    // The run's dataset decides which kind of result the body may carry. Data-driven runs accept
    // iterations and reject steps; other runs accept steps and reject iterations. Sending the
    // wrong kind adds an error, but sections already applied are not undone.
    if (DataDrivenTestChecks.isDataDriven(datasetMementoService.getDataset(testRun))) {
      //Update iterations
      if (CollectionUtils.isNotEmpty(updateTestRunBeanV2.getIterations())) {
        var serviceIterationsResult = testRunService.updateTestRunIterations(testRun, updateTestRunBeanV2.getIterations());
        if (serviceIterationsResult.hasErrors()) {
          // Each message in the error collection is added on its own, so several iteration
          // failures count as several errors in the size check below.
          errors.addAll(serviceIterationsResult.getErrorCollection().getErrorMessages());
        }
        if (serviceIterationsResult.hasWarnings()) {
          warnings.add(serviceIterationsResult.getWarningMessages());
        }
      }
      //Can not update the steps
      if (CollectionUtils.isNotEmpty(updateTestRunBeanV2.getSteps())) {
        errors.add(i18nHelper.getText("raven-parameterized-tests.rest.can-not-update-step-results.on-data-driven"));
      }
    } else {
      // Null steps become an empty list, so the step-result service is called for every
      // non-data-driven run.
      var stepResultBeans = Optional.ofNullable(updateTestRunBeanV2.getSteps()).orElse(Collections.emptyList());
      var testStepsService = testRunService.updateTestStepResults(testRun, optionalTestExec.get(), stepResultBeans);
      if (testStepsService.hasErrors()) {
        errors.add(testStepsService.getErrorMessages());
      } else {
        testStepsResult = testStepsService.getResult();
      }
      //Can not update iterations
      if (CollectionUtils.isNotEmpty(updateTestRunBeanV2.getIterations())) {
        errors.add(i18nHelper.getText("raven-parameterized-tests.rest.can-not-update-iterations.on-non-data-driven"));
      }
    }

    //Update run status
    var setRunStatusResult = setRunStatus(testRun, updateTestRunBeanV2.getStatus());
    if (setRunStatusResult.hasErrors()) errors.add(setRunStatusResult.getErrorMessages());

    if (CollectionUtils.isNotEmpty(errors)) {
      String msgError = String.join(". ", errors);
      // With more than one distinct error, the joined text is wrapped in the update-test-run
      // message. For example, errors {"A", "B"} give "A. B" inside that message, while a single
      // error "A" is returned as-is. Both forms are 400 responses.
      return errors.size() > 1 ? updateTestRunError(msgError) : errorResponse(msgError);
    }

    // Success returns 200 with the run id, the evidence ids, the collected warnings and any step
    // results.
    return Response.ok(buildTestRunResponse(testRun, warnings, evidenceService.getResult(), testStepsResult)).build();
  }

  @GET
  @Path(value = "/{id}/customfield/{customFieldId}")
  public Response getCustomField(@PathParam("id") Integer id, @PathParam("customFieldId") Integer customFieldId) {
    // Covers the license check and both ids, in that order.
    Optional<Response> response = validateIds(id, customFieldId);
    if (response.isPresent()) {
      return response.get();
    }

    var testRun = testRunService.getTestRunResult(id);
    if (testRun.hasErrors()) return errorResponse(testRun.getErrorMessages());

    var serviceResult = testRunService.getTestRunCustomField(testRun.getResult(), customFieldId);

    // The service's custom field value is returned unchanged as the response body.
    return serviceResult.hasErrors() ? errorResponse(serviceResult.getErrorMessages()) : Response.ok(serviceResult.getResult()).build();
  }


  // Replaces one custom field value of a run. The run's execution issue must still exist, and
  // success returns 204 with no body.
  @PUT
  @Path(value = "/{id}/customfield/{customFieldId}")
  public Response updateCustomField(@PathParam("id") Integer id, @PathParam("customFieldId") Integer customFieldId, CustomFieldValue customFieldValueBean) {
    Optional<Response> response = validateIds(id, customFieldId);
    if (response.isPresent()) {
      return response.get();
    }

    var serviceResult = testRunService.getTestRunResult(id);
    if (serviceResult.hasErrors()) return errorResponse(serviceResult.getErrorMessages());

    Optional<Issue> optionalTestExec = Optional.ofNullable(issueManager.getIssueObject(serviceResult.getResult().getTestExecIssue()));

    if (!optionalTestExec.isPresent()) {
      return errorResponse(i18nHelper.getText("public-rest-api.testrun.error.testExecNotFound", serviceResult.getResult().getID()));
    }

    var updateServiceResult =
            testRunService.updateTestRunCustomField(serviceResult.getResult(), optionalTestExec.get(), customFieldId, customFieldValueBean, CustomFieldConstants.NATIVE_NUMBER);

    return updateServiceResult.hasErrors() ? errorResponse(updateServiceResult.getErrorMessages()) : Response.ok().status(Response.Status.NO_CONTENT).build();
  }


  // The id goes straight to the service, which does the run lookup itself. This GET and most other
  // GETs here send a no-cache header, but getDefects, getAssignee and getExecutedBy do not.
  @GET
  @Path("/{id}/step")
  public Response getTestSteps(@PathParam("id") Integer id) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    var result = testRunService.getTestStepResultBeans(id);
    return result.hasErrors() ? errorResponse(result.getErrorMessages()) : Response.ok(result.getResult()).cacheControl(ResponseHelper.noCacheControl).build();
  }

  @GET
  @Path(value = "/{id}/example")
  public Response getExamples(@PathParam("id") Integer id) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    ServiceResultBean<List<TestExampleResultBean>> result = testRunService.getTestExampleResults(id);
    return result.hasErrors() ? errorResponse(result.getErrorMessages()) : Response.ok(result.getResult()).cacheControl(ResponseHelper.noCacheControl).build();
  }

  @GET
  @Path(value = "/{id}/status")
  public Response getStatus(@PathParam("id") Integer id) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    ServiceResultBean<TestRunStatus> testRunStatus = testRunService.getTestRunStatus(id);
    // Only the status name is sent back, not the whole status object.
    return testRunStatus.hasErrors() ? errorResponse(testRunStatus.getErrorMessages()) : Response.ok(testRunStatus.getResult().getName()).cacheControl(ResponseHelper.noCacheControl).build();
  }

  @PUT
  @Path("/{id}/status")
  public Response updateStatus(@PathParam("id") Integer id, @QueryParam("status") String status) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    // Both id and status are required, so a missing id is reported with the status-required
    // message rather than the id-required one.
    if (id != null && status != null) {
      var testRun = testRunService.getTestRunResult(id);
      if (testRun.hasErrors()) return errorResponse(testRun.getErrorMessages());

      var serviceResult = testRunService.updateTestRunStatus(testRun.getResult(), status);

      return serviceResult.hasErrors() ? errorResponse(serviceResult.getErrorMessages()) : Response.ok().status(Response.Status.NO_CONTENT).build();
    }

    return errorResponse(i18nHelper.getText("execute-test-action.testrun-status-required"));
  }

  @GET
  @Path(value = "/{id}/comment")
  public Response getComment(@PathParam("id") Integer id) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    ServiceResultBean<WikiFieldBean> resultComment = testRunService.getTestRunComment(id);
    return resultComment.hasErrors() ? errorResponse(resultComment.getErrorMessages()) : Response.ok(resultComment.getResult()).cacheControl(ResponseHelper.noCacheControl).build();
  }

  // The raw request body is the new comment text. Unlike updateTestRun, a blank body is not
  // skipped here and is passed to the service.
  @PUT
  @Path("/{id}/comment")
  public Response updateComment(@PathParam("id") Integer id, String comment) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    var testRun = testRunService.getTestRunResult(id);
    if (testRun.hasErrors()) return errorResponse(testRun.getErrorMessages());
    var serviceResult = testRunService.updateTestRunComment(testRun.getResult(), comment);

    return serviceResult.hasErrors() ? errorResponse(serviceResult.getErrorMessages()) : Response.ok(serviceResult.getResult()).build();
  }

  @GET
  @Path(value = "/{id}/defect")
  public Response getDefects(@PathParam("id") Integer id) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    ServiceResultBean<List<TestRunDefectBean>> responseBean = testRunService.getTestRunDefects(id);
    return responseBean.hasErrors() ? errorResponse(responseBean.getErrorMessages()) : Response.ok(responseBean.getResult()).build();
  }

  // Wraps the given keys as the first list of a CollectionBean and leaves the second list empty;
  // removeDefect uses the opposite arrangement, so the one updateTestRunLinks call handles both
  // adding and removing. Success returns 201.
  @POST
  @Path(value = "/{id}/defect")
  public Response addDefects(@PathParam("id") Integer id, List<String> defects) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    var testRun = testRunService.getTestRunResult(id);
    if (testRun.hasErrors()) return errorResponse(testRun.getErrorMessages());
    CollectionBean<String, String> defectCollection = new CollectionBean<>(defects, Collections.emptyList());
    var serviceResult = testRunService.updateTestRunLinks(testRun.getResult(), defectCollection);

    return serviceResult.hasErrors() ? errorResponse(serviceResult.getErrorMessages()) : Response.ok().status(Response.Status.CREATED).build();
  }

  @DELETE
  @Path(value = "/{id}/defect/{issueIdOrKey}")
  public Response removeDefect(@PathParam("id") Integer id, @PathParam("issueIdOrKey") String issueIdOrKey) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    // A null id and a blank defect key share one combined error message.
    if (id == null || StringUtils.isBlank(issueIdOrKey)) {
      return errorResponse(i18nHelper.getText("public-rest-api.testrun.error.missingDefectKeyorTRId"));
    }

    var testRun = testRunService.getTestRunResult(id);
    if (testRun.hasErrors()) return errorResponse(testRun.getErrorMessages());
    CollectionBean<String, String> defectCollection = new CollectionBean<>(Collections.emptyList(), Collections.singletonList(issueIdOrKey));
    var serviceResult = testRunService.updateTestRunLinks(testRun.getResult(), defectCollection);

    return serviceResult.hasErrors() ? errorResponse(serviceResult.getErrorMessages()) : Response.ok().status(Response.Status.NO_CONTENT).build();
  }

  // Unlike removeDefect, this skips the run lookup here and hands the id, defect key and app id
  // straight to removeDefect on the service. All three must be present and non-blank.
  @DELETE
  @Path(value = "/{id}/defect/{issueIdOrKey}/{appId}")
  public Response removeDefectForApp(@PathParam("id") Integer id, @PathParam("issueIdOrKey") String issueIdOrKey, @PathParam("appId") String appId) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null || StringUtils.isBlank(issueIdOrKey) || StringUtils.isBlank(appId)) {
      return errorResponse(i18nHelper.getText("execute-test-action.testrun-defect-required"));
    }
    var serviceResult = testRunService.removeDefect(id, issueIdOrKey, appId);

    return serviceResult.hasErrors() ? errorResponse(serviceResult.getErrorMessages()) : Response.ok().status(Response.Status.NO_CONTENT).build();
  }

  @GET
  @Path(value = "/{id}/attachment")
  public Response getAttachments(@PathParam("id") Integer id) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    ServiceResultBean<List<AttachmentBean>> responseBean = testRunService.getTestRunAttachments(id);
    return responseBean.hasErrors() ? errorResponse(responseBean.getErrorMessages()) : Response.ok(responseBean.getResult()).cacheControl(ResponseHelper.noCacheControl).build();
  }

  // Accepts the multipart part named "file", copies it to a temp file, and has the service attach
  // it under the part's own name and content type.
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{id}/attachment/blob")
  public Response uploadAttachmentBlob(@PathParam("id") Integer id, @MultipartFormParam("file") FilePart file) throws IOException {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }
    if (isInvalidFilePart(file)) {
      return evidenceRequiredError();
    }

    File tempFile = writeToTempFile(file);

    var serviceResult = testRunService.uploadTestRunAttachment(id, tempFile, file.getName(), file.getContentType());

    // On failure the service's own HTTP status code is used, not the fixed 400 from errorResponse.
    // Success returns 201.
    return serviceResult.hasErrors() ? ResponseHelper.errorResponse(serviceResult.getHttpStatusCode(), new ErrorMessageBean(serviceResult.getErrorMessages()).toJson())
            : Response.ok().status(Response.Status.CREATED).build();
  }

  // A part is rejected when it is absent or lacks a non-blank content type or name, because both
  // are passed on to the upload.
  private boolean isInvalidFilePart(FilePart file) {
    return file == null || StringUtils.isBlank(file.getContentType()) || StringUtils.isBlank(file.getName());
  }

  private File writeToTempFile(FilePart file) throws IOException {
    // createTempFile picks a unique name in the system temp directory, so concurrent uploads do
    // not overwrite each other.
    File tempFile = File.createTempFile("attachment-", ".tmp");
    file.write(tempFile);
    return tempFile;
  }

  @POST
  @Path(value = "/{id}/attachment")
  public Response addAttachment(@PathParam("id") Integer id, EvidenceBean evidenceBean) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    // The evidence bean goes to the service together with the id; the run lookup happens there.
    var serviceResult = testRunService.addTestRunEvidenceById(id, evidenceBean);

    return serviceResult.hasErrors() ? errorResponse(serviceResult.getErrorMessages()) : Response.ok().status(Response.Status.CREATED).build();
  }

  @DELETE
  @Path(value = "/{id}/attachment")
  public Response removeAttachments(@PathParam("id") Integer id, String evidenceBeans) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    var serviceResult = testRunService.deleteTestRunAttachment(id, evidenceBeans);
    return serviceResult.hasErrors() ? errorResponse(serviceResult.getErrorMessages()) : Response.ok().status(Response.Status.NO_CONTENT).build();
  }


  @DELETE
  @Path(value = "{id}/attachment/{attachmentid}")
  public Response removeAttachment(@PathParam("id") Integer id, @PathParam("attachmentid") Integer attachmentId) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    // Either id being null gives the testrun-id-required message as a 400, sent through
    // ResponseHelper directly.
    if (id == null || attachmentId == null) {
      String message = i18nHelper.getText("execute-test-action.testrun-id-required");
      return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, message);
    }

    var testRun = testRunService.getTestRunResult(id);
    if (testRun.hasErrors()) return errorResponse(testRun.getErrorMessages());

    var serviceResult = testRunService.removeTestRunEvidence(testRun.getResult(), attachmentId);

    // The service reports failure as a present Optional message, the opposite sense of the
    // ServiceResultBean checks elsewhere. An empty result means success and returns 204.
    return serviceResult.isPresent() ? errorResponse(serviceResult.get()) : Response.status(Response.Status.NO_CONTENT).cacheControl(ResponseHelper.noCacheControl).build();
  }

  @GET
  @Path(value = "/{id}/assignee")
  public Response getAssignee(@PathParam("id") Integer id) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    ServiceResultBean<String> assignee = testRunService.getTestRunAssignee(id);
    return assignee.hasErrors() ? errorResponse(assignee.getErrorMessages()) : Response.ok(assignee.getResult()).build();
  }

  @PUT
  @Path("/{id}/assignee")
  @Produces(MediaType.APPLICATION_JSON)
  public Response updateAssignee(@PathParam("id") Integer id, @QueryParam("user") String user) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    var testRun = testRunService.getTestRunResult(id);
    if (testRun.hasErrors()) return errorResponse(testRun.getErrorMessages());
    // A null or missing user query parameter is still forwarded to the service.
    var serviceResult = testRunService.assignTestRun(testRun.getResult(), user);

    return serviceResult.hasErrors() ? errorResponse(serviceResult.getErrorMessages()) : Response.ok(serviceResult.getResult()).build();
  }

  @GET
  @Path(value = "/{id}/executedBy")
  public Response getExecutedBy(@PathParam("id") Integer id) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return errorType;
    }

    if (id == null) {
      return testRunIdRequiredError();
    }

    ServiceResultBean<String> executedBy = testRunService.getTestRunExecutedBy(id);
    return executedBy.hasErrors() ? errorResponse(executedBy.getErrorMessages()) : Response.ok(executedBy.getResult()).build();
  }


  // A blank status gives an empty success, so callers can merge the result into their error
  // handling without a special case.
  private ServiceResultBean<String> setRunStatus(TestRun testRun, String runStatus) {
    if (StringUtils.isNotBlank(runStatus)) {
      return testRunService.updateTestRunStatus(testRun, runStatus);
    } else {
      return ServiceResultBean.successWithoutResult();
    }
  }

  // Builds the success body for updateTestRun from the run id, evidence ids, warnings and step
  // results.
  private TestRunResponseBean buildTestRunResponse(TestRun testRun, List<String> warnings, List<Integer> evidenceIds, List<TestStepResultResponseBean> testSteps) {
    return new TestRunResponseBean(testRun.getID(), evidenceIds, warnings, testSteps);
  }

  private Response toTestRunResponse(TestRun testRun) {
    // An empty Optional from getTestRunBeanV2 becomes the custom-fields error; a present bean is
    // returned with 200.
    return testRunService.getTestRunBeanV2(testRun).map(this::toOkResponse).orElseGet(this::customFieldsError);
  }

  private Response toOkResponse(TestRunBeanV2 testRunBeanV2) {
    return Response.ok(testRunBeanV2).build();
  }

  // Returns the first failing check in the order license, run id, custom field id. An empty result
  // means the caller may go on.
  private Optional<Response> validateIds(Integer id, Integer customFieldId) {
    Response errorType = licenseErrorOrNull();
    if (errorType != null) {
      return Optional.of(errorType);
    }

    if (id == null) {
      return Optional.of(testRunIdRequiredError());
    }

    if (customFieldId == null) {
      return Optional.of(cfIdRequiredError());
    }
    return Optional.empty();
  }

  // A null issue and an issue of the wrong type both give the same not-found error, naming the key
  // the caller supplied.
  private Optional<Response> validateIssues(Issue test, Issue testExec, String testIssueKey, String testExecIssueKey) {
    Optional<Issue> optionalTest = Optional.ofNullable(test);
    if (!optionalTest.isPresent() || !issueTypeService.isTest(optionalTest.get())) {
      return Optional.of(testNotFoundError(testIssueKey));
    }

    Optional<Issue> optTestExecution = Optional.ofNullable(testExec);
    if (!optTestExecution.isPresent() || !isTestExecutionIssue(testExec)) {
      return Optional.of(testExecNotFoundError(testExecIssueKey));
    }

    return Optional.empty();
  }

  private boolean isTestExecutionIssue(Issue issue) {
    // Both the standard execution type and its sub-task variant are accepted.
    return issueTypeService.isTestExecution(issue) || issueTypeService.isSubTaskTestExecution(issue);
  }

  private Response evidenceRequiredError() {
    return errorResponse(i18nHelper.getText("public-rest-api.testrun.error.evidence-required"));
  }

  private Response updateTestRunError(String msgError) {
    // The already joined error text is placed into the localized update-test-run message.
    return errorResponse(i18nHelper.getText("public-rest-api.testrun.error.updateTestRun", msgError));
  }

  private Response testRunIdRequiredError() {
    return errorResponse(i18nHelper.getText("execute-test-action.testrun-id-required"));
  }

  private Response cfIdRequiredError() {
    return errorResponse(i18nHelper.getText("public-rest-api.testrun.error.CFIdRequired"));
  }

  private Response paramsRequiredError() {
    return errorResponse(i18nHelper.getText("public-rest-api.params-required"));
  }

  private Response testExecNotFoundError(String testExecIssueKey) {
    return errorResponse(i18nHelper.getText("public-rest-api.testexec-notfound", testExecIssueKey));
  }

  private Response testNotFoundError(String testIssueKey) {
    return errorResponse(i18nHelper.getText("public-rest-api.test-notfound", testIssueKey));
  }

  private Response customFieldsError() {
    return errorResponse(i18nHelper.getText("public-rest-api.testrun.error.customFields"));
  }

  // Every error built here is a 400 whose body is the message serialized by ErrorMessageBean.
  private Response errorResponse(String message) {
    ErrorMessageBean beanError = new ErrorMessageBean(message);
    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, beanError.toJson());
  }

}
