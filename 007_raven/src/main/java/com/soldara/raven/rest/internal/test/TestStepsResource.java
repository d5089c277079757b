/*
 * Serves the REST paths under a test issue's steps: four legacy handlers (GET, GET by id, POST and
 * PUT by id) answer 301 with a Location under customFields, and the rest act on real data.
 * deleteSteps, getStepAttachments and deleteStepAttachment share one validation order: missing
 * path values give 400, then the key must resolve to an issue whose type maps to
 * RavenIssueType.TEST or the answer is 404. The two step-level handlers also load the step and
 * require it to belong to that issue. Only after these checks does work pass to TestStepService or
 * AttachmentBeanFactory, with localized error texts taken from i18n.
 */
package com.soldara.raven.rest.internal.test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.OperationResult;

import java.net.URISyntaxException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.soldara.raven.rest.internal.ResponseHelper.errorResponse;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;

/**
 * Every handler reads and writes JSON, and the class-level path template makes testKey available
 * to each method as a path parameter.
 */
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Path("/test/{testKey}/steps")
public class TestStepsResource {

    private static final Logger logger = LoggerFactory.getLogger(TestStepsResource.class);

    private final TestStepService testStepService;
    private final TransportBeanFactory transportBeanFactory;
    private final AttachmentBeanFactory attachmentBeanFactory;
    private final IssueManager issueManager;
    private final RavenAttachmentService attachmentService;
    private final I18nHelper i18n;
    // Maps an issue's type to a RavenIssueType value, which the handlers compare with TEST to
    // decide whether the key names a test.
    private final RavenIssueTypeService issueTypeService;

    // Stores each collaborator as given, with no null checks, so every one must be non-null before
    // any handler runs.
    public TestStepsResource(final TestStepService testStepService, final TransportBeanFactory transportBeanFactory,
                             final AttachmentBeanFactory attachmentBeanFactory, final IssueManager issueManager, final RavenAttachmentService attachmentService,
                             final I18nHelper i18n, final RavenIssueTypeService issueTypeService) {
        this.testStepService = testStepService;
        this.transportBeanFactory = transportBeanFactory;
        this.attachmentBeanFactory = attachmentBeanFactory;
        this.issueManager = issueManager;
        this.attachmentService = attachmentService;
        this.i18n = i18n;
        this.issueTypeService = issueTypeService;
    }

    // Ignores testKey and answers 301 with a relative Location of
    // customFields/preRenderedTestValues and a testId query parameter holding the fixed text
    // {testId}; noCacheControl is attached so the response is not cached.
    @GET
    public Response redirectPreRenderedValues(@PathParam("testKey") String testKey) throws URISyntaxException {
        return Response.status(Response.Status.MOVED_PERMANENTLY)
                .location(new URIBuilder("customFields/preRenderedTestValues").addParameter("testId", "{testId}").build())
                .entity("Endpoint no longer active")
                .cacheControl(noCacheControl)
                .build();
    }

    // Same 301 pattern as the handler above but pointing at customFields/testValues; the id
    // argument is not used in the Location.
    @GET
    @Path("/{id}")
    public Response redirectTestValues(@PathParam("id") Integer id)
            throws URISyntaxException {
        return Response.status(Response.Status.MOVED_PERMANENTLY)
                .location(new URIBuilder("customFields/testValues").addParameter("testId", "{testId}").build())
                .entity("Endpoint no longer active")
                .cacheControl(noCacheControl)
                .build();
    }

    // The request body and testKey are accepted but unused; the client is sent to
    // customFields/values.
    @POST
    public Response redirectCreateValues(@PathParam("testKey") String testKey, TestStepBean stepBean)
            throws URISyntaxException {
        return Response.status(Response.Status.MOVED_PERMANENTLY)
                .location(new URIBuilder("customFields/values").addParameter("testId", "{testId}").build())
                .entity("Endpoint no longer active")
                .cacheControl(noCacheControl)
                .build();
    }

    // Like the POST handler it redirects to customFields/values, so create and update share one
    // target regardless of id.
    @PUT
    @Path("/{id}")
    public Response redirectUpdateValues(@PathParam("testKey") String testKey, @PathParam("id") Integer id, TestStepBean stepBean)
            throws URISyntaxException {
        return Response.status(Response.Status.MOVED_PERMANENTLY)
                .location(new URIBuilder("customFields/values").addParameter("testId", "{testId}").build())
                .entity("Endpoint no longer active")
                .cacheControl(noCacheControl)
                .build();
    }

