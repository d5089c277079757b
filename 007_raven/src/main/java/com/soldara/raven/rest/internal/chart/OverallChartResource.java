/*
 * Serves the data, settings check and title for the overall test results chart. getOverallChart
 * first runs the license check and then resolves the test environment. It turns the execScope
 * parameter into a RequirementScope, built either from a test plan issue or from a version, and
 * passes that scope with the saved filter id to TestResultsDataProvider. validateOverallChart
 * gathers any ParameterUtil validation errors into one response, and getOverallTitle returns
 * either the custom title or one built from the filter, scope and environment.
 */
package com.soldara.raven.rest.internal.chart;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.RavenException;
import com.soldara.raven.gadget.beans.TitleBean;
import com.soldara.raven.gadget.beans.service.GadgetTitleBuilder;
import com.soldara.raven.gadget.beans.service.GadgetTitleService;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.reports.test.service.TestResultsDataProvider;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.rest.helpers.GadgetTitleParameter;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ParameterUtil;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will expose methods for exporting TestRun data for use in various charts
 */
@Path("/chart/overallchart")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
@Produces(MediaType.APPLICATION_JSON)
public class OverallChartResource extends LicenseCheckedResource {

    private Logger logger = LoggerFactory.getLogger(OverallChartResource.class);

    private final TestResultsDataProvider testResultsDataProvider;
    private final VersionManager versionManager;
    private final I18nHelper i18n;
    private final ParameterUtil parameterUtil;
    private final GadgetTitleService gadgetTitleService;
    private final TestExecutionScopeFactory testExecutionScopeFactory;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;

    // Sentinel version id that gets the same treatment as an absent version parameter: the scope
    // is then created with a null version.
    private static final Long NO_VERSION_ID = -1L;

    // Collaborators are supplied through the constructor; the license service goes to the
    // superclass, which backs licenseErrorOrNull.
    public OverallChartResource(TestResultsDataProvider testResultsDataProvider, VersionManager versionManager, LicenseService licenseService, I18nHelper i18n, ParameterUtil parameterUtil, GadgetTitleService gadgetTitleService, TestExecutionScopeFactory testExecutionScopeFactory, IssueManager issueManager, RavenIssueTypeService issueTypeService) {
        super(licenseService);
        this.testResultsDataProvider = testResultsDataProvider;
        this.versionManager = versionManager;
        this.i18n = i18n;
        this.parameterUtil = parameterUtil;
        this.gadgetTitleService = gadgetTitleService;
        this.testExecutionScopeFactory = testExecutionScopeFactory;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
    }

