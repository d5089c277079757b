/*
 * Serves REST endpoints that export a test's dataset as a downloadable file and import one from an
 * uploaded CSV. Both handlers follow the same path: require a test reference, resolve the test and
 * optional context issue through findIssue, derive a DatasetEntityType from the context issue,
 * resolve a test version by name, then hand off to DatasetService. Each failed step returns early
 * with a JSON error body built by the errorResponse helpers, so later steps can assume the earlier
 * ones succeeded. The class holds only injected collaborators and keeps no state between requests.
 */
package com.soldara.raven.rest.api.v2.dataset;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.Function;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.api.v2.dataset.beans.DatasetExportResult;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testversion.TestVersionService;
import com.soldara.raven.util.FileUtils;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static com.atlassian.jira.util.ErrorCollection.Reason.getWorstReason;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.UNSUPPORTED_MEDIA_TYPE;
import static javax.ws.rs.core.Response.ok;

/**
 * REST resource for the Context Dataset
 *
 */
@Path("/api/dataset")
@Consumes({ APPLICATION_JSON })
@Produces({ APPLICATION_JSON })
@ResourceFilters({ LicenseCheckFilter.class, ExceptionResponseFilter.class })
public class DatasetResource {

    // Resolves the localized message keys used in the error bodies built by this resource.
    private final I18nHelper i18nHelper;
    private final DatasetService datasetService;
    private final IssueManager issueManager;
    // Used to derive the dataset entity type from the context issue and, on import, to check that
    // the test issue is a Test.
    private final RavenIssueTypeService issueTypeService;
    // Looks up a test version by name for a given test issue; its result supplies the version id
    // passed to the dataset service.
    private final TestVersionService testVersionService;

    public DatasetResource(I18nHelper i18nHelper, DatasetService datasetService, IssueManager issueManager,
            RavenIssueTypeService issueTypeService,
            TestVersionService testVersionService) {
        this.i18nHelper = i18nHelper;
        this.datasetService = datasetService;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.testVersionService = testVersionService;
    }

    // Returns the dataset as an octet-stream attachment. The resolved flag defaults to true when
    // omitted and is passed unchanged to the export service. When both an id and a key are given
    // for the same issue, the id is used and the key ignored, as findIssue decides.
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(APPLICATION_JSON)
    @Path("/export")
    public Response exportDataset(@QueryParam("testIssueKey") String testIssueKey,
            @QueryParam("contextIssueKey") String contextIssueKey,
            @QueryParam("testIssueId") Long testIssueId,
            @QueryParam("contextIssueId") Long contextIssueId,
            @DefaultValue("true") @QueryParam("resolved") boolean resolved,
            @QueryParam("testVersion") String testVersion) {

        // Only the test reference is mandatory; the context issue may be omitted entirely, in
        // which case it is passed on as null.
        if (testIssueKey == null && testIssueId == null) {
            return errorResponse(
                    BAD_REQUEST,
                    i18nHelper.getText("raven.export-dataset-test-not-provided")
            );
        }

        Optional<Issue> testIssue = findIssue(testIssueKey, testIssueId);
        Optional<Issue> contextIssue = findIssue(contextIssueKey, contextIssueId);

        // The error names the identifier the caller sent, preferring the id: testIssueId 10001
        // yields a message with 10001 even if a key was also given.
        if (!testIssue.isPresent()) {
            return Optional.ofNullable(testIssueId)
                    .map(String::valueOf)
                    .map(this::testNotFoundResponse)
                    .orElseGet(() -> testNotFoundResponse(testIssueKey));
        }

        // Separates a context that was requested but not found, which is an error, from one never
        // requested, which continues with no context.
        if (!contextIssue.isPresent() && (contextIssueId != null || contextIssueKey != null)) {
            return Optional.ofNullable(contextIssueId)
                    .map(String::valueOf)
                    .map(this::contextNotFoundResponse)
                    .orElseGet(() -> contextNotFoundResponse(contextIssueKey));
        }

        // The entity type depends on the context issue, or on its absence when null is passed; an
        // empty result means the context issue's type is not accepted.
        Optional<DatasetEntityType> entityType = DatasetEntityType.fromContextIssue(issueTypeService, contextIssue.orElse(null));
        if (!entityType.isPresent()) {
            return errorResponse(BAD_REQUEST, i18nHelper.getText("raven-parameterized-tests.error.invalid-entity-type"));
        }

        Long testVersionId = null;
        // On export the version filter applies only to TEST entity types; for other types, or with
        // no testVersion parameter, testVersionId stays null and the service receives no version
        // filter.
        if (testVersion != null && DatasetEntityType.TEST == entityType.get()) {
            // Validates the Test Version Name
            ServiceResultBean<TestVersion> testVersionBean = testVersionService.getVersionByName(testVersion, testIssue.get());
            if (testVersionBean != null && testVersionBean.hasErrors()) {
                return ResponseHelper.errorResponse(testVersionBean.getHttpStatusCode(), testVersionBean.getErrorMessages());
            }
            // Sets the Test Version Id to filter by
            testVersionId = (long) testVersionBean.getResult().getID();
        }


        // Generates the Context Dataset
        ServiceResultBean<DatasetExportResult> exportBean = datasetService.exportDatasetFile(
                testIssue.get(),
                contextIssue.orElse(null),
                resolved, entityType.get(),
                testVersionId
                );

        // Service failures keep the status code chosen by the service rather than a fixed 400.
        if (exportBean.hasErrors()) {
            return errorResponse(exportBean.getHttpStatusCode(), exportBean.getErrorMessages());
        }

        // The file name goes into Content-Disposition as returned by the service, and the no-cache
        // control keeps the download from being reused from a cache.
        DatasetExportResult result = exportBean.getResult();

        // Generates a Response from the Dataset
        return Response.ok(result.getContent())
                .header("Content-Disposition", "attachment;filename=" + result.getFileName())
                .cacheControl(ResponseHelper.noCacheControl)
                .build();

    }

