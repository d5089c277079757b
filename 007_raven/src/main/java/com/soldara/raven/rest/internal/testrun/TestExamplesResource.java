package com.soldara.raven.rest.internal.testrun;

import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.StatusBarBean;
import com.soldara.raven.beans.TestExampleResultBean;
import com.soldara.raven.beans.TestExampleTableBean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.OperationResult;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.MathUtil;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testrun/{id}/examples")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TestExamplesResource extends LicenseCheckedResource {

    // Source of every localized error text; where a message names the missing entity, the
    // offending id is passed as the format argument.
    protected final I18nHelper i18nHelper;
    protected final TestRunManager testRunManager;
    private final TransportBeanFactory beanFactory;

    public TestExamplesResource(LicenseService licenseService,
                           TestRunManager testRunManager,
                           TransportBeanFactory beanFactory,
                           I18nHelper i18nHelper) {
        super(licenseService);
        this.testRunManager = testRunManager;
        this.i18nHelper = i18nHelper;
        this.beanFactory = beanFactory;
    }

    // Returns the run's example tables as built by beanFactory.getAllTestExampleTables, unchanged.
    // A null id gives 400 and an unknown id gives 404.
    @GET
    @Path("/")
    public Response getExampleTables(final @PathParam("id") Integer testRunId) {
        // The license check comes before parameter validation, so an unlicensed call gets the
        // license response even when the id is missing, and never reaches the run lookup.
        Response licenseResponse = licenseErrorOrNull();

        if (licenseResponse != null) {
            return licenseResponse;
        }

        if (testRunId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("execute-test-action.testrun-id-required"));
        }

        final TestRun testRun = testRunManager.getTestRunById(testRunId);
        if(testRun == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.testrun-notfound",
                    testRunId));
        }

        List<TestExampleTableBean> tablesAndTestExampleResults = beanFactory.getAllTestExampleTables(testRun);
        // No-cache, because example statuses change through the PUT below and a cached table list
        // would show stale results.
        return Response.ok(tablesAndTestExampleResults)
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Builds the status bar from example rows rather than tables: a table with five rows weighs
    // five times as much as a table with one.
    @GET
    @Path("/status")
    public Response getStatusBar(final @PathParam("id") Integer testRunId) {
        Response licenseResponse = licenseErrorOrNull();

        if (licenseResponse != null) {
            return licenseResponse;
        }

        if (testRunId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("execute-test-action.testrun-id-required"));
        }

        final TestRun testRun = testRunManager.getTestRunById(testRunId);
        if(testRun == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.testrun-notfound",
                    testRunId));
        }

        List<TestExampleTableBean> tables = beanFactory.getAllTestExampleTables(testRun);

        // total counts every example row of every table, whatever its status.
        int total = sumExampleResults(tables);

        double statusPassPercentage;
        double statusFailPercentage;
        double statusTodoPercentage;

        // The zero check keeps the double division from producing NaN; a run with no example rows
        // gets an all-zero bar with total 0.
        if (total > 0) {
            // The cast to double is needed, otherwise the long/int division would truncate every
            // share below 100% to 0.
            statusPassPercentage = MathUtil.round((double) sumRowsWithStatus(tables, NativeTestRunStatus.PASS) / total * 100, 2);
            statusFailPercentage = MathUtil.round((double) sumRowsWithStatus(tables, NativeTestRunStatus.FAIL) / total * 100, 2);
            statusTodoPercentage = MathUtil.round((double) sumRowsWithStatus(tables, NativeTestRunStatus.TODO) / total * 100, 2);

            // the rounding remainder goes to the first non-zero status so the bar adds up to 100
            double sumOfPercentages = statusPassPercentage + statusFailPercentage + statusTodoPercentage;
            // Example with 3 rows, one of each status: each share rounds to 33.33, the sum is
            // 99.99, and the 0.01 remainder goes to pass, giving 33.34/33.33/33.33. Rows with
            // other statuses are part of total but get no share of their own, so their part also
            // lands in this remainder.
            double percentageToFill = 100 - sumOfPercentages;
            // When all three shares are 0, no branch runs and the bar stays all zero even though
            // total is above zero.
            if (statusPassPercentage > 0) {
                statusPassPercentage += percentageToFill;
            } else if (statusFailPercentage > 0) {
                statusFailPercentage += percentageToFill;
            } else if (statusTodoPercentage > 0) {
                statusTodoPercentage += percentageToFill;
            }
        } else {
            statusPassPercentage = 0;
            statusFailPercentage = 0;
            statusTodoPercentage = 0;
        }

        return Response.ok(new StatusBarBean(total, statusTodoPercentage , statusPassPercentage, statusFailPercentage))
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Called once per status, so the table list is walked three times per request.
    private long sumRowsWithStatus(List<TestExampleTableBean> tables, TestRunStatus status) {
        return tables.stream()
                .mapToLong(table -> table.getTotalRowsWithStatus(status))
                .sum();
    }

    private int sumExampleResults(List<TestExampleTableBean> tables) {
        return tables.stream().mapToInt(t -> t.getTotalOfExampleResults()).sum();
    }


    // Looks the example result up by terId alone; the run {id} in the path is not read. Unlike the
    // list endpoints, no no-cache header is set.
    @GET
    @Path("/{terId}")
    public Response getTestExampleResult(@PathParam("terId") final Integer testResultId) {
        Response licenseResponse = licenseErrorOrNull();

        if (licenseResponse != null) {
            return licenseResponse;
        }

        if (testResultId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("execute-test-action.testexample-result-required"));
        }

        final TestExampleResult testExampleResult = testRunManager.getExampleResultById(testResultId);

        if (testExampleResult == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.test-example-result-notfound",
                    testResultId));
        }

        TestExampleResultBean bean = TestExampleResultBean.create(testExampleResult);
        return Response.ok(bean).build();
    }

    // Sets an example result's status from the body's status field. The run id is only checked for
    // presence, and the update itself is keyed by terId.
    @PUT
    @Path("/{terId}")
    public Response updateTestExampleResult(@PathParam("id") final Integer testRunId,
                                            @PathParam("terId") final Integer testResultId,
                                            TestExampleResultBean testExampleResultBean) {
        Response licenseResponse = licenseErrorOrNull();

        if (licenseResponse != null) {
            return licenseResponse;
        }

        // A missing body and a missing id both get the same 400 message.
        if (testRunId == null || testResultId == null || testExampleResultBean == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText("execute-test-action.testrun-testexampleresult-status-required"));
        }

        final OperationResult<TestExampleResult> operationResult = testRunManager.updateExampleResultStatus(testResultId, testExampleResultBean.getStatus());
        // A null OperationResult from the manager is reported as an unknown example result (404).
        if (operationResult == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.test-example-result-notfound",
                    testResultId));
        }

        // The response is built from the object the manager returns, not from the request body, so
        // it shows the stored state.
        final TestExampleResultBean testExampleResultUpdatedBean = TestExampleResultBean.create(operationResult.getObj());

        return Response.ok(testExampleResultUpdatedBean).build();
    }

}
