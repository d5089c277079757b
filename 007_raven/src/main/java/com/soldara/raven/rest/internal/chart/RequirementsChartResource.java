/*
 * Serves a Jira chart gadget that lists requirements under an execution scope, over three GET
 * endpoints: row data, a gadget title and a pre-save validation. A request names its scope either
 * by version or by test plan, and may add an environment filter. The row endpoint resolves the
 * optional project, checks the license, builds a RequirementScope from the matching factory and
 * turns the sort column index into a sort clause before handing everything to
 * RequirementChartDataProvider. Validation repeats the scope resolution but stops at the first
 * problem, so it reports at most one ValidationError.
 */
package com.soldara.raven.rest.internal.chart;

import static javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.base.Strings;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.gadget.beans.TitleBean;
import com.soldara.raven.gadget.beans.service.GadgetTitleBuilder;
import com.soldara.raven.gadget.beans.service.GadgetTitleService;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.rest.helpers.GadgetTitleParameter;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ParameterUtil;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RequirementChartDataProvider;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/chart/requirements-list")
@Consumes({ APPLICATION_JSON, APPLICATION_FORM_URLENCODED })
@Produces({ APPLICATION_JSON })
public class RequirementsChartResource extends AbstractDataTableResource {

    private static final Logger logger = LoggerFactory.getLogger(RequirementsChartResource.class);

    private final VersionManager versionManager;
    private final IssueManager issueManager;
    private final I18nHelper i18n;
    private final RequirementChartDataProvider requirementChartDataProvider;
    // Two separate factory instances are injected. planScopeFactory is used only for the test plan
    // scope in getRequirements, while versionScopeFactory builds version scopes everywhere and
    // also builds the test plan key scope during validation.
    private final TestExecutionScopeFactory planScopeFactory;
    private final TestExecutionScopeFactory versionScopeFactory;
    private final ProjectManager projectManager;
    private final GadgetTitleService gadgetTitleService;
    private final ParameterUtil parameterUtil;
    private final RavenConfiguration ravenConfiguration;

    public RequirementsChartResource(
            final VersionManager versionManager,
            final IssueManager issueManager,
            final LicenseService licenseService,
            final I18nHelper i18n,
            final RequirementChartDataProvider requirementChartDataProvider,
            final TestExecutionScopeFactory planScopeFactory, final TestExecutionScopeFactory versionScopeFactory,
            final ProjectManager projectManager,
            final GadgetTitleService gadgetTitleService,
            final IssueSearcher issueSearcher,
            final ParameterUtil parameterUtil,
            final RavenConfiguration ravenConfiguration) {
        super(licenseService, issueSearcher);
        this.versionManager = versionManager;
        this.issueManager = issueManager;
        this.i18n = i18n;
        this.requirementChartDataProvider = requirementChartDataProvider;
        this.planScopeFactory = planScopeFactory;
        this.versionScopeFactory = versionScopeFactory;
        this.gadgetTitleService = gadgetTitleService;
        this.projectManager = projectManager;
        this.parameterUtil = parameterUtil;
        this.ravenConfiguration = ravenConfiguration;
    }

    // Returns null for "no version" (a null id or the sentinel -1) instead of failing, so callers
    // must accept a null Version. An id that is set but unknown to VersionManager becomes a
    // ChartPriorityException carrying 404 and a localized message that includes the id.
    private Version resolveVersion(final Long versionId) throws ChartPriorityException {
        if (versionId == null || versionId == -1) {
            return null;
        }
        final Version version = this.versionManager.getVersion(versionId);

        if (version == null) {
            final String error = i18n.getText("requirement-chart-data.errors.version-notfound", versionId);
            throw new ChartPriorityException(Response.Status.NOT_FOUND, error);
        }

        return version;
    }

    // The sentinel "-1" maps to TestEnvironment.none(). Every other value, including null, is
    // passed to TestEnvironment.of unchanged.
    private TestEnvironment parseStatus(final String statusId) {
        if ("-1".equals(statusId)) {
            return TestEnvironment.none();
        }
        return TestEnvironment.of(statusId);
    }

    // A numeric identifier such as "10000" is always looked up as a project id, and there is no
    // second lookup by key if that id is unknown. Only a value that fails Long.parseLong, such as
    // "ABC", is looked up as a project key. Either path may return null.
    private Project resolveProject(final String identifier) {
        try {
            final Long projectId = Long.parseLong(identifier);
            return this.projectManager.getProjectObj(projectId);
        } catch (final NumberFormatException e) {
            return this.projectManager.getProjectObjByKey(identifier);
        }
    }

