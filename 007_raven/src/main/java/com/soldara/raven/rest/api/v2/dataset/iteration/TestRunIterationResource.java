/*
 * Exposes one iteration of a test run over REST: reading it, updating it from a JSON body, and
 * reading its step data. Every handler runs the same sequence: reject a missing test run or
 * iteration id with 400, load the test run through TestRunService, then ask DatasetMementoService
 * or TestRunService for the iteration. A failure at either service call returns at once with that
 * service's own HTTP status and its error collection as JSON. The resource holds no state of its
 * own beyond its injected services.
 */
package com.soldara.raven.rest.api.v2.dataset.iteration;

import com.atlassian.jira.util.I18nHelper;
import com.sun.jersey.spi.container.ResourceFilters;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.rest.api.LicenseCheckFilter;
import com.soldara.raven.rest.api.beans.ErrorMessageBean;
import com.soldara.raven.rest.api.v2.testrun.beans.UpdateTestRunIteration;
import com.soldara.raven.rest.filter.ExceptionResponseFilter;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.TestRunService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

/**
 * Both path segments are bound as parameters in each handler, so an iteration is addressed within
 * a given test run.
 */
@Path("/api/testrun/{testRunId}/iteration/{iterationId}")
@Consumes({ APPLICATION_JSON })
@Produces({ APPLICATION_JSON })
@ResourceFilters({ExceptionResponseFilter.class, LicenseCheckFilter.class})
public class TestRunIterationResource {
	private final I18nHelper i18nHelper;
	private final TestRunService testRunService;
	// Supplies the iteration reads for getIteration and getIterationStep; updates go through
	// TestRunService instead.
	private final DatasetMementoService datasetMementoService;

	public TestRunIterationResource(I18nHelper i18nHelper,
	                                TestRunService testRunService,
	                                DatasetMementoService datasetMementoService){
		this.i18nHelper = i18nHelper;
		this.testRunService = testRunService;
		this.datasetMementoService = datasetMementoService;
	}

	@GET
	@Path("/")
	public Response getIteration(@PathParam("testRunId") Integer testRunId, @PathParam("iterationId") Long iterationId) {

		// Guards the case where either path parameter arrives as null; the message key is shared
		// by all three handlers.
		if (testRunId == null || iterationId == null) {
			ErrorMessageBean bean = new ErrorMessageBean(i18nHelper.getText("raven-parameterized-tests.api.iteration.requiredArgs"));
			return ResponseHelper.errorResponse(BAD_REQUEST, bean.toJson());
		}

		// The test run must load before any iteration lookup, since the iteration services take
		// the TestRun object rather than its id.
		ServiceResultBean<TestRun> testRun = testRunService.getTestRunResult(testRunId);

		if (testRun.hasErrors()) {
			ErrorMessageBean bean = new ErrorMessageBean(testRun.getErrorCollection());
			return ResponseHelper.errorResponse(testRun.getHttpStatusCode(), bean.toJson());
		}

		// The result type is wildcarded, so whatever the service returns is serialized as the
		// response body unchanged.
		ServiceResultBean<?> iteration = datasetMementoService.getIteration(testRun.getResult(), iterationId);

		if (iteration.hasErrors()) {
			ErrorMessageBean bean = new ErrorMessageBean(iteration.getErrorCollection());
			return ResponseHelper.errorResponse(iteration.getHttpStatusCode(), bean.toJson());
		}

		return Response.ok(iteration.getResult()).build();
	}

	// Applies the UpdateTestRunIteration body to the iteration and returns the service's updated
	// result; the body is not checked here, so validation of its contents rests with
	// updateTestRunIteration.
	@PUT
	@Path("/")
	public Response updateIteration(@PathParam("testRunId") Integer testRunId, @PathParam("iterationId") Long iterationId, UpdateTestRunIteration updateTestRunIteration) {

		if (testRunId == null || iterationId == null) {
			ErrorMessageBean bean = new ErrorMessageBean(i18nHelper.getText("raven-parameterized-tests.api.iteration.requiredArgs"));
			return ResponseHelper.errorResponse(BAD_REQUEST, bean.toJson());
		}

		ServiceResultBean<TestRun> testRun = testRunService.getTestRunResult(testRunId);
		if (testRun.hasErrors()) {
			ErrorMessageBean bean = new ErrorMessageBean(testRun.getErrorCollection());
			return ResponseHelper.errorResponse(testRun.getHttpStatusCode(), bean.toJson());
		}

		ServiceResultBean<?> iteration = testRunService.updateTestRunIteration(testRun.getResult(), updateTestRunIteration, iterationId);

		if (iteration.hasErrors()) {
			ErrorMessageBean bean = new ErrorMessageBean(iteration.getErrorCollection());
			return ResponseHelper.errorResponse(iteration.getHttpStatusCode(), bean.toJson());
		}

		return Response.ok(iteration.getResult()).build();
	}

	// Same flow as getIteration, but served at the step subpath and backed by getIterationStep.
	@GET
	@Path("/step")
	public Response getIterationStep(@PathParam("testRunId") Integer testRunId, @PathParam("iterationId") Long iterationId) {

		if (testRunId == null || iterationId == null) {
			ErrorMessageBean bean = new ErrorMessageBean(i18nHelper.getText("raven-parameterized-tests.api.iteration.requiredArgs"));
			return ResponseHelper.errorResponse(BAD_REQUEST, bean.toJson());
		}

		ServiceResultBean<TestRun> testRun = testRunService.getTestRunResult(testRunId);
		if (testRun.hasErrors()) {
			ErrorMessageBean bean = new ErrorMessageBean(testRun.getErrorCollection());
			return ResponseHelper.errorResponse(testRun.getHttpStatusCode(), bean.toJson());
		}

		ServiceResultBean<?> iteration = datasetMementoService.getIterationStep(testRun.getResult(), iterationId);
		if (iteration.hasErrors()) {
			ErrorMessageBean bean = new ErrorMessageBean(iteration.getErrorCollection());
			return ResponseHelper.errorResponse(iteration.getHttpStatusCode(), bean.toJson());
		}

		return Response.ok(iteration.getResult()).build();
	}
}
