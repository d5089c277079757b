/*
 * Serves the REST endpoints for one step result inside a test run: reading it, changing its fields
 * or status, and listing, adding and deleting its evidence attachments. Every handler runs the
 * same gate chain in roughly the same order: license check, run id present and run found, step
 * result id present, write-only archive check, a refusal for runs with dataset iterations, and
 * then findStepResultOfRun to confirm the step belongs to that run. Changes go through
 * TestRunManager. New attachments are created by RavenAttachmentUtils on the run's execution
 * issue. Each deleted attachment is recorded in the run's activity log through
 * TestRunActivityManager. All error bodies are built by ResponseHelper from I18nHelper texts.
 */
package com.soldara.raven.rest.api.v1.testrun;

import io.atlassian.fugue.Either;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.util.AttachmentException;
import com.google.common.collect.Lists;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.activity.TestRunActivityType;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.attachment.RavenAttachmentUtils;
import com.soldara.raven.attachment.RavenTemporaryAttachmentsMonitorLocator;
import com.soldara.raven.beans.ErrorMessage;
import com.soldara.raven.beans.TestRunActivityItemBean;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.beans.execution.TestStepResultBean;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.rest.filter.TestRunRequestFilter;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.rest.api.beans.testrun.TestRunBeanFactory;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.statuses.steps.TestStepStatusManager;

import java.io.IOException;
import java.util.ArrayList;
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

import org.apache.commons.lang3.exception.ExceptionUtils;

import static com.soldara.raven.attachment.AttachmentEntityType.TEST_STEP_RESULT;
import static com.soldara.raven.rest.internal.ResponseHelper.noCacheControl;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * REST resource for the step results of a {@link TestRun}.
 * The resource's path is <code>/api/testrun/{id}/step/{stepResultId}</code>.
 */
