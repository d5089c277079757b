package com.soldara.raven.rest.internal.testrun;

import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.StatusBarBean;
import com.soldara.raven.beans.TestExampleResultBean;
import com.soldara.raven.beans.TestResultBean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RavenAttachmentService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.util.MathUtil;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/testrun/{id}/results")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TestResultsResource extends LicenseCheckedResource {

    // Source of all localized error texts returned by this resource.
    private final I18nHelper i18nHelper;
    private final TestRunManager testRunManager;
    private final TransportBeanFactory beanFactory;
    // Used only to find a result's attachments for the list endpoint.
    private final RavenAttachmentService attachmentService;

    public TestResultsResource(LicenseService licenseService,
                          TestRunManager testRunManager,
                          TransportBeanFactory beanFactory,
                          I18nHelper i18nHelper,
                          RavenAttachmentService attachmentService) {
        super(licenseService);
        this.testRunManager = testRunManager;
        this.beanFactory = beanFactory;
        this.i18nHelper = i18nHelper;
        this.attachmentService = attachmentService;
    }


    // Builds one TestResultBean per result. For each result it makes one example-result query and
    // one attachment query, so the number of calls grows with the number of results.
    @GET
    @Path("/")
    public Response getTestResults(@PathParam("id") final Integer testRunId) {
        Response licenseResponse = licenseErrorOrNull();

        if (licenseResponse != null) {
            return licenseResponse;
        }

        if (testRunId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.testrun-id-required"));
        }

        final TestRun testRun = testRunManager.getTestRunById(testRunId);
        if(testRun == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, i18nHelper.getText("execute-test-action.testrun-notfound",
                    testRunId));
        }

        List<TestRunResult> results = testRunManager.getRunResults(testRun);

        List<TestResultBean> resultsBeanList = results.stream()
                .map(x -> {
                    // Example results are fetched per result and converted to beans before
                    // beanFactory.addAttachments enriches them.
                    List<TestExampleResultBean> exampleResults = testRunManager.getExampleResultsForResult(x).stream()
                            .map(TestExampleResultBean::create)
                            .collect(Collectors.toList());
                    // The Optional picks which create overload to use: the one with an attachment
                    // when one exists, otherwise the one without. orElseGet is lazy, so
                    // addAttachments runs exactly once per result.
                    return findFirstAttachment(x)
                            .map(attachment -> TestResultBean.create(x, beanFactory.addAttachments(exampleResults), attachment))
                            .orElseGet(() -> TestResultBean.create(x, beanFactory.addAttachments(exampleResults)));
                })
                .collect(Collectors.toList());

        return Response.ok(resultsBeanList)
                .cacheControl(ResponseHelper.noCacheControl)
                .build();
    }

    // Takes the first attachment in the order the service returns it. An empty Optional means the
    // result has no attachment and the caller falls back to the plain bean.
    private Optional<AttachmentBean> findFirstAttachment(TestRunResult testRunResult) {
        return attachmentService.getAttachments(testRunResult.getID(), AttachmentEntityType.TEST_RUN_RESULT).stream()
                .findFirst()
                .map(beanFactory::createAttachmentBean);
    }

    // Unlike the examples status bar, each test result counts once here, no matter how many
    // example rows it has.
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

        List<TestRunResult> results = testRunManager.getRunResults(testRun);

        int total = results.size();
        double statusPassPercentage;
        double statusFailPercentage;
        double statusTodoPercentage;
        // A run with no results skips the division entirely and gets an all-zero bar.
        if (total > 0) {
            statusPassPercentage = MathUtil.round((double) countResultsWithStatus(results, NativeTestRunStatus.PASS) / total * 100, 2);
            statusFailPercentage = MathUtil.round((double) countResultsWithStatus(results, NativeTestRunStatus.FAIL) / total * 100, 2);
            statusTodoPercentage = MathUtil.round((double) countResultsWithStatus(results, NativeTestRunStatus.TODO) / total * 100, 2);

            // the rounding remainder goes to the first non-zero status so the bar adds up to 100
            double sumOfPercentages = statusPassPercentage + statusFailPercentage + statusTodoPercentage;
            double percentageToFill = 100 - sumOfPercentages;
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

    private int countExampleResultsWithStatus(List<TestExampleResult> results, TestRunStatus status) {
        return Iterables.size(Iterables.filter(Iterables.skip(results, 1), new Predicate<TestExampleResult>() {
            public boolean apply(TestExampleResult result) {
                return result.getStatus() == status.getId();
            }
        }));
    }

    // Matches each result's stored status value against the status id. It is called once per
    // status, so the list is scanned three times.
    private int countResultsWithStatus(List<TestRunResult> results,
                                       TestRunStatus status) {
        return Iterables.size(Iterables.filter(results,
                new Predicate<TestRunResult>() {
                    public boolean apply(TestRunResult result) {
                        return result.getTestResultStatus() == status.getId();
                    }
                }));
    }


    // Returns one result by terId; the run {id} in the path is not read. Unlike the list endpoint,
    // no attachments are added and no no-cache header is set.
    @GET
    @Path("/{terId}")
    public Response getTestResult(@PathParam("terId") final Integer testResultId) {
        Response licenseResponse = licenseErrorOrNull();

        if (licenseResponse != null) {
            return licenseResponse;
        }

        if (testResultId == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("execute-test-action.testexample-result-required"));
        }

        final TestRunResult testResult = testRunManager.getTestRunResultById(testResultId);
        if (testResult == null) {
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND,
                    i18nHelper.getText("execute-test-action.test-result-notfound", testResultId));
        }

        // Iterables.transform returns a lazy view; copying it into an ArrayList runs each
        // conversion once, here, instead of on every later iteration.
        List<TestExampleResultBean> exampleResults =
                Lists.newArrayList(Iterables.transform(testRunManager.getExampleResultsForResult(testResult), new Function<TestExampleResult, TestExampleResultBean>() {

                    @Nullable
                    @Override
                    public TestExampleResultBean apply(@Nullable TestExampleResult result) {
                        return TestExampleResultBean.create(result);
                    }
                }));

        TestResultBean bean = TestResultBean.create(testResult, exampleResults);
        return Response.ok(bean).build();
    }

}