    // Builds one page of requirement rows. The checks run in order (project, license, scope,
    // sorting) and each can end the request early with an error or validation response. Only when
    // all of them pass is the provider called, and its result is returned with caching disabled.
    @GET
    @Path("/requirements")
    public Response getRequirements(@QueryParam("project") final String projectId,
            @QueryParam("execScope") final String scope,
            @QueryParam("version") final Long versionId,
            @QueryParam("environment") final String environment,
            @QueryParam("reqStatus") final String reqStatus,
            @QueryParam("testPlan") final String testPlanKey,
            @QueryParam("savedFilter") final String savedFilter,
            @QueryParam("iDisplayStart") final int iDisplayStart,
            @QueryParam("iDisplayLength") final int iDisplayLength,
            @QueryParam("sEcho") final String sEcho,
            @QueryParam("sSearch") final String search,
            @QueryParam("iSortCol_0") final String iSortCol_0,
            @QueryParam("sSortDir_0") final String sSortDir_0,
            @QueryParam("flattenRequirements") final Boolean flattenRequirements) {
        
        Project project = null;
        // A blank, null or "__ALL__" project leaves project null, and null is what reaches the
        // provider. Any other value must resolve to a project or the request ends with 404.
        if (projectId != null && !projectId.trim().isEmpty() && !projectId.equals("__ALL__")) {
            project = resolveProject(projectId);
            if (project == null) {
                String error = i18n.getText("requirement-chart-data.errors.project-notfound", projectId);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, error);
            }
        }
        // If flattenRequirements is null, default to false
        final Boolean finalFlattenRequirements = Optional.ofNullable(flattenRequirements).orElse(false);
        
        final Response response = licenseErrorOrNull();
        if (response != null) {
            logger.debug("Invalid license.");
            return response;
        }

        // Only TEST_PLAN and VERSION build a scope below. Any other value leaves executionScope
        // null and is rejected by the check that follows the try block.
        final GadgetTitleParameter title = GadgetTitleParameter.fromName(scope);
        RequirementScope executionScope = null;
        Version version = null;
        TestEnvironment testEnvironment = null;

        try {
            testEnvironment = parseStatus(environment);
            if (title == GadgetTitleParameter.TEST_PLAN) {
                if (StringUtils.isBlank(testPlanKey)) {
                    logger.error("Test Plan Key cannot be empty");
                    return ResponseHelper.validationResponse(Collections.singleton(new ValidationError("testPlanKey", 
                            i18n.getText("gadgetutils.errors.testplan.empty-key"))));
                }
                // The plan key is normalised by ParameterUtil before the issue lookup. The
                // resulting issue is handed to the factory even if it is null.
                final MutableIssue testPlan = issueManager.getIssueObject(parameterUtil.toIssueKey(testPlanKey));
                // A test plan scope is built without a version, even when the version parameter
                // is sent.
                executionScope = planScopeFactory.createTestPlanScope(testPlan, testEnvironment);
            } else if (title == GadgetTitleParameter.VERSION) {
                // A missing version id (null or -1) still reaches createVersionScope, with a null
                // Version. An unknown id throws here instead and never reaches the factory.
                version = resolveVersion(versionId);
                executionScope = versionScopeFactory.createVersionScope(version, testEnvironment);
            } 
        } catch (final ChartPriorityException e) {
            logger.debug("Invalid char paramenter", e);
            return e.getResponse();
        }

        // This also catches a factory that returns null, not only a scope name outside TEST_PLAN
        // and VERSION.
        if (executionScope == null) {
            logger.error("Invalid execution scope. Must insert a valid version or test plan key");
            return ResponseHelper.validationResponse(Collections.singleton(new ValidationError("scope", 
                    i18n.getText("requirement-chart-data.errors.invalid-exec-scope"))));
        }

        String sortColumn;
        String sorting = "";
        // iSortCol_0 must be a base-10 integer when present, because parseInt is not guarded.
        // Index 0 and any index outside 1 to 4 give an empty column name.
        if (!Strings.isNullOrEmpty(iSortCol_0)) {
            int sortColumnIndex = Integer.parseInt(iSortCol_0);
            switch (sortColumnIndex) {
            case 1:
                sortColumn = "key";
                break;
            case 2:
                sortColumn = "summary";
                break;
            case 3:
                // The double quotes are part of the value and keep the two-word name together as
                // one token in the sort clause.
                sortColumn = "\"Requirement Status\"";
                break;
            case 4:
                sortColumn = "fixVersion";
                break;
            default:
                sortColumn = "";
                break;
            }
            // Column name and direction are joined with one space. For example, iSortCol_0=2 and
            // sSortDir_0=asc give "summary asc". Index 0 with "desc" gives " desc", and a missing
            // direction on column 1 gives "key ".
            sorting = sortColumn + " " + Optional.ofNullable(sSortDir_0).orElse("");
        }