@Path("/api/testrun/{id}/step/{stepResultId}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@ResourceFilters(TestRunRequestFilter.class)
public class TestStepResultResource extends LicenseCheckedResource {

	/**
	 * Source of every localized error text returned by the handlers; keys are passed with their
	 * arguments, such as the run id or file name.
	 */
	private final I18nHelper i18n;
	private final TestRunManager testRunManager;
	private final IssueManager issueManager;
	/**
	 * Reads and deletes step attachments here, and is also handed to RavenAttachmentUtils when new
	 * evidence is created.
	 */
	private final RavenAttachmentService attachmentService;
	private final AttachmentBeanFactory attachmentBeanFactory;
	private final TestRunActivityManager testRunActivityManager;
	private final TestStepStatusManager testStepStatusManager;
	/**
	 * Not used directly; passed through to RavenAttachmentUtils.createAttachment by both paths
	 * that create evidence.
	 */
	private final RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator;
	private final TestRunBeanFactory testRunBeanFactory;
	private final TestStepResultService testStepResultService;
	/**
	 * Only its iteration count is read; any run whose count is above zero is refused by every
	 * endpoint in this class.
	 */
	private final DatasetMementoService datasetMementoService;
	/**
	 * Consulted only by the handlers that change data, so reads still work on an archived run.
	 */
	private final ArchivableEntityFilter archivableEntityFilter;

	/**
	 * All collaborators are injected. The license service goes to the superclass, which supplies
	 * licenseErrorOrNull to every handler.
	 */
	public TestStepResultResource(LicenseService licenseService,
								  TestRunManager testRunManager,
								  IssueManager issueManager,
								  RavenAttachmentService attachmentService,
								  AttachmentBeanFactory attachmentBeanFactory,
								  I18nHelper i18n,
								  TestRunActivityManager testRunActivityManager,
								  TestStepStatusManager testStepStatusManager,
								  RavenTemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator,
								  TestRunBeanFactory testRunBeanFactory,
								  TestStepResultService testStepResultService,
								  DatasetMementoService datasetMementoService,
								  ArchivableEntityFilter archivableEntityFilter) {
		// Passing the license service up is what lets licenseErrorOrNull work as the first step of
		// each handler.
		super(licenseService);
		this.testRunManager = testRunManager;
		this.issueManager = issueManager;
		this.attachmentService = attachmentService;
		this.attachmentBeanFactory = attachmentBeanFactory;
		this.i18n = i18n;
		this.testRunActivityManager = testRunActivityManager;
		this.testStepStatusManager = testStepStatusManager;
		this.temporaryAttachmentsMonitorLocator = temporaryAttachmentsMonitorLocator;
		this.testRunBeanFactory = testRunBeanFactory;
		this.testStepResultService = testStepResultService;
		this.datasetMementoService = datasetMementoService;
		this.archivableEntityFilter = archivableEntityFilter;
	}

	/**
	 * 
	 * GET /api/testrun/{id}/step/{stepResultId}
	 * 
	 * Description: Retrieves the result of a test step.
	 * 
	 * @param testRunId Test Run ID
	 * @param stepResultId Test Step Result ID
	 * @return error or 200 OK
	 */
	@GET
	@Path("/")
	@ResourceFilters(TestRunRequestFilter.class)
	public Response getTestStepResult( @PathParam( "id" ) Integer testRunId,
									   @PathParam( "stepResultId" ) Integer stepResultId ) {

		// The license check comes first, so an unlicensed instance gets that error before any run
		// or step lookup is attempted.
		Response response = licenseErrorOrNull();
		if( response != null ) {
			return response;
		}

		// A null run id is rejected with 400 before the lookup, which is then done with a non-null
		// id.
		if( testRunId == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-id-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		TestRun testRun = testRunManager.getTestRunById( testRunId );
		// An unknown run gives 404. An unknown or foreign step result, checked further down, gives
		// 400 instead.
		if( testRun == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-notfound", testRunId );
			return ResponseHelper.errorResponse( NOT_FOUND, msg );
		}

		if( stepResultId == null ) {
			String msg = i18n.getText( "public-rest-api.stepResultId-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// Step results of parameterized runs are not served here. A run with, say, 3 iterations
		// gets 400 even when the step id is valid.
		if( datasetMementoService.getIterationCount( testRun ) > 0 ) {
			return ResponseHelper.errorResponse( BAD_REQUEST, i18n.getText( "raven-parameterized-tests.api.iterations.not-supported" ) );
		}

		// The step must belong to the run in the path. A step of another run is reported as
		// invalid, just like an id that does not exist.
		Optional<TestStepResult> testStepResult = findStepResultOfRun( stepResultId, testRun );
		if( !testStepResult.isPresent() ) {
			String msg = i18n.getText( "public-rest-api.invalid-stepResultId", stepResultId );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// The step is returned as the wiki bean built by TestRunBeanFactory, and the response is
		// marked not to be cached.
		return Response.ok( testRunBeanFactory.createStepWikiBean( testStepResult.get() ) )
				.cacheControl( noCacheControl ).build();
	}

	/**
	 * 
	 * PUT /api/testrun/{id}/step/{stepResultId}
	 * 
	 * Description: Update a step result.
	 * 
	 * @param testRunId Test Run ID
	 * @param stepResultId Test Step Result ID
	 * @param stepResultBean Test Step Result Bean for this step bean
	 * @return error or 200 OK with the evidence errors
	 */
	@PUT
	@Path("/")
	public Response updateTestStepResult( @PathParam( "id" ) Integer testRunId,
										  @PathParam( "stepResultId" ) Integer stepResultId,
										  TestStepResultBean stepResultBean ) {

		// Same gate chain as the read endpoint, with an archive check added because this call
		// writes.
		Response response = licenseErrorOrNull();
		if( response != null ) {
			return response;
		}

		if( testRunId == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-id-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		TestRun testRun = testRunManager.getTestRunById( testRunId );
		if( testRun == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-notfound", testRunId );
			return ResponseHelper.errorResponse( NOT_FOUND, msg );
		}
		if( stepResultId == null ) {
			String msg = i18n.getText( "execute-test-action.stepResultId-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		// An archived run is refused with 403 before the iteration check, so an archived
		// parameterized run reports the archive error.
		if( archivableEntityFilter.isArchived( testRun ) ) {
			return ResponseHelper.errorResponse( FORBIDDEN, i18n.getText( "execute-test-action.error.archived" ) );
		}

		if( datasetMementoService.getIterationCount( testRun ) > 0 ) {
			return ResponseHelper.errorResponse( BAD_REQUEST, i18n.getText( "raven-parameterized-tests.api.iterations.not-supported" ) );
		}
		Optional<TestStepResult> testStepResult = findStepResultOfRun( stepResultId, testRun );
		if( !testStepResult.isPresent() ) {
			String msg = i18n.getText( "public-rest-api.invalid-stepResultId", stepResultId );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		// The id is taken from the step result that was found, not from the path parameter,
		// although the two are equal after the membership filter.
		int testStepResultId = testStepResult.get().getID();

		// Status, comment, defects and actual result are written before any evidence is handled. A
		// later evidence failure does not undo this update, and the request still returns 200.
		testRunManager.updateStepResult( testStepResultId, stepResultBean.getStatus(),
				stepResultBean.getComment(), stepResultBean.getDefects(), stepResultBean.getActualResult() );

		// invalid evidences and failed attachments are reported back instead of failing the request
		final List<ErrorMessage> errors = new ArrayList<>();
		// The execution issue is looked up once and shared by every evidence attached in this
		// request.
		MutableIssue testExecIssue = issueManager.getIssueObject( testRun.getTestExecIssue() );
		// Each evidence is validated and then attached in order. Failures are collected rather
		// than stopping the loop, so valid evidences after a bad one are still stored.
		stepResultBean.getEvidences().stream()
				.map( this::validateEvidence )
				.forEach( ee -> {
					// Right holds an evidence that passed every check in validateEvidence and can
					// be attached.
					if( ee.isRight() ) {
						EvidenceBean evidence = ee.right().get();
						try {
							RavenAttachmentUtils.createAttachment( temporaryAttachmentsMonitorLocator, attachmentService, evidence.getData(),
									evidence.getFilename(), evidence.getContentType(), testExecIssue,
									testStepResultId, TEST_STEP_RESULT );
						} catch( AttachmentException | IOException e ) {
							// Attachment and I/O failures contribute only the exception message,
							// without a file name.
							errors.add( new ErrorMessage( e.getMessage() ) );
						}
					}
					else {
						// Left already holds the localized validation error, with the file name
						// when one was present.
						errors.add( ee.left().get() );
					}
				} );

		// The body is the list of evidence errors. It is empty when every evidence was attached,
		// and a 200 status does not mean all evidences succeeded.
		return Response.ok( errors ).cacheControl( noCacheControl ).build();
	}

	/**
	 * Only a step result of the run in the path is found; any other id is treated as unknown.
	 */
	private Optional<TestStepResult> findStepResultOfRun( int stepResultId, TestRun testRun ) {
		// Looks up by id and keeps the result only if its run id equals the given run's id. For
		// example, step 7 of run 3 requested under run 4 yields empty, and the caller answers 400.
		return testStepResultService.findById( stepResultId )
				.filter( result -> result.getTestRun().getID() == testRun.getID() );
	}

	/**
	 * Checks run in order: null, then filename, data and content type. The first failure wins.
	 * isBlank treats whitespace-only values as missing, so a filename of "  " is rejected. Errors
	 * after the filename check carry the filename so the client can tell which evidence failed.
	 */
	private Either<ErrorMessage, EvidenceBean> validateEvidence( EvidenceBean evidence ) {
		// A null element in the evidence list is reported as an error and does not abort the
		// update.
		if( evidence == null ) {
			String msg = i18n.getText( "public-rest-api.evidence" );
			return Either.left( new ErrorMessage( msg ) );
		}
		if( isBlank( evidence.getFilename() ) ) {
			String msg = i18n.getText( "public-rest-api.evidence-filename" );
			return Either.left( new ErrorMessage( msg ) );
		}
		if( isBlank( evidence.getData() ) ) {
			String msg = i18n.getText( "public-rest-api.evidence-data" );
			// From here on the filename is known to be non-blank, so it is attached to the error
			// message.
			return Either.left( new ErrorMessage( evidence.getFilename(), msg ) );
		}
		if( isBlank( evidence.getContentType() ) ) {
			String msg = i18n.getText( "public-rest-api.evidence-contenttype" );
			return Either.left( new ErrorMessage( evidence.getFilename(), msg ) );
		}
		// Valid evidences are returned unchanged on the right for the caller to attach.
		return Either.right( evidence );
	}

	/**
	 * 
	 * GET /api/testrun/{id}/step/{stepResultId}/status
	 * 
	 * Description: Retrieves a test step result status string.
	 *
	 * @param testRunId Test Run ID
	 * @param stepResultId Test Step Result ID
	 * @return error or 200 OK
	 */
	@GET
	@Path("/status")
	public Response getTestStepStatus( @PathParam( "id" ) Integer testRunId,
									   @PathParam( "stepResultId" ) Integer stepResultId ) {

		// Read-only handler, so there is no archive check, but runs with iterations are still
		// refused.
		Response response = licenseErrorOrNull();
		if( response != null ) {
			return response;
		}

		if( testRunId == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-id-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		TestRun testRun = testRunManager.getTestRunById( testRunId );
		if( testRun == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-notfound", testRunId );
			return ResponseHelper.errorResponse( NOT_FOUND, msg );
		}

		if( stepResultId == null ) {
			String msg = i18n.getText( "public-rest-api.stepResultId-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		if( datasetMementoService.getIterationCount( testRun ) > 0 ) {
			return ResponseHelper.errorResponse( BAD_REQUEST, i18n.getText( "raven-parameterized-tests.api.iterations.not-supported" ) );
		}

		Optional<TestStepResult> testStepResult = findStepResultOfRun( stepResultId, testRun );
		if( !testStepResult.isPresent() ) {
			String msg = i18n.getText( "public-rest-api.invalid-stepResultId", stepResultId );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// The step stores a status id. It is resolved through TestStepStatusManager, and only the
		// status name is returned as the body. Unlike the other reads, no cache-control header is
		// set here.
		return Response.ok( testStepStatusManager.getStatusById( testStepResult.get().getStatus() ).getName() ).build();
	}

	/**
	 * 
	 * PUT /api/testrun/{id}/step/{stepResultId}/status
	 * 
	 * Description: Updates a test step result status.
	 * 
	 * @param testRunId Test Run ID
	 * @param stepResultId Test Step Result ID
	 * @param statusParam New Status
	 * @return error or 200 OK
	 */
	@PUT
	@Path("/status")
	public Response updateTestStepStatus( @PathParam( "id" ) Integer testRunId,
										  @PathParam( "stepResultId" ) Integer stepResultId,
										  @QueryParam( "status" ) String statusParam ) {

		Response response = licenseErrorOrNull();
		if( response != null ) {
			return response;
		}

		if( testRunId == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-id-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		TestRun testRun = testRunManager.getTestRunById( testRunId );
		if( testRun == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-notfound", testRunId );
			return ResponseHelper.errorResponse( NOT_FOUND, msg );
		}

		// The status is validated before the step result id, so a request missing both reports the
		// status error first.
		if( isBlank( statusParam ) ) {
			String msg = i18n.getText( "public-rest-api.status-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		// The name must resolve to a known status. A blank or unknown name never reaches the
		// update.
		if( testStepStatusManager.getStatusByName( statusParam ) == null ) {
			String msg = i18n.getText( "public-rest-api.status-notfound", statusParam );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		if( stepResultId == null ) {
			String msg = i18n.getText( "public-rest-api.stepResultId-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// Write endpoint: archived runs are refused with 403 after the input checks.
		if( archivableEntityFilter.isArchived( testRun ) ) {
			return ResponseHelper.errorResponse( FORBIDDEN, i18n.getText( "execute-test-action.error.archived" ) );
		}

		if( datasetMementoService.getIterationCount( testRun ) > 0 ) {
			return ResponseHelper.errorResponse( BAD_REQUEST, i18n.getText( "raven-parameterized-tests.api.iterations.not-supported" ) );
		}

		Optional<TestStepResult> testStepResult = findStepResultOfRun( stepResultId, testRun );
		if( !testStepResult.isPresent() ) {
			String msg = i18n.getText( "public-rest-api.invalid-stepResultId", stepResultId );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		int testStepResultId = testStepResult.get().getID();

		// Only the status changes here. The status name is passed as given, with null for the two
		// remaining arguments.
		testRunManager.updateStepResultWithStatus( testStepResultId, statusParam, null, null );
		return Response.ok().build();
	}

	/**
	 * 
	 * GET /api/testrun/{id}/step/{stepResultId}/attachment
	 * 
	 * Description: Retrieves the evidence associated to the step.
	 * 
	 * @param testRunId Test Run ID
	 * @param stepResultId Test Step Result ID
	 * @return The step's evidence.
	 */
	@GET
	@Path("/attachment")
	public Response getTestStepAttachment( @PathParam( "id" ) Integer testRunId,
										   @PathParam( "stepResultId" ) Integer stepResultId ) {

		// Read-only handler: the archive state is not checked, so evidence of archived runs can
		// still be listed.
		Response response = licenseErrorOrNull();
		if( response != null ) {
			return response;
		}

		if( testRunId == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-id-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		TestRun testRun = testRunManager.getTestRunById( testRunId );
		if( testRun == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-notfound", testRunId );
			return ResponseHelper.errorResponse( NOT_FOUND, msg );
		}

		if( stepResultId == null ) {
			String msg = i18n.getText( "public-rest-api.stepResultId-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		if( datasetMementoService.getIterationCount( testRun ) > 0 ) {
			return ResponseHelper.errorResponse( BAD_REQUEST, i18n.getText( "raven-parameterized-tests.api.iterations.not-supported" ) );
		}

		Optional<TestStepResult> testStepResult = findStepResultOfRun( stepResultId, testRun );
		if( !testStepResult.isPresent() ) {
			String msg = i18n.getText( "public-rest-api.invalid-stepResultId", stepResultId );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// The attachment beans come from AttachmentBeanFactory for this step result, and the
		// response is not cached.
		return Response
				.ok( attachmentBeanFactory.getBeansForTestStepResult( testStepResult.get() ) )
				.cacheControl( noCacheControl ).build();
	}

	/**
	 * 
	 * POST /api/testrun/{id}/step/{stepResultId}/attachment
	 * 
	 * Description: Adds an evidence to the step.
	 *
	 * @param testRunId Test Run ID
	 * @param stepResultId Test Step Result ID
	 * @param evidence Evidence to attach
	 * @return error or 200 OK
	 */
	@POST
	@Path("/attachment")
	public Response addTestStepAttachment( @PathParam( "id" ) Integer testRunId,
										   @PathParam( "stepResultId" ) Integer stepResultId,
										   EvidenceBean evidence ) {

		Response response = licenseErrorOrNull();
		if( response != null ) {
			return response;
		}

		if( testRunId == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-id-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		TestRun testRun = testRunManager.getTestRunById( testRunId );
		if( testRun == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-notfound", testRunId );
			return ResponseHelper.errorResponse( NOT_FOUND, msg );
		}

		if( stepResultId == null ) {
			String msg = i18n.getText( "public-rest-api.stepResultId-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		if( archivableEntityFilter.isArchived( testRun ) ) {
			return ResponseHelper.errorResponse( FORBIDDEN, i18n.getText( "execute-test-action.error.archived" ) );
		}

		if( datasetMementoService.getIterationCount( testRun ) > 0 ) {
			return ResponseHelper.errorResponse( BAD_REQUEST, i18n.getText( "raven-parameterized-tests.api.iterations.not-supported" ) );
		}

		Optional<TestStepResult> testStepResult = findStepResultOfRun( stepResultId, testRun );
		if( !testStepResult.isPresent() ) {
			String msg = i18n.getText( "public-rest-api.invalid-stepResultId", stepResultId );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// The evidence body is validated only after the run and step checks. It is checked in the
		// order data, filename, content type, which differs from validateEvidence.
		if( evidence == null ) {
			String msg = i18n.getText( "public-rest-api.evidence" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		final String data = evidence.getData();
		// Only null or empty values are refused here. Whitespace-only data, filename or content
		// type pass, unlike in the bulk update path.
		if( data == null || data.isEmpty() ) {
			String msg = i18n.getText( "public-rest-api.evidence-data" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		final String filename = evidence.getFilename();
		if( filename == null || filename.isEmpty() ) {
			String msg = i18n.getText( "public-rest-api.evidence-filename" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		final String contentType = evidence.getContentType();
		if( contentType == null || contentType.isEmpty() ) {
			String msg = i18n.getText( "public-rest-api.evidence-contenttype" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// The attachment is created on the run's execution issue and bound to this step result
		// with the TEST_STEP_RESULT entity type.
		try {
			MutableIssue testExecIssue = issueManager.getIssueObject( testRun.getTestExecIssue() );
			RavenAttachmentUtils.createAttachment( temporaryAttachmentsMonitorLocator, attachmentService, data, filename, contentType,
					testExecIssue, testStepResult.get().getID(), TEST_STEP_RESULT );
		} catch( DataAccessException | AttachmentException e ) {
			String msg = i18n.getText( "public-rest-api.error-attachment" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		} catch( IOException e ){
            String msg = i18n.getText( "public-rest-api.error-attachment" );
            return ResponseHelper.errorResponse( BAD_REQUEST, msg );
        }

		// A success returns an empty 200 body. The new attachment's id is not reported.
		return Response.ok().cacheControl( noCacheControl ).build();
	}

	/**
	 * 
	 * DELETE /api/testrun/{id}/step/{stepResultId}/attachment
	 * 
	 * Description: Deletes the step attachments with the given filename.
	 *
	 * @param testRunId Test Run ID
	 * @param stepResultId Test Step Result ID
	 * @param filename Name of the attachments to delete
	 * @return error or 200 OK
	 */
	@DELETE
	@Path("/attachment")
	public Response deleteTestStepAttachments( @PathParam( "id" ) Integer testRunId,
											   @PathParam( "stepResultId" ) Integer stepResultId,
											   String filename ) {

		// Same gate chain as the other writes. The filename comes from the raw request body, not
		// from a query or path parameter.
		Response response = licenseErrorOrNull();
		if( response != null ) {
			return response;
		}

		if( testRunId == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-id-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		TestRun testRun = testRunManager.getTestRunById( testRunId );
		if( testRun == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-notfound", testRunId );
			return ResponseHelper.errorResponse( NOT_FOUND, msg );
		}

		if( stepResultId == null ) {
			String msg = i18n.getText( "public-rest-api.stepResultId-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		if( archivableEntityFilter.isArchived( testRun ) ) {
			return ResponseHelper.errorResponse( FORBIDDEN, i18n.getText( "execute-test-action.error.archived" ) );
		}

		if( datasetMementoService.getIterationCount( testRun ) > 0 ) {
			return ResponseHelper.errorResponse( BAD_REQUEST, i18n.getText( "raven-parameterized-tests.api.iterations.not-supported" ) );
		}

		Optional<TestStepResult> testStepResult = findStepResultOfRun( stepResultId, testRun );
		if( !testStepResult.isPresent() ) {
			String msg = i18n.getText( "public-rest-api.invalid-stepResultId", stepResultId );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// An empty body is rejected before any attachment is read.
		if( filename.isEmpty() ) {
			String msg = i18n.getText( "public-rest-api.filename-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// Only attachments bound to this step result with the TEST_STEP_RESULT type are
		// candidates.
		final List<Attachment> attachments = attachmentService.getAttachments( testStepResult.get().getID(), TEST_STEP_RESULT );
		int count = 0;
		for( final Attachment attachment : attachments ) {
			// Matching is exact and case-sensitive. Every match is deleted, so two attachments
			// named "log.txt" give two deletions, count 2, and two activity entries.
			if( attachment.getFileName().equals( filename ) ) {
				try {
					attachmentService.deleteAttachment( attachment.getID() );
					count++;
					final TestRunActivityItemBean item = new TestRunActivityItemBean( i18n.getText( "commom.label.attachment.removed" ),
							attachment.getFileName(), null );
					// Each deletion is logged separately on the run as a REMOVE_ATTACHMENT
					// activity item holding the file name.
					testRunActivityManager.addActivity( testRun, TestRunActivityType.REMOVE_ATTACHMENT, null, Lists.newArrayList( item ) );
				} catch( final RemoveException e ) {
					// A failed removal stops the loop with 500. Attachments already deleted
					// earlier in the loop stay deleted.
					return ResponseHelper.errorResponse( INTERNAL_SERVER_ERROR, ExceptionUtils.getMessage( e ) );
				}
			}
		}
		// No attachment with that name gives 400. The message names the file and the run id.
		if( count == 0 ) {
			String msg = i18n.getText( "public-rest-api.attachment-filename-error", filename, Integer.toString( testRunId ) );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		return Response.ok().cacheControl( noCacheControl ).build();
	}

	/**
	 * 
	 * DELETE /api/testrun/{id}/step/{stepResultId}/attachment/{attachmentid}
	 * 
	 * Description: Deletes the given step attachment.
	 *
	 * @param testRunId Test Run ID
	 * @param stepResultId Test Step Result ID
	 * @param attachmentId Attachment ID
	 * @return error or 200 OK
	 */
	@DELETE
	@Path("/attachment/{attachmentid}")
	public Response deleteTestStepAttachment( @PathParam( "id" ) Integer testRunId,
											  @PathParam( "stepResultId" ) Integer stepResultId,
											  @PathParam( "attachmentid" ) Integer attachmentId ) {

		// Deletes one attachment by id. It must belong to this step result, which is checked after
		// the lookup.
		Response response = licenseErrorOrNull();
		if( response != null ) {
			return response;
		}

		if( testRunId == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-id-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		TestRun testRun = testRunManager.getTestRunById( testRunId );
		if( testRun == null ) {
			String msg = i18n.getText( "execute-test-action.testrun-notfound", testRunId );
			return ResponseHelper.errorResponse( NOT_FOUND, msg );
		}

		if( stepResultId == null ) {
			String msg = i18n.getText( "execute-test-action.stepResultId-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// In this handler the iteration check comes before the archive check, so an archived
		// parameterized run gets 400 rather than 403.
		if( datasetMementoService.getIterationCount( testRun ) > 0 ) {
			return ResponseHelper.errorResponse( BAD_REQUEST, i18n.getText( "raven-parameterized-tests.api.iterations.not-supported" ) );
		}

		if( archivableEntityFilter.isArchived( testRun ) ) {
			return ResponseHelper.errorResponse( FORBIDDEN, i18n.getText( "execute-test-action.error.archived" ) );
		}

		Optional<TestStepResult> testStepResult = findStepResultOfRun( stepResultId, testRun );
		if( !testStepResult.isPresent() ) {
			String msg = i18n.getText( "public-rest-api.invalid-stepResultId", stepResultId );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// The attachment id is checked only after the run and step are confirmed.
		if( attachmentId == null ) {
			String msg = i18n.getText( "public-rest-api.id-required" );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}
		// An unknown id gives 400. Ownership is checked separately below.
		final Attachment attachment = attachmentService.getAttachment( attachmentId );
		if( attachment == null ) {
			String msg = i18n.getText( "public-rest-api.attachment-id-notfound", Integer.toString( attachmentId ) );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		// The attachment must be bound to this step result, and its stored type must equal the
		// TEST_STEP_RESULT ordinal. For example, an attachment of step 7 requested under step 8 is
		// refused with 400, and nothing is deleted.
		if( testStepResult.get().getID() == attachment.getEntityId() && attachment.getType() == TEST_STEP_RESULT.ordinal() ) {
			try {
				attachmentService.deleteAttachment( attachment.getID() );
				final TestRunActivityItemBean item = new TestRunActivityItemBean( i18n.getText( "commom.label.attachment.removed" ),
						attachment.getFileName(), null );
				// A successful deletion is recorded in the run's activity log with the
				// attachment's file name, as in the bulk delete.
				testRunActivityManager.addActivity( testRun, TestRunActivityType.REMOVE_ATTACHMENT, null, Lists.newArrayList( item ) );
			} catch( final RemoveException e ) {
				return ResponseHelper.errorResponse( INTERNAL_SERVER_ERROR, ExceptionUtils.getMessage( e ) );
			}
		} else {
			// The ownership error names the run id and attachment id, both turned into strings for
			// the message.
			String msg = i18n.getText( "public-rest-api.attachment-id-error", Integer.toString( testRunId ),
					Integer.toString( attachmentId ) );
			return ResponseHelper.errorResponse( BAD_REQUEST, msg );
		}

		return Response.ok().cacheControl( noCacheControl ).build();
	}

}