    // Accepts a multipart upload under the form field file, plus query parameters naming the test,
    // the optional context and the test version, and returns an empty 200 on success. Unlike
    // export, it rejects non-CSV uploads with 415 and requires the test issue to be of the Test
    // type.
    @POST
    @Produces(APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path("/import")
    public Response importDataset(
            @QueryParam("testIssueId") Long testIssueId,
            @QueryParam("testIssueKey") String testIssueKey,
            @QueryParam("contextIssueId") Long contextIssueId,
            @QueryParam("contextIssueKey") String contextIssueKey,
            @MultipartFormParam("file") FilePart part,
            @QueryParam("testVersion") String testVersion) {

        if (testIssueKey == null && testIssueId == null) {
            return errorResponse(
                    BAD_REQUEST,
                    i18nHelper.getText("raven.export-dataset-test-not-provided")
            );
        }

        // The file check runs before any issue lookup, so a wrong file type is reported even when
        // the issues do not exist.
        if (!FileUtils.isCsvFile(part)) {
            return errorResponse(UNSUPPORTED_MEDIA_TYPE, i18nHelper.getText("import-file.error.invalid.csv-file"));
        }

        Optional<Issue> testIssue = findIssue(testIssueKey, testIssueId);

        // A found issue that is not a Test gets the same not-found response as a missing one.
        if(!testIssue.isPresent() || !issueTypeService.isTest(testIssue.get())) {
            return resolveAndRespond(testIssueId, testIssueKey, this::testNotFoundResponse);
        }

        Optional<Issue> contextIssue = findIssue(contextIssueKey, contextIssueId);

        if(!contextIssue.isPresent() && (contextIssueId != null || contextIssueKey != null)){
            return resolveAndRespond(
                    contextIssueId,
                    contextIssueKey,
                    this::contextNotFoundResponse
            );
        }

        Optional<DatasetEntityType> entityType = DatasetEntityType.fromContextIssue(issueTypeService, contextIssue.orElse(null));
        if (!entityType.isPresent()) {
            return errorResponse(BAD_REQUEST, i18nHelper.getText("raven-parameterized-tests.error.invalid-entity-type"));
        }

        // Validates the Test Version Name
        ServiceResultBean<TestVersion> testVersionBean = testVersionService.getVersionByName(testVersion, testIssue.get());
        // Unlike export, the version lookup here runs for every entity type and even when
        // testVersion is null; how a null name is handled is up to TestVersionService, and any
        // error it returns stops the import before the dataset service is called.
        if (testVersionBean.hasErrors()) {
            return ResponseHelper.errorResponse(testVersionBean.getHttpStatusCode(), testVersionBean.getErrorMessages());
        }

        // Imports the Context Dataset from the CSV file
        ErrorCollection serviceErrors = datasetService.importDatasetFile(
                testIssue.get(),
                contextIssue.orElse(null),
                entityType.get(),
                part, (long)testVersionBean.getResult().getID()
        );

        // The HTTP status is taken from the most severe reason in the service's error collection,
        // and the whole collection is serialized into the body.
        if (serviceErrors.hasAnyErrors()) {
            return ResponseHelper.errorResponse(
                    getWorstReason(serviceErrors.getReasons()).getHttpStatusCode(),
                    new ErrorMessageBean(serviceErrors).toJson()
            );
        }

        return ok().build();
    }

    // Builds an error for whichever identifier was supplied, preferring the id: id 42 calls
    // function with "42"; with a null id the key is passed instead, even if it is also null.
    private Response resolveAndRespond(Long id, String key, Function<String, Response> function){
        return Optional.ofNullable(id)
                .map(String::valueOf)
                .map(function)
                .orElseGet(() -> function.apply(key));
    }

    // Both not-found helpers answer 400, not 404, with the identifier inserted into the localized
    // message.
    private Response testNotFoundResponse(String testIdentifier) {
        return errorResponse(
                BAD_REQUEST,
                i18nHelper.getText("raven.export-dataset-test-not-found", testIdentifier)
        );
    }

    private Response contextNotFoundResponse(String contextIdentifier) {
        return errorResponse(
                BAD_REQUEST,
                i18nHelper.getText("raven.export-dataset-context-not-found", contextIdentifier)
        );
    }

    // Two overloads let callers pass either a Status enum or a raw int code from a service result;
    // both wrap the message in an ErrorMessageBean JSON body.
    private Response errorResponse(Response.Status status, String message) {
        return ResponseHelper.errorResponse(status, new ErrorMessageBean(message).toJson());
    }
    private Response errorResponse(int status, String message) {
        return ResponseHelper.errorResponse(status, new ErrorMessageBean(message).toJson());
    }

    // An id takes precedence and the key is not consulted at all when an id is present, so a key
    // naming a different issue is ignored; with both null the result is empty without calling
    // IssueManager.
    private Optional<Issue> findIssue(final String issueKey, final Long issueId ){
        if(issueId != null) {
            return Optional.ofNullable(issueManager.getIssueObject(issueId));
        } else if(issueKey != null) {
            return Optional.ofNullable(issueManager.getIssueObject(issueKey));
        } else {
            return Optional.empty();
        }
    }
}
