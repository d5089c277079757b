/*
 * Exposes REST endpoints under a requirement key that read and save a user's test coverage column
 * layout and sort column. Each handler starts with the license check and, except for saving the
 * sort column, validates the key through validateRequirementKey. Each handler then resolves the
 * logged-in user and answers 401 when there is none. Read handlers build a RequirementScope from
 * the version, test plan and environment query values. They ask TestCoverageColumnLayoutManager
 * for the layout for that scope, or for the user's own layout when no scope is given. Write
 * handlers store visible columns or sort preferences per user, and successful reads are sent with
 * no-cache control.
 */
package com.soldara.raven.rest.internal.requirement;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.beans.ColumnLayoutBean;
import com.soldara.raven.layout.columns.beans.ColumnLayoutItemBean;
import com.soldara.raven.layout.columns.requirement.TestCoverageColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.ColumnSortPreferences;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.rest.internal.LicenseCheckedResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.util.UserUtil;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/testcoverage/{key}/columns")
public class TestCoverageColumnsResource extends LicenseCheckedResource {
    private final static Logger LOG = LoggerFactory.getLogger(TestCoverageColumnsResource.class);

    private final TestCoverageColumnLayoutManager columnLayoutManager;
    private final TestExecutionScopeFactory scopeFactory;
    private final IssueManager issueManager;
    private final RequirementService requirementService;
    private final I18nHelper i18nHelper;
    private final RavenUserPreferences userPreferences;

    public TestCoverageColumnsResource(LicenseService licenseService, TestCoverageColumnLayoutManager columnLayoutManager,
                                       TestExecutionScopeFactory scopeFactory, IssueManager issueManager,
                                       RequirementService requirementService, I18nHelper i18nHelper, RavenUserPreferences userPreferences) {
        super(licenseService);
        this.columnLayoutManager = columnLayoutManager;
        this.scopeFactory = scopeFactory;
        this.issueManager = issueManager;
        this.requirementService = requirementService;
        this.i18nHelper = i18nHelper;
        this.userPreferences = userPreferences;
    }

    /**
     * Returns the visible columns for one scope. The version value is also parsed into an
     * AnalysisGroup for the layout lookup.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getColumns(@PathParam("key") String requirementKey, @QueryParam("version") String analysisGroup,
                               @QueryParam("testPlan") String testPlan, @QueryParam("environment") String testExecEnv) {

        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        Optional<Response> invalidKeyResponse = validateRequirementKey(requirementKey);
        if (invalidKeyResponse.isPresent()) {
            return invalidKeyResponse.get();
        }

        // Loaded again after validation. The scope combines this issue with the optional version,
        // test plan and environment values.
        Issue requirements = this.issueManager.getIssueObject(requirementKey);
        RequirementScope testCoverageScope = this.scopeFactory.createScope(analysisGroup, testPlan, requirements, testExecEnv);

        // A null scope means the query values did not define one, and the request is answered with
        // 400.
        if (testCoverageScope == null) {
            String undefinedMsg = i18nHelper.getText("requirement-test-coverage-resource.undefined.scope");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, undefinedMsg);
        }

        LOG.debug("Retrieving user column layout for Requirement Test Coverage");

        // With a user, the column list is built for the scope. Without one, userNotFoundResponse
        // answers 401.
        return UserUtil.getLoggedInUserOpt()
                .map(user -> buildColumnsResponse(user, testCoverageScope, AnalysisGroup.valueByNameOf(analysisGroup)))
                .orElseGet(this::userNotFoundResponse);
    }

    /**
     * Returns the user's own visible columns together with all available columns, with no scope
     * applied.
     */
    @GET
    @Path("/config")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllUserColumns(@PathParam("key") String requirementKey) {
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        Optional<Response> invalidKeyResponse = validateRequirementKey(requirementKey);
        if (invalidKeyResponse.isPresent()) {
            return invalidKeyResponse.get();
        }

        LOG.debug("Retrieving all user columns for Requirement Test Coverage");

        return UserUtil.getLoggedInUserOpt()
                .map(this::buildDefaultColumnsResponse)
                .orElseGet(this::userNotFoundResponse);
    }