    /**
     * Deletes all manual test steps of a given test
     *
     * @param testKey the test's key
     * @return non descriptive representation of whether or not the operation succeeded
     */
    @DELETE
    public Response deleteSteps(@PathParam("testKey") String testKey) {
        logger.debug("Delete all manual test steps of issue {}", testKey);
        // Guard runs before any lookup, so a missing key yields 400 rather than reaching the issue
        // manager.
        if (testKey == null) {
            String message = i18n.getText(
                    "view-issue-test-precondition-section.error.test-key-required");
            return errorResponse(Response.Status.BAD_REQUEST, message);
        }
        // Returns null when no issue has this key, which the next check turns into 404.
        Issue testIssue = issueManager.getIssueObject(testKey);
        // The null test comes first so getIssueType is never called on a missing issue; an
        // existing issue of another type is reported with the same 404 as a missing one.
        if (testIssue == null || issueTypeService.getIssueTypeDef(testIssue.getIssueType()) != RavenIssueType.TEST) {
            String message = i18n.getText("view-issue-test-section.steps.testnotfound", testKey);
            return errorResponse(Response.Status.NOT_FOUND, message);
        }
        // The service's outcome is not inspected, so a request that passes validation always gets
        // 200 with no body.
        testStepService.deleteTestSteps(testIssue);
        return Response.ok().cacheControl(noCacheControl).build();
    }

    /**
     * Retrieves all attachments of a given test step
     *
     * @param testKey the test's key
     * @param stepId  the test's step id
     * @return representation of all attachments of a given test step
     */
    @GET
    @Path("/{id}/attachment")
    public Response getStepAttachments(@PathParam("testKey") String testKey, @PathParam("id") Integer stepId) {
        logger.debug("Retrieving attachments of manual test step '{}' of issue {}", stepId, testKey);
        // Both values are checked together, so either one missing gives the same 400 message.
        if (stepId == null || testKey == null) {
            String message = i18n.getText(
                    "view-issue-test-precondition-section.error.test-key-and-step-required");
            return errorResponse(Response.Status.BAD_REQUEST, message);
        }
        Issue testIssue = issueManager.getIssueObject(testKey);
        if (testIssue == null || issueTypeService.getIssueTypeDef(testIssue.getIssueType()) != RavenIssueType.TEST) {
            String message = i18n.getText(
                    "view-issue-test-precondition-section.error.test-key-and-step-required");
            return errorResponse(Response.Status.NOT_FOUND, message);
        }
        // The step is looked up by id alone, without the test, so its ownership must be checked
        // separately.
        TestStep testStep = testStepService.getTestStep(stepId);
        // Scopes the step to the test in the URL: if step 7 belongs to issue id 10010 but the key
        // resolves to issue id 10020, equals is false and the response is 404.
        if (testStep == null || !testIssue.getId().equals(testStep.getIssue())) {
            String message = i18n.getText("view-issue-test-section.steps.stepnotfound", stepId);
            return errorResponse(Response.Status.NOT_FOUND, message);
        }
        // The entity is whatever bean collection the factory builds for this step, serialized as
        // JSON.
        return Response.ok(attachmentBeanFactory.getBeansForTestStep(testStep))
                .cacheControl(noCacheControl)
                .build();
    }

    /**
     * Deletes an attachment of a given test step
     *
     * @param testKey      the test's key
     * @param stepId       the test's step id
     * @param attachmentId the test's step attachment id
     * @return non descriptive representation of whether or not the operation succeeded
     */
    @DELETE
    @Path("/{id}/attachment/{attachmentId}")
    public Response deleteStepAttachment(@PathParam("testKey") String testKey, @PathParam("id") Integer stepId,
                                         @PathParam("attachmentId") Integer attachmentId) {
        logger.debug("Deleting attachment '{}' of manual test step '{}' of issue {}", attachmentId, stepId, testKey);
        // All three path values are required; any null gives 400 before the issue is fetched.
        if (stepId == null || testKey == null || attachmentId == null) {
            String message = i18n.getText(
                    "view-issue-test-precondition-section.error.test-key-stepid-attachment-required");
            return errorResponse(Response.Status.BAD_REQUEST, message);
        }
        Issue testIssue = issueManager.getIssueObject(testKey);
        if (testIssue == null || RavenIssueType.TEST != issueTypeService.getIssueTypeDef(testIssue.getIssueType())) {
            String message = i18n.getText("view-issue-test-section.steps.testnotfound", testKey);
            return errorResponse(Response.Status.NOT_FOUND, message);
        }
        TestStep testStep = testStepService.getTestStep(stepId);
        if (testStep == null || !testIssue.getId().equals(testStep.getIssue())) {
            String message = i18n.getText("view-issue-test-section.steps.stepnotfound", stepId);
            return errorResponse(Response.Status.NOT_FOUND, message);
        }
        // Uses the ID of the loaded step rather than the raw path value, so the deletion is tied
        // to the step already verified to belong to this test.
        OperationResult operationResult = testStepService.deleteTestStepAttachment(attachmentId, testStep.getID());
        // A failed OperationResult is reported as 500 carrying the service's own message instead
        // of a localized text.
        if (operationResult.failed()) {
            return errorResponse(Response.Status.INTERNAL_SERVER_ERROR, operationResult.getMessage());
        }
        // Success returns 200 with an empty body.
        return Response.ok().build();
    }
}