        // The raw versionId is passed on alongside the scope, so the provider receives it even
        // when the scope is a test plan scope that was built without a version.
        return Response.ok(requirementChartDataProvider.getRequirementsData(project, executionScope,
                versionId, testEnvironment, reqStatus, savedFilter, iDisplayStart, iDisplayLength, sEcho, sorting, Boolean.valueOf(finalFlattenRequirements)))
                .cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Builds the gadget title. A custom title always wins over the generated one.
    @GET
    @Path("/title")
    public Response getRequirementsTitle(@QueryParam("customTitle") final String customTitle,
            @QueryParam("useCustomTitle") final Boolean useCustomTitle,
            @QueryParam("execScope") final String scope,
            @QueryParam("savedFilter") final String savedFilter,
            @QueryParam("version") final Long versionId,
            @QueryParam("testPlan") final String testPlanKey,
            @QueryParam("environment") final String environment) {

        // Only an explicit true selects the custom title. A null customTitle becomes an empty
        // string, so the title is never null.
        if (useCustomTitle != null && useCustomTitle.booleanValue()) {
            return Response.ok(new TitleBean(customTitle != null ? customTitle : "")).cacheControl(ResponseHelper.noCacheControl).build();
        }

        // Each part is added only when its lookup returns a value. The filter title is set apart
        // from the other parts, and the scope part is added before the environment part.
        final GadgetTitleBuilder title = new GadgetTitleBuilder();
        gadgetTitleService.getFilterTitle(savedFilter).ifPresent(title::setFilterTitle);
        gadgetTitleService.getScopeTitle(scope,versionId, testPlanKey).ifPresent(title::addTitlePart);
        gadgetTitleService.getEnvironmentTitle(environment).ifPresent(title::addTitlePart);

        return title.toResponse();

    }

    // Validates gadget settings before they are saved and returns the result through
    // ResponseHelper.validationResponse. Because validateInputs returns an Optional, the list
    // holds zero or one error.
    @GET
    @Path("/validate")
    public Response validateRequirements(@QueryParam("execScope") final String scope,
            @QueryParam("environment") final String environment,
            @QueryParam("version") final Long versionId,
            @QueryParam("testPlanKey") final String testPlanKey,
            @QueryParam("numberResults") final String numberResults) {
        List<ValidationError> errors = new ArrayList<>();
        // map is used only for its side effect of adding the error. Its own result is discarded.
        validateInputs(scope, versionId, testPlanKey, environment, numberResults).map(errors::add);
        return ResponseHelper.validationResponse(errors);
    }

    // The checks run in a fixed order (version, scope, number of results) and the first failure is
    // returned. Optional.empty() means every check passed.
    private Optional<ValidationError> validateInputs(final String scope, final Long versionId,
            final String testPlanKey, final String environment, final String numberResults) {
        Version version;
        try {
            // The version is resolved for every scope, so an unknown version id fails validation
            // even when a test plan is selected. Any version failure is reported under the
            // "version" field with a generic message.
            version = resolveVersion(versionId);
        } catch (final ChartPriorityException chartException) {
            final String error = i18n.getText("test-execution-chart-data.errors.version-error");
            return Optional.of(new ValidationError("version", error));
        }
        final TestEnvironment testEnvironment = parseStatus(environment);
        // An unparsable or missing scope becomes null and falls into the version branch below.
        final GadgetTitleParameter title = parameterUtil.parseExecScope(scope).orElse(null);
        RequirementScope executionScope;

        if (title == GadgetTitleParameter.TEST_PLAN) {
            // ParameterUtil checks the key format first, and its error is returned as-is, so the
            // factory never sees a bad key.
            final Optional<ValidationError> validation = parameterUtil.validateIssueKey("testPlanKey", testPlanKey);
            if (validation.isPresent()) {
                return validation;
            }
            executionScope = versionScopeFactory.createTestPlanKeyScope(testPlanKey, testEnvironment);
        } else {
            // A null Version reaches the factory here whenever the version id was null or -1.
            executionScope = versionScopeFactory.createVersionScope(version, testEnvironment);
        }

        if (executionScope == null) {
            logger.error("Requirements list invalid execution scope");
            // A null scope is reported as a missing version only for the VERSION scope. Every
            // other scope, including a missing or unparsable one, is reported as a bad test plan
            // key.
            if (GadgetTitleParameter.VERSION.equals(title)) {
                final String error = i18n.getText("test-execution-chart-data.errors.required.version");
                return Optional.of(new ValidationError("version", error));
            }
            else {
                final String error = i18n.getText("requirement-chart-data.errors.invalid-test-plan-issue");
                return Optional.of(new ValidationError("testPlanKey", error));
            }
        } else {
            // A count that parses and does not exceed the configured maximum passes. For example,
            // with a maximum of 1000, 1500 fails with the limit message and 1000 passes. A count
            // that does not parse fails with the generic number-results message.
            final Optional<Integer> maxResults = parameterUtil.parseNumberResults(numberResults);
            if (maxResults.isPresent()) {
                if (maxResults.get() > ravenConfiguration.getRequirementListMaxResults()) {
                    String error = i18n.getText("common.report.maximum-limit-exceeded-requirement-list", 
                            ravenConfiguration.getRequirementListMaxResults());
                    return Optional.of(new ValidationError("numberResults", error));
                }
                return Optional.empty();   
            }
            final String error = i18n.getText("gadget.common.field.error.number-results");
            return Optional.of(new ValidationError("numberResults", error));
        }
    }

}