    /**
     * Returns the user's sort column for the scope. The scope is built and checked before the key
     * is validated, so an undefined scope gives 400 before any key error can show.
     */
    @GET
    @Path("/sortingColumn")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSortingColumn(@PathParam("key") String requirementKey, @QueryParam("version") String analysisGroup,
                                     @QueryParam("testPlan") String testPlan, @QueryParam("environment") String testExecEnv) {
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        Issue requirements = this.issueManager.getIssueObject(requirementKey);
        RequirementScope testCoverageScope = this.scopeFactory.createScope(analysisGroup, testPlan, requirements, testExecEnv);

        if (testCoverageScope == null) {
            String undefinedMsg = i18nHelper.getText("requirement-test-coverage-resource.undefined.scope");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, undefinedMsg);
        }

        Optional<Response> invalidKeyResponse = validateRequirementKey(requirementKey);
        if (invalidKeyResponse.isPresent()) {
            return invalidKeyResponse.get();
        }

        return UserUtil.getLoggedInUserOpt()
                .map(user -> buildLayoutResponse(user, testCoverageScope, AnalysisGroup.valueByNameOf(analysisGroup)))
                .orElseGet(this::userNotFoundResponse);
    }

    /**
     * A body whose column id is empty or null is rejected with 400 before the user is looked up.
     * The requirement key is not checked here, and the preference is stored per user rather than
     * per requirement.
     */
    @POST
    @Path("/sortingColumn")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveSortingColumn(@PathParam("key") String requirementKey, ColumnSortPreferences sortPreferences) {
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        if (StringUtils.isEmpty(sortPreferences.getColumn())) {
            LOG.debug("ColumnId is empty or null");
            String genericErrorMsg = i18nHelper.getText("common.error.internal.generic");
            return ResponseHelper.errorResponse(Status.BAD_REQUEST, genericErrorMsg);
        }

        return UserUtil.getLoggedInUserOpt()
                .map(user -> saveUserSortingColumn(user, sortPreferences))
                .orElseGet(this::userNotFoundResponse);
    }

    /**
     * Persists the preferences for the user and answers 200 with an empty body.
     */
    private Response saveUserSortingColumn(ApplicationUser user, ColumnSortPreferences sortingPreferences) {
        userPreferences.saveColumnSortPreferences(user, sortingPreferences);
        return Response.ok().build();
    }

    @POST
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveColumnLayout(@PathParam("key") String requirementKey, ColumnLayoutBean columnLayoutBean) {
        // The license check comes first, then a missing body is rejected with 400 before the key
        // is validated.
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        if (columnLayoutBean == null) {
            LOG.error("ColumnLayoutBean is null");
            String genericErrorMsg = i18nHelper.getText("common.error.internal.generic");
            return ResponseHelper.errorResponse(Status.BAD_REQUEST, genericErrorMsg);
        }

        Optional<Response> invalidKeyResponse = validateRequirementKey(requirementKey);
        if (invalidKeyResponse.isPresent()) {
            return invalidKeyResponse.get();
        }

        LOG.debug("Saving user columns layout configuration");

        return UserUtil.getLoggedInUserOpt()
                .map(user -> saveUserColumns(user, columnLayoutBean))
                .orElseGet(this::userNotFoundResponse);
    }

    /**
     * Returns a 404 response to send, or empty when the key is usable. A blank key stops before
     * any lookup. Otherwise the loaded issue must pass isRequirementIssue. Both failures send the
     * same generic message, and only the log tells them apart.
     */
    private Optional<Response> validateRequirementKey(String requirementKey) {
        if (StringUtils.isBlank(requirementKey)) {
            final String msg = "Requirement issue key is blank or null";
            LOG.error(msg);
            String genericErrorMsg = i18nHelper.getText("common.error.internal.generic");
            return Optional.of(ResponseHelper.errorResponse(Status.NOT_FOUND, genericErrorMsg));
        }

        final Issue requestedIssue = this.issueManager.getIssueObject(requirementKey);
        if (!this.requirementService.isRequirementIssue(requestedIssue)) {
            final String msg = "Issue with key {} does not exist or is not a requirement or the project is not a requirement project";
            LOG.error(msg, requirementKey);
            String genericErrorMsg = i18nHelper.getText("common.error.internal.generic");
            return Optional.of(ResponseHelper.errorResponse(Status.NOT_FOUND, genericErrorMsg));
        }
        return Optional.empty();
    }

    /**
     * When the manager has a sort column, it becomes the body. When it has none, the response is
     * 200 with no body rather than an error.
     */
    private Response buildLayoutResponse(ApplicationUser user, RequirementScope requirementScope, AnalysisGroup analysisGroup) {
        return (columnLayoutManager.getSortingColumn(user, requirementScope, analysisGroup)
                .map(Response::ok)
                .orElseGet(Response::ok))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Only column ids are kept, in first-seen order with duplicates removed. For example, ids [a,
     * b, a] are saved as [a, b].
     */
    private Response saveUserColumns(@Nonnull final ApplicationUser user, @Nonnull final ColumnLayoutBean columnLayoutBean) {
        final List<String> newColumnIds = columnLayoutBean.getVisibleColumnLayoutItems().stream()
                .map(ColumnLayoutItemBean::getId)
                .distinct()
                .collect(Collectors.toList());

        if (newColumnIds.isEmpty()) {
            // empty visible column list resets the user column config
            this.columnLayoutManager.resetVisibleColumns(user);
        } else {
            this.columnLayoutManager.saveVisibleColumns(user, newColumnIds);
        }
        LOG.debug("User columns layout configuration saved successfully");
        return Response.ok().cacheControl(ResponseHelper.noCacheControl).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Sends the visible columns as a bare list. The analysis group may be null when the version
     * value matches no group.
     */
    private Response buildColumnsResponse(@Nonnull ApplicationUser user, @Nonnull RequirementScope scope,
                                          @Nullable AnalysisGroup analysisGroup) {
        return Response.ok(getVisibleColumns(user, scope, analysisGroup))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Passing a null scope and group makes getVisibleColumns fall back to the user's own layout.
     * That layout is paired with the available columns from the same user layout.
     */
    private Response buildDefaultColumnsResponse(@Nonnull ApplicationUser user) {
        return Response.ok(new ColumnLayoutBean(getVisibleColumns(user, null, null), getAvailableColumns(user)))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Null items in the layout are dropped before conversion to beans.
     */
    private List<ColumnLayoutItemBean> getAvailableColumns(ApplicationUser user) {
        return this.columnLayoutManager.getUserColumnLayout(user).getAvailableColumnLayoutItems().stream()
                .filter(Objects::nonNull)
                .map(this::toBean)
                .collect(Collectors.toList());
    }

    /**
     * With a scope, the manager resolves the layout for that scope and analysis group. Without
     * one, the user's own layout is used. Null items are skipped in either case.
     */
    private List<ColumnLayoutItemBean> getVisibleColumns(ApplicationUser user, @Nullable RequirementScope scope,
                                                         @Nullable AnalysisGroup analysisGroup) {

        ColumnLayout layout = Optional.ofNullable(scope)
                .map(requirementScope -> this.columnLayoutManager.getColumnLayout(user, requirementScope, analysisGroup))
                .orElseGet(() -> this.columnLayoutManager.getUserColumnLayout(user));

        return layout.getVisibleColumnLayoutItems().stream()
                .filter(Objects::nonNull)
                .map(this::toBean)
                .collect(Collectors.toList());
    }

    /**
     * Copies the id, name, header label and sortable flag into the JSON bean.
     */
    private ColumnLayoutItemBean toBean(@Nonnull ColumnLayoutItem columnLayoutItem) {
        return new ColumnLayoutItemBean(columnLayoutItem.getId(), columnLayoutItem.getName(),
                columnLayoutItem.getColumnHeaderLabel(), columnLayoutItem.isSortable());
    }

    /**
     * Shared fallback for every handler when no user is logged in. It logs the case and answers
     * 401 with a localized message.
     */
    private Response userNotFoundResponse() {
        LOG.error("User not found");
        final String userNotFoundErrorMsg = i18nHelper.getText("common.error.user-not-found");
        return ResponseHelper.errorResponse(Status.UNAUTHORIZED, userNotFoundErrorMsg);
    }
}