    /**
     * Returns a JSON data set for use with the overall results chart.
     *
     * @param savedFilterId     The id of the Saved Filter used
     * @param versionId         The id of the Version used
     * @param environmentId     The Environment used
     * @param testPlanKey       The test plan key
     * @param execScope         The execution scope used
     * @return  A valid JSON response holding a DataSet for the overall results chart
     */
    @GET
    @Path("/results")
    public Response getOverallChart(@QueryParam("savedFilter")     String  savedFilterId,
                                    @QueryParam("version")   Long    versionId,
                                    @QueryParam("environment")      String  environmentId,
                                    @QueryParam("testPlanKey")        String  testPlanKey,
                                    @QueryParam("execScope")       String  execScope) {
        // A non-null result is the license error response and is returned unchanged, so no chart
        // data is computed unless the license check passes.
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        try {
            TestEnvironment testEnvironment;

            // With no environment parameter the default environment is used; a supplied value is
            // converted by name through TestEnvironment.fromName.
            testEnvironment = Optional.ofNullable(environmentId)
                    .map(TestEnvironment::fromName)
                    .orElseGet(TestEnvironment::defaultEnvironment);

            // A missing or unrecognised execScope gives null here, which matches neither branch
            // below.
            GadgetTitleParameter execScopeGadgetParameter = parameterUtil.parseExecScope(execScope).orElse(null);
            RequirementScope testExecutionScope;
            // Stays null when execScope is neither TEST_PLAN nor VERSION, and the provider then
            // receives a null scope.
            testExecutionScope = null;

            if (execScopeGadgetParameter == GadgetTitleParameter.TEST_PLAN) {
                // A blank key is rejected before any issue lookup, with a localized message and
                // status 500.
                if (StringUtils.isBlank(testPlanKey)) {
                    return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, i18n.getText("gadgetutils.errors.testplan.empty-key"));
                }

                // The key passes through resolveIssueKey before the lookup, and the issue found
                // must pass the test plan type check below or the request ends with 404.
                MutableIssue testPlan = issueManager.getIssueObject(parameterUtil.resolveIssueKey(testPlanKey));

                if (!issueTypeService.isTestPlan(testPlan)) {
                    String error = i18n.getText("common.errors.testplan.not-testplan", testPlanKey);
                    logger.error("Test Plan not found.");
                    return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
                }

                testExecutionScope = testExecutionScopeFactory.createScope(testPlan, testEnvironment);
            } else if (execScopeGadgetParameter == GadgetTitleParameter.VERSION) {
                Version version = null;

                // Both a null id and -1 skip the lookup. For example, version=-1 leaves version
                // null and leads to createScope(null, environment), while version=42 must resolve
                // to an existing Version or the request fails.
                if (versionId != null && !versionId.equals(NO_VERSION_ID)) {
                    version = versionManager.getVersion(versionId);
                    if (version == null) {
                        logger.error("The value {} is not a valid version ID", versionId);
                        String error = i18n.getText("common.error.invalid-version", versionId);
                        // Caught by the handler at the end of this method, which turns it into a
                        // 500 response carrying this localized message.
                        throw new RavenException(error);
                    }
                }

                testExecutionScope = testExecutionScopeFactory.createScope(version, testEnvironment);
            }

            // The no-cache header makes every chart refresh fetch fresh results rather than a
            // cached copy.
            return Response.ok(testResultsDataProvider.getStatusResults(savedFilterId, testExecutionScope)).cacheControl(ResponseHelper.noCacheControl).build();
        } catch (RavenException e) {
            // Any RavenException raised inside the try block, including the invalid version error
            // above, is reported as status 500 with its message.
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Tests if the overall results chart settings are valid.
     *
     * @param useCustomTitle    Flag indicating if custom title should be used
     * @param customTitle       Chart's custom title
     * @param savedFilterId     Test Filter Id
     * @param projectId         Project Id
     * @param releaseId         Version Id
     * @param testPlanKey       Test Plan key
     * @param execScope         Execution scope
     * @return Validation result in JSON format
     */
    @GET
    @Path("/validate")
    public Response validateOverallChart(@QueryParam("useCustomTitle")    Boolean useCustomTitle,
                                         @QueryParam("customTitle")        String customTitle,
                                         @QueryParam("savedFilter")        String savedFilterId,
                                         @QueryParam("project")      String projectId,
                                         @QueryParam("version")      Long releaseId,
                                         @QueryParam("testPlanKey")           String testPlanKey,
                                         @QueryParam("execScope")          String execScope) {
        // Same license gate as getOverallChart, so validation also needs a valid license.
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        // The three checks run independently and empty results are dropped, so a single request
        // can report anywhere from zero to three errors together. The test plan key and version
        // checks also receive execScope.
        List<ValidationError> results = Stream.of(
                parameterUtil.validateParameter("savedFilter", savedFilterId),
                parameterUtil.validateParameter("testPlanKey", execScope, testPlanKey),
                parameterUtil.validateParameter("version", execScope, releaseId)
        ).filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        // An empty list means the settings are valid.
        return ResponseHelper.validationResponse(results);
    }

    // Unlike the other two endpoints, the title endpoint does no license check and sets no cache
    // control. When useCustomTitle is true the custom title is returned as given, even if it is
    // null or blank.
    @GET
    @Path("/title")
    public Response getOverallTitle(@QueryParam("customTitle")        String customTitle,
                                    @QueryParam("useCustomTitle")    Boolean useCustomTitle,
                                    @QueryParam("savedFilter")        String savedFilterId,
                                    @QueryParam("version")      Long releaseId,
                                    @QueryParam("environment")         String environment,
                                    @QueryParam("testPlanKey")           String testPlanKey,
                                    @QueryParam("execScope")          String execScope) {
        // A request without the useCustomTitle parameter gets the generated title.
        if (Boolean.TRUE.equals(useCustomTitle)) {
            return Response.ok(new TitleBean(customTitle)).build();
        }

        GadgetTitleBuilder titleBuilder = new GadgetTitleBuilder();
        // The order of these calls fixes the order of the title: saved filter, then execution
        // scope, then environment. Each absent Optional adds nothing, and only the filter title
        // uses append while the later pieces use appendPart.
        gadgetTitleService.getSavedFilterTitle(savedFilterId).ifPresent(titleBuilder::append);
        gadgetTitleService.getExecScopeTitle(execScope, releaseId, testPlanKey).ifPresent(titleBuilder::appendPart);
        gadgetTitleService.getEnvironmentTitle(environment).ifPresent(titleBuilder::appendPart);

        // The builder produces the finished Response itself.
        return titleBuilder.build();
    }
}
