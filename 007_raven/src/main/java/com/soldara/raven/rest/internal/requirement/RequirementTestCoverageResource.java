/*
 * Serves the test coverage panel of a requirement issue over REST. It lists and counts linked
 * tests per test run status, reports the requirement's overall status for a chosen version or test
 * plan scope, stores and restores each user's scope and filter choices per project, and adds or
 * removes links between the requirement and its tests. Most endpoints start the same way: resolve
 * the requirement key, turn the version, testPlan and environment query values into a
 * RequirementScope through TestExecutionScopeFactory, and reject the call when either is missing.
 * Table endpoints then build DataTableOptions from the user's visible coverage columns and the
 * filter tab in the form data. Link changes check edit permission and publish events.
 */
package com.soldara.raven.rest.internal.requirement;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.soldara.raven.beans.DataWrapperBean;
import com.soldara.raven.beans.GroupedStatusKeysBean;
import com.soldara.raven.beans.StatusBean;
import com.soldara.raven.beans.VersionBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.searchers.query.QueryContext;
import com.soldara.raven.customfield.service.TestRunStatusCustomFieldService;
import com.soldara.raven.dao.IssueLinkDAO;
import com.soldara.raven.dao.bean.IssueLinkBean;
import com.soldara.raven.datatable.DataTablePreferences;
import com.soldara.raven.datatable.TestCoverageDataSetService;
import com.soldara.raven.datatable.DataTableOptions;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.event.IssueLinkCreatedEvent;
import com.soldara.raven.event.RequirementTestsChangeEventAsync;
import com.soldara.raven.issue.view.requirement.DataWrapperBeanFactory;
import com.soldara.raven.issue.view.requirement.TestCoverageBean;
import com.soldara.raven.layout.columns.ColumnLayoutItem;
import com.soldara.raven.layout.columns.requirement.TestCoverageColumn;
import com.soldara.raven.layout.columns.requirement.TestCoverageColumnLayoutManager;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.AnalysisGroup;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.RequirementTestCoveragePreferences;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.EnvironmentsService;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.requirement.RequirementStatusManager;
import com.soldara.raven.requirement.ScopedOverallRequirementStatus;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.requirement.storage.ReqStorageValue;
import com.soldara.raven.rest.helpers.TestRunsAffectingStatusHelper;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.rest.internal.filter.FilterTab;
import com.soldara.raven.rest.internal.requirement.beans.DynamicFilterPreferenceBean;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.IssueFilterDialogRequestParserUtil;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.util.VersionUtils;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint paths here are relative to /requirement/{requirement}. The class-level JSON media types
 * apply unless a method sets its own, as the form-posting endpoints do with
 * APPLICATION_FORM_URLENCODED. Request and form parameters are read through inherited helpers, and
 * the DataTableOptions steps initOptions, applyOrdering, applySearch and applyColumns also come
 * from AbstractDataTableResource.
 */
@Path("/requirement/{requirement}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RequirementTestCoverageResource extends AbstractDataTableResource {

    private static final Logger LOG = LoggerFactory.getLogger(RequirementTestCoverageResource.class);

    /**
     * Column keys passed to applySearch as the scoped status columns. It holds the single key of
     * TestCoverageColumn.SCOPED_STATUS, and Collections.singleton makes it unmodifiable.
     */
    private static final Set<String> SCOPED_STATUS_COLUMNS = Collections.singleton(TestCoverageColumn.SCOPED_STATUS.getKey());

    /**
     * Query parameter names shared by several endpoints. VERSION_PARAM and SPRINT_PARAM are also
     * case labels in getStrategy, and VERSION_PARAM is the preference type that
     * buildStrategyParams checks for a version scope.
     */
    private static final String VERSION_PARAM = "version";
    private static final String SPRINT_PARAM = "sprint";
    /**
     * Used only as the strategyType path value that getStrategy answers with an empty 200. The
     * endpoints read the test plan from the "testPlan" query parameter, not from this name.
     */
    private static final String TEST_PLAN_PARAM = "test-plan";

    // parameters sent to the browser
    private final static String ENVIRONMENT_NAME_KEY = "environmentName";
    private final static String STRATEGY_VALUE_NAME_KEY = "strategyValueName";
    private final static String STRATEGY_VALUE_SUMMARY_KEY = "strategyValueSummary";
    /**
     * Both selection flags are stored as the strings "true" or "false". Every map built by the
     * strategy builders sets them as a pair, one true and the other false.
     */
    private final static String IS_TP_SELECTED_KEY = "isTPSelected";
    private final static String IS_VERSION_SELECTED_KEY = "isVersionSelected";

    private final IssueManager issueManager;
    private final VersionManager versionManager;
    private final I18nHelper i18nHelper;
    private final TestExecutionScopeFactory testExecutionScopeFactory;
    private final TestCoverageColumnLayoutManager testCoverageColumnLayoutManager;
    private final DataWrapperBeanFactory dataWrapperBeanFactory;
    private final DataTablePreferences dataTablePreferences;
    private final RavenUserPreferences ravenUserPreferences;
    private final EnvironmentsService environmentsService;
    private final RavenIssueTypeService issueTypeService;
    private final RequirementStatusManager requirementStatusManager;
    /**
     * Checked by computeStatusBean for cached coverage and passed to
     * ScopedOverallRequirementStatus when a stored status is turned into the status to show.
     */
    private final RavenConfiguration ravenConfiguration;
    private final RavenConfigurationService ravenConfigurationService;
    private final TestStatusManager testStatusManager;
    private final IssueLinkDAO issueLinkDAO;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueLinkService issueLinkService;
    private final RequirementService requirementService;
    private final PermissionService permissionService;
    private final EventPublisher eventPublisher;
    private final TestRunsAffectingStatusHelper testRunsAffectingStatusHelper;
    private final IssueLinkManager issueLinkManager;
    private final IssueService issueService;
    private final TestCoverageDataSetService testCoverageDataSetService;
    private final CachedRequirementCoverageService cachedRequirementCoverageService;
    /**
     * A second RavenConfiguration injected alongside ravenConfiguration. This class reads it only
     * for the maximum number of tests addTestsToRequirement accepts per call.
     */
    private final RavenConfiguration ravenConfigurationSettings;
    private final TestRunStatusCustomFieldService testRunStatusCustomFieldService;
    private final DynamicTestPlanService dynamicTestPlanService;

    /**
     * The license service and issue searcher go to the superclass. Every other collaborator is
     * kept in a final field and used only by the request methods.
     */
    public RequirementTestCoverageResource(LicenseService licenseService,
                                           IssueSearcher issueSearcher,
                                           IssueManager issueManager,
                                           VersionManager versionManager,
                                           I18nHelper i18nHelper,
                                           TestExecutionScopeFactory testExecutionScopeFactory,
                                           RavenUserPreferences ravenUserPreferences,
                                           EnvironmentsService environmentsService,
                                           TestCoverageColumnLayoutManager testCoverageColumnLayoutManager,
                                           DataWrapperBeanFactory dataWrapperBeanFactory,
                                           DataTablePreferences dataTablePreferences,
                                           RequirementStatusManager requirementStatusManager,
                                           RavenConfiguration ravenConfiguration,
                                           RavenIssueTypeService issueTypeService,
                                           TestStatusManager testStatusManager,
                                           IssueLinkDAO issueLinkDAO,
                                           IssueLinkTypeManager issueLinkTypeManager,
                                           IssueLinkService issueLinkService,
                                           RequirementService requirementService,
                                           PermissionService permissionService,
                                           RavenConfigurationService ravenConfigurationService,
                                           EventPublisher eventPublisher,
                                           TestRunsAffectingStatusHelper testRunsAffectingStatusHelper,
                                           IssueLinkManager issueLinkManager,
                                           IssueService issueService,
                                           TestCoverageDataSetService testCoverageDataSetService,
                                           CachedRequirementCoverageService cachedRequirementCoverageService,
                                           RavenConfiguration ravenConfigurationSettings,
                                           TestRunStatusCustomFieldService testRunStatusCustomFieldService,
                                           DynamicTestPlanService dynamicTestPlanService) {
        super(licenseService, issueSearcher);
        this.issueManager = issueManager;
        this.versionManager = versionManager;
        this.i18nHelper = i18nHelper;
        this.testExecutionScopeFactory = testExecutionScopeFactory;
        this.testCoverageColumnLayoutManager = testCoverageColumnLayoutManager;
        this.dataWrapperBeanFactory = dataWrapperBeanFactory;
        this.dataTablePreferences = dataTablePreferences;
        this.ravenUserPreferences = ravenUserPreferences;
        this.environmentsService = environmentsService;
        this.requirementStatusManager = requirementStatusManager;
        this.ravenConfiguration = ravenConfiguration;
        this.ravenConfigurationService = ravenConfigurationService;
        this.issueTypeService = issueTypeService;
        this.testStatusManager = testStatusManager;
        this.issueLinkDAO = issueLinkDAO;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueLinkService = issueLinkService;
        this.requirementService = requirementService;
        this.permissionService = permissionService;
        this.eventPublisher = eventPublisher;
        this.testRunsAffectingStatusHelper = testRunsAffectingStatusHelper;
        this.issueLinkManager = issueLinkManager;
        this.issueService = issueService;
        this.testCoverageDataSetService = testCoverageDataSetService;
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.ravenConfigurationSettings = ravenConfigurationSettings;
        this.testRunStatusCustomFieldService = testRunStatusCustomFieldService;
        this.dynamicTestPlanService = dynamicTestPlanService;
    }

    /**
     * Loads the coverage table for a requirement under the scope chosen in the dialog, and
     * remembers that choice. It saves the scope type, the resolved version or test plan id and the
     * environment name as the user's coverage preferences for the requirement's project. It also
     * saves the dynamic filter when the form sends filtersValue and applies the saved or newly
     * posted page length. The response is the DataWrapperBean of TestCoverageBean rows, with
     * caching disabled. No links are created here.
     */
    @POST
    @Path("/tests")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response addTests(
            @PathParam("requirement") String requirement,
            @QueryParam(VERSION_PARAM) String version,
            @QueryParam(SPRINT_PARAM) String sprint,
            @QueryParam("testPlan") String testPlan,
            @QueryParam("environment") String environment) {
        final Issue issueObject = issueManager.getIssueObject(requirement);

        // An unknown key ends the call before any scope or preference work, with a 400 that names
        // the key.
        if (issueObject == null)
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Issue with key " + requirement + " was not found");

        com.soldara.raven.requirement.scope.RequirementScope scope = testExecutionScopeFactory.createScope(
                version,
                testPlan,
                issueObject,
                environment);

        // createScope returns null when the query values define no scope. That case is reported as
        // a 400 with the localized undefined-scope text.
        if (scope == null)
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-test-coverage-resource.undefined.scope"));

        final Optional<ApplicationUser> loggedInUserOpt = UserUtil.getLoggedInUserOpt();
        if (!loggedInUserOpt.isPresent()) {
            LOG.error("Error obtaining tests. Logged in user is null");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("common.error.user-not-found"));
        }

        // versionValue becomes the stored strategy value. It is the test plan issue id for a test
        // plan scope, the name as sent for a special or non-numeric version, or the Jira version
        // id. Example: version=10001 with an existing version gives "10001"; with no such version
        // it stays null.
        String versionValue = null;
        // The test plan branch wins whenever testPlan is sent, even if a version is sent too. Only
        // a scope that has a value leads to the id lookup and the dynamic plan refresh; otherwise
        // versionValue stays null.
        if (testPlan != null) {
            if (scope.getValue() != null) {
                versionValue = issueManager.getIssueObject(scope.getValue()).getId().toString();
                updateDynamicTestPlan(testPlan);
            }
        } else if (version == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-test-coverage-resource.undefined.scope"));
        } else {
            // isSpecialVersion is reached only with a non-null version here. Strings that are not
            // all digits are kept as sent, so only digit strings reach Long.valueOf. A digit
            // string too long for a long would still throw NumberFormatException there.
            if (isSpecialVersion(version) || !NumberUtils.isDigits(version)) {
                versionValue = version;
            } else {
                final Version versionObject = versionManager.getVersion(Long.valueOf(version));
                if (versionObject != null && versionObject.getId() != null) {
                    versionValue = versionObject.getId().toString();
                }
            }
        }

        // The environment name is stored with the scope, so getPreferences can offer it again when
        // the panel is reopened.
        final RequirementTestCoveragePreferences preferences = new RequirementTestCoveragePreferences(scope.getType(), versionValue, scope.getEnvironment().getName());

        final Long projectId = issueObject.getProjectId();
        // Preferences are keyed by project id, so a requirement without one gets a 400 and nothing
        // is saved.
        if (projectId != null) {

            ravenUserPreferences.saveTestCoveragePreferences(loggedInUserOpt.get(), preferences, projectId.toString());
            // basicTabJql and filtersValue come from request parameters, while the filter tab is
            // parsed from the form value of filtersValue. The statuses selected on that tab limit
            // the rows returned.
            final String basicMap = getRequestParameter("basicTabJql");
            final String hiddenFields = getRequestParameter("filtersValue");
            FilterTab selectedTab = IssueFilterDialogRequestParserUtil.getSearchType(getFormParameter("filtersValue"));
            String statusColumns = getSelectedStatuses(selectedTab);
            final DataTableOptions dataTableOptions = buildDataTablePreferences(loggedInUserOpt.get(), scope, AnalysisGroup.valueByNameOf(version), selectedTab);

            // Runs before the response is built, so the rows use the saved page length unless the
            // request asks to save a new one.
            applySaveEntries(dataTableOptions);

            // Dynamic filter preferences are written only when filtersValue was sent; see
            // savePreferences.
            savePreferences(projectId.toString(), loggedInUserOpt.get(), basicMap, hiddenFields);

            return Response
                    .ok(buildDataWrapper(loggedInUserOpt.get(), issueObject, dataTableOptions, scope, statusColumns))
                    .cacheControl(ResponseHelper.noCacheControl)
                    .type(MediaType.APPLICATION_JSON)
                    .build();
        }

        LOG.error("Error obtaining project id from issue");
        return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Project Id is undefined");
    }

    /**
     * Returns one GroupedStatusKeysBean per configured test run status, in the order
     * TestStatusManager lists them. Each bean holds the count and the keys of the requirement's
     * non-archived tests that resolve to that status under the requested scope. Statuses that no
     * test has still appear, with count 0 and an empty key list. An issue that is not a
     * requirement gives 404.
     */
    @GET
    @Path("/getAllStatus")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllStatuses(@PathParam("requirement") String requirement,
                                   @QueryParam(VERSION_PARAM) String version,
                                   @QueryParam(SPRINT_PARAM) String sprint,
                                   @QueryParam("testPlan") String testPlan,
                                   @QueryParam("environment") String environment) {
        final MutableIssue issueObject = issueManager.getIssueObject(requirement);
        if (!requirementService.isRequirementIssue(issueObject)) {
            String errorMessage = i18nHelper.getText("view-issue-requirement-coverage-section.requirementnotfound", issueObject);
            return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
        }
        // The dynamic test plan is refreshed before statuses are resolved, so the plan's test list
        // is current when it is read.
        updateDynamicTestPlan(testPlan);
        final List<GroupedStatusKeysBean> statuses = collectGroupedStatuses(issueObject, version, environment, testPlan);
        return Response.ok(statuses).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Refreshes the tests of the test plan with the given key, by issue id. When the key resolves
     * to no issue, nothing happens.
     */
    private void updateDynamicTestPlan(String testPlan) {
        Optional.ofNullable(issueManager.getIssueObject(testPlan)).map(Issue::getId).ifPresent(dynamicTestPlanService::refreshTests);
    }

    /**
     * Resolves each test's status once and records it two ways: statusToKeysMap collects test keys
     * by status id, and statusCountMap counts tests by status name. The result then walks the
     * configured statuses, so output order and membership follow TestStatusManager. Example: tests
     * A and B resolving to PASS and C to FAIL give PASS with count 2 and keys [A, B], FAIL with 1
     * and [C], and every other status 0 and [].
     */
    private List<GroupedStatusKeysBean> collectGroupedStatuses(@Nonnull Issue issue,
                                                               @Nullable String version,
                                                               @Nullable String environment,
                                                               @Nullable String testPlan) {
        final List<Issue> tests = requirementService.getNotArchivedRequirementTests(issue);
        final List<TestRunStatus> statuses = testStatusManager.getStatuses();
        // Pre-seeds an empty key list for every configured status id. Collectors.toMap throws
        // IllegalStateException if two statuses share an id.
        final Map<Integer, List<String>> statusToKeysMap = statuses.stream().collect(Collectors.toMap(
                TestRunStatus::getId,
                status -> new ArrayList<String>()
        ));

        com.soldara.raven.requirement.scope.RequirementScope scope = testExecutionScopeFactory.createScope(
                version,
                testPlan,
                issue,
                environment);

        // The map step fills statusToKeysMap as a side effect while the stream counts names. Null
        // tests are dropped first, so they add neither a key nor a count.
        final Map<String, Long> statusCountMap = tests.stream()
                .filter(Objects::nonNull)
                .map(testIssue -> {
                    final TestRunStatus status = testRunStatusCustomFieldService.resolveStatus(scope, testIssue);
                    // computeIfAbsent covers a resolved status whose id was not among the
                    // configured statuses. Keys collected for such an id never reach the response,
                    // which reads only configured ids.
                    statusToKeysMap.computeIfAbsent(status.getId(), s -> new ArrayList<>()).add(testIssue.getKey());
                    return status.getName();
                })
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        return statuses.stream()
                .map(status -> new GroupedStatusKeysBean(
                        status.getName(),
                        status.getColor(),
                        status.getDescription(),
                        getCountForStatus(statusCountMap, status),
                        getKeysForStatus(statusToKeysMap, status)))
                .collect(Collectors.toList());
    }

    /**
     * Falls back to an immutable empty list for a status id with no entry.
     */
    private List<String> getKeysForStatus(Map<Integer, List<String>> statusToKeysMap, TestRunStatus status) {
        return statusToKeysMap.getOrDefault(status.getId(), Collections.emptyList());
    }

    /**
     * Counts are keyed by status name. A status missing from the map counts 0, and two statuses
     * with the same name would report the same count.
     */
    private long getCountForStatus(Map<String, Long> statusCountMap, TestRunStatus status) {
        return statusCountMap.containsKey(status.getName()) ? statusCountMap.get(status.getName()) : 0;
    }

    /**
     * When the inherited access check returns a response, that response is passed back unchanged.
     * Otherwise the result is every configured status name followed by the literal "[N/A]", for
     * example [PASS, FAIL, [N/A]].
     */
    @GET
    @Path("/statuses")
    public Response getStatuses() {
        final Response statusResponse = validateAccess();
        if (statusResponse != null) return statusResponse;
        List<String> allPossibleStatus = Stream.concat(
                testStatusManager.getStatuses().stream().map(TestRunStatus::getName),
                Stream.of("[N/A]")
        ).collect(Collectors.toList());

        return Response.ok(allPossibleStatus).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Returns the user's saved dynamic filter pair for the requirement's project, as a
     * DynamicFilterPreferenceBean built from the pair's left and right values. When the key is
     * blank or unknown, or the issue has no project id, it returns the default strategy params map
     * instead, which has a different JSON shape.
     */
    @GET
    @Path("/dynamicFilterPreferences")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDynamicFilterPreferences(@PathParam("requirement") String requirementKey) {
        final Optional<Response> noUserResponse = userNotFoundResponse();
        if (noUserResponse.isPresent()) {
            return noUserResponse.get();
        }

        // Each step can empty the Optional, so a blank key, an unknown issue or a missing project
        // id all end in the defaults branch below.
        final Optional<String> projectId = Optional.ofNullable(requirementKey)
                .filter(StringUtils::isNotBlank)
                .map(issueManager::getIssueObject)
                .map(Issue::getProjectId)
                .filter(Objects::nonNull)
                .map(Object::toString)
                .filter(StringUtils::isNotBlank);

        if (!projectId.isPresent()) {
            return Response.ok(defaultStrategyParams()).build();
        }

        // The user is fetched here for the preference lookup. If no user is present, the answer is
        // a 400 with the user-not-found text.
        final Optional<ApplicationUser> loggedInUserOpt = UserUtil.getLoggedInUserOpt();
        if (!loggedInUserOpt.isPresent()) {
            final String errorMessage = i18nHelper.getText("common.error.user-not-found");
            LOG.error("Logged in user not present when getting preferences for requirement test coverage");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        final Pair<String, String> dynamicFilterPreferences = ravenUserPreferences.getDynamicFilterPreferences(loggedInUserOpt.get(), projectId.get());

        return Response
                .ok(new DynamicFilterPreferenceBean(dynamicFilterPreferences.getLeft(), dynamicFilterPreferences.getRight()))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Restores the scope choice stored by addTests for the requirement's project, turned by
     * buildStrategyParams into the flag map the browser receives. With no project, or nothing
     * stored, the default map is returned: version scope, NO_VERSION, empty summary and
     * environment "-1".
     */
    @GET
    @Path("/preferences")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPreferences(@PathParam("requirement") String requirementKey) {

        final Optional<Response> noUserResponse = userNotFoundResponse();

        if (noUserResponse.isPresent()) {
            return noUserResponse.get();
        }

        final Optional<String> projectId = Optional.ofNullable(requirementKey)
                .filter(StringUtils::isNotBlank)
                .map(issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .map(Issue::getProjectId)
                .filter(Objects::nonNull)
                .map(Object::toString)
                .filter(StringUtils::isNotBlank);

        if (!projectId.isPresent()) {
            return Response.ok(defaultStrategyParams()).build();
        }

        final Optional<ApplicationUser> loggedInUserOpt = UserUtil.getLoggedInUserOpt();
        if (!loggedInUserOpt.isPresent()) {
            final String errorMessage = i18nHelper.getText("common.error.user-not-found");
            LOG.error("Logged in user not present when getting preferences for requirement test coverage");
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        // getTestCoveragePreferences may return null when nothing was saved; the Optional turns
        // that case into the default map.
        return Response
                .ok(Optional.ofNullable(ravenUserPreferences.getTestCoveragePreferences(loggedInUserOpt.get(), projectId.get()))
                        .map(this::buildStrategyParams)
                        .orElseGet(this::defaultStrategyParams))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Stores the dynamic filter only when the hidden fields value was posted. The JQL map is
     * stored as given and may be null.
     */
    private void savePreferences(final String projectIdString,
                                 final ApplicationUser loggedInUser,
                                 final String jqlMap,
                                 final String hiddenFields) {
        if (hiddenFields != null) {
            ravenUserPreferences.saveDynamicFilterPreferences(loggedInUser, projectIdString, hiddenFields, jqlMap);
        }
    }

    /**
     * Sets two QueryContext parameters before the factory call and clears the context right after,
     * so they are in place only while this wrapper is built. analysis_group is the scope value, or
     * the NO_VERSION name when that value is blank. analysis_environment is set only when the
     * scope has an environment that is not none.
     */
    private DataWrapperBean<TestCoverageBean> buildDataWrapper(
            final ApplicationUser user,
            final Issue issue,
            final DataTableOptions entityOptions,
            final com.soldara.raven.requirement.scope.RequirementScope requirementScope,
            final String selectedStatuses) {

        QueryContext.setParameter("analysis_group",
                StringUtils.defaultIfBlank(requirementScope.getValue(), AnalysisGroup.NO_VERSION.name()));

        if (requirementScope.getEnvironment() != null && !requirementScope.getEnvironment().isNone())
            QueryContext.setParameter("analysis_environment", requirementScope.getEnvironment().getName());

        final DataWrapperBean<TestCoverageBean> dataWrapperBean = dataWrapperBeanFactory.create(
                user,
                issue,
                getRequestParameters(),
                entityOptions,
                requirementScope,
                selectedStatuses);

        QueryContext.clear();

        return dataWrapperBean;
    }

    /**
     * When the request carries bSsaveEntries equal to "true", the options' current page length is
     * saved as the user's entries per page. Otherwise a saved value, if any, overwrites the length
     * in the options. Example: a saved 50 and no flag give a page of 50 rows whatever length the
     * request asked for; with nothing saved, the request's length stays.
     */
    private void applySaveEntries(@Nonnull DataTableOptions dataTableOptions) {
        if (getRequestParameter("bSsaveEntries") != null && "true".equals(getRequestParameter("bSsaveEntries"))) {
            dataTablePreferences.saveEntriesPerPage(dataTableOptions.getPositionLength());
        } else {
            Long savedPerPage = dataTablePreferences.getEntriesPerPage();
            if (savedPerPage != null) {
                dataTableOptions.setPositionLength(savedPerPage.intValue());
            }
        }
    }

    /**
     * Builds table options from the user's visible coverage columns for this scope and analysis
     * group. Columns are numbered from 1 in layout order, so visible [key, summary, status] become
     * positions 1, 2 and 3. The inherited steps then run in order: initOptions, applyOrdering with
     * no extra column definitions, applySearch with the scoped status key and the filter tab, and
     * applyColumns with the filtered list.
     */
    private DataTableOptions buildDataTablePreferences(@Nonnull ApplicationUser loggedInUser,
                                                       @Nonnull com.soldara.raven.requirement.scope.RequirementScope<?> requirementScope,
                                                       @Nullable AnalysisGroup analysisGroup,
                                                       @Nonnull FilterTab filterTab) {

        List<ColumnLayoutItem> visibleColumns = testCoverageColumnLayoutManager.getColumnLayout(loggedInUser, requirementScope, analysisGroup).getVisibleColumnLayoutItems();
        final List<ColumnDefinition> userColumnNames = IntStream.range(0, visibleColumns.size())
                .mapToObj(i -> new ColumnDefinition(visibleColumns.get(i).getId(), i + 1))
                .collect(Collectors.toList());

        DataTableOptions dataTableOptions = new DataTableOptions();

        dataTableOptions = initOptions(dataTableOptions);
        dataTableOptions = applyOrdering(dataTableOptions, new ColumnDefinition[0]);
        dataTableOptions = applySearch(dataTableOptions, new ColumnDefinition[0], SCOPED_STATUS_COLUMNS, filterTab);
        dataTableOptions = applyColumns(dataTableOptions, filterColumns(userColumnNames, requirementScope, analysisGroup));

        return dataTableOptions;
    }

    /**
     * Drops the test run status column when the layout manager says it should not be shown for
     * this scope and group. Remaining columns keep their original position numbers, so removing
     * the second of three leaves 1 and 3.
     */
    private ColumnDefinition[] filterColumns(List<ColumnDefinition> columnDefinitions,
                                             @Nonnull com.soldara.raven.requirement.scope.RequirementScope scope,
                                             @Nullable AnalysisGroup group) {

        if (!testCoverageColumnLayoutManager.showTestRunStatus(scope, group)) {
            return excludeTestRunStatusColumn(columnDefinitions);
        }

        return columnDefinitions.toArray(new ColumnDefinition[0]);
    }

    /**
     * Matches on the Test Run Status custom field id. If that field is not defined there is
     * nothing to match, and the list is returned whole.
     */
    private ColumnDefinition[] excludeTestRunStatusColumn(List<ColumnDefinition> columnDefinitions) {

        Optional<CustomField> customFieldTestRunStatus = CustomFieldUtil.getCustomFieldSafe(CustomFieldKey.TEST_RUN_STATUS);
        if (!customFieldTestRunStatus.isPresent()) {
            LOG.debug("Test Run Status CF is not present");
            return columnDefinitions.toArray(new ColumnDefinition[0]);
        }

        return columnDefinitions.stream()
                .filter(columnDefinition -> !StringUtils.equals(columnDefinition.getId(), customFieldTestRunStatus.get().getId()))
                .toArray(ColumnDefinition[]::new);
    }

    /**
     * Chooses by the stored type. "version" builds version params, and any other type is treated
     * as a test plan.
     */
    private Map<String, Object> buildStrategyParams(RequirementTestCoveragePreferences preferences) {
        final String strategyValue = preferences.getStrategyValue();
        if (preferences.getType().equals(VERSION_PARAM)) {
            return buildVersionParams(strategyValue, preferences);
        } else {
            return buildTestPlanParams(strategyValue, preferences);
        }
    }

    /**
     * The fallback shape: version scope selected, NO_VERSION as the value, an empty summary and
     * environment "-1". The flags are strings, not booleans.
     */
    private Map<String, Object> defaultStrategyParams() {
        Map<String, Object> defaultParams = new HashMap<>();
        defaultParams.put(IS_VERSION_SELECTED_KEY, Boolean.toString(true));
        defaultParams.put(IS_TP_SELECTED_KEY, Boolean.toString(false));
        defaultParams.put(STRATEGY_VALUE_NAME_KEY, AnalysisGroup.NO_VERSION.toString());
        defaultParams.put(STRATEGY_VALUE_SUMMARY_KEY, "");
        defaultParams.put(ENVIRONMENT_NAME_KEY, "-1");
        return defaultParams;
    }

    /**
     * An environment counts as valid when it is non-blank and is either known to
     * EnvironmentsService or one of the literals "-1" and "__NULL__". isNotBlank is tested first,
     * so a blank value never reaches exists.
     */
    private boolean isEnvironmentValid(RequirementTestCoveragePreferences preferences) {
        final String environmentId = preferences.getEnvironment();
        return StringUtils.isNotBlank(environmentId)
                && (environmentsService.exists(environmentId) || environmentId.equals("-1") || environmentId.equals("__NULL__"));
    }

    /**
     * Empty when the stored environment fails isEnvironmentValid. That makes both strategy
     * builders give up and return the defaults.
     */
    private Optional<String> getEnvironment(final RequirementTestCoveragePreferences preferences) {
        return (isEnvironmentValid(preferences)) ? Optional.of(preferences.getEnvironment()) : Optional.empty();
    }

    private Map<String, Object> versionStrategyFlags() {
        final Map<String, Object> flags = new HashMap<>();
        flags.put(IS_VERSION_SELECTED_KEY, Boolean.toString(true));
        flags.put(IS_TP_SELECTED_KEY, Boolean.toString(false));
        return flags;
    }

    private Map<String, Object> testPlanStrategyFlags() {
        final Map<String, Object> flags = new HashMap<>();
        flags.put(IS_VERSION_SELECTED_KEY, Boolean.toString(false));
        flags.put(IS_TP_SELECTED_KEY, Boolean.toString(true));
        return flags;
    }

    /**
     * Turns a stored version strategy into browser params. A special version name is returned as
     * is, while a numeric id must still match a Jira version, and then the name key holds the Long
     * id rather than a string. A missing value, an unknown id or an invalid environment each yield
     * the full defaults, dropping the stored version. Example: "10001" with environment "-1" and
     * an existing version gives name 10001, summary "", environment "-1" and isVersionSelected
     * "true".
     */
    private Map<String, Object> buildVersionParams(String strategyValue, RequirementTestCoveragePreferences preferences) {
        if (strategyValue == null) {
            return defaultStrategyParams();
        }

        final Map<String, Object> params = new HashMap<>();
        try {
            if (isSpecialVersion(strategyValue)) {
                params.put(STRATEGY_VALUE_NAME_KEY, strategyValue);
                params.put(STRATEGY_VALUE_SUMMARY_KEY, "");
            } else {
                // Long.valueOf throws NumberFormatException for a non-numeric value, such as a
                // plain version name. The catch below turns that into the defaults.
                final Version version = versionManager.getVersion(Long.valueOf(strategyValue));
                if (version == null) {
                    return defaultStrategyParams();
                } else {
                    params.put(STRATEGY_VALUE_NAME_KEY, version.getId());
                    params.put(STRATEGY_VALUE_SUMMARY_KEY, "");
                }
            }

            final Optional<String> environment = getEnvironment(preferences);
            if (environment.isPresent()) {
                params.put(ENVIRONMENT_NAME_KEY, environment.get());
                params.putAll(versionStrategyFlags());
                return params;
            } else {
                return defaultStrategyParams();
            }
        } catch (NumberFormatException e) {
            LOG.debug("Failed to parse version Id {}. Assuming default values", strategyValue);
            // The defaults are put over the version flags. Because they carry the same flag
            // values, the result equals defaultStrategyParams.
            final Map<String, Object> defaultValues = versionStrategyFlags();
            defaultValues.putAll(defaultStrategyParams());
            return defaultValues;
        }
    }

    /**
     * Resolves the stored value as a test plan issue id. The value must be non-blank and all
     * digits, load an issue, be a test plan and have a key. The result carries the plan's key and
     * summary with the test plan flags. Any failed step, or an invalid environment, gives the
     * defaults instead. Example: "20010" naming an issue that is not a test plan fails isTestPlan
     * and yields the defaults.
     */
    private Map<String, Object> buildTestPlanParams(String strategyValue, RequirementTestCoveragePreferences preferences) {
        final Optional<MutableIssue> testPlan = Optional.ofNullable(strategyValue)
                .filter(StringUtils::isNotBlank)
                .filter(NumberUtils::isDigits)
                .map(value -> issueManager.getIssueObject(Long.valueOf(value)))
                .filter(issueTypeService::isTestPlan)
                .filter(issue -> StringUtils.isNotBlank(issue.getKey()));

        if (testPlan.isPresent()) {
            final Map<String, Object> params = new HashMap<>();
            params.put(STRATEGY_VALUE_NAME_KEY, testPlan.get().getKey());
            params.put(STRATEGY_VALUE_SUMMARY_KEY, testPlan.get().getSummary());
            params.putAll(testPlanStrategyFlags());

            final Optional<String> environment = getEnvironment(preferences);
            if (environment.isPresent()) {
                params.put(ENVIRONMENT_NAME_KEY, environment.get());
                return params;
            } else {
                return defaultStrategyParams();
            }
        } else {
            return defaultStrategyParams();
        }
    }

    /**
     * True only for the toString form of NO_VERSION, EARLIEST_UNRELEASED or FIRST_ASSIGNED. Any
     * other string, including a numeric id, is false. The argument must not be null.
     */
    private boolean isSpecialVersion(final String version) {
        return version.equals(AnalysisGroup.NO_VERSION.toString()) || version.equals(AnalysisGroup.EARLIEST_UNRELEASED.toString()) || version.equals(AnalysisGroup.FIRST_ASSIGNED.toString());
    }

    /**
     * Returns the requirement's overall status for one scope as a StatusBean. version is checked
     * before testPlan, so sending both gives a version scope. The environment is none when it is
     * absent or "-1", and is otherwise looked up by name. The version branch falls back to a
     * status derived from the tests' workflow statuses, and the test plan branch falls back to
     * resolveDefaultStatus. When neither value is set, the answer is 400.
     */
    @GET
    @Path("/status")
    public Response getStatus(
            @PathParam("requirement") String requirement,
            @QueryParam(VERSION_PARAM) String version,
            @QueryParam(SPRINT_PARAM) String sprint,
            @QueryParam("testPlan") String testPlan,
            @QueryParam("environment") String environment
    ) {
        final MutableIssue issueObject = issueManager.getIssueObject(requirement);
        if (issueObject == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Issue with key " + requirement + " was not found");
        }

        final TestEnvironment scopeEnvironment = environment != null && !environment.contentEquals("-1") ? TestEnvironment.fromName(environment) : TestEnvironment.none();

        final StatusBean statusBean;

        if (StringUtils.isNotBlank(version)) {
            final Version resolvedVersion = VersionUtils.resolveVersion(versionManager, issueObject, version);
            // resolveRequirementStatus runs before the stored statuses are consulted, so its test
            // lookup happens even when a stored status for the scope is found.
            statusBean = buildStatusBean(issueObject, testExecutionScopeFactory.createVersionScope(resolvedVersion, scopeEnvironment), resolveRequirementStatus(issueObject));
        } else if (StringUtils.isNotBlank(testPlan)) {
            MutableIssue testPlanIssue = issueManager.getIssueObject(testPlan);
            updateDynamicTestPlan(testPlan);
            // The dynamic test plan is refreshed before the status is computed. The fallback is
            // passed as a method reference and runs only when no stored status matches and cached
            // coverage is off.
            statusBean = computeStatusBean(issueObject, testExecutionScopeFactory.createTestPlanScope(testPlanIssue, scopeEnvironment), this::resolveDefaultStatus);
        } else {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-test-coverage-resource.undefined.scope"));
        }
        return Response.ok(statusBean).build();
    }

    /**
     * Only the version strategy returns content: the three special options and the project's
     * versions. sprint and test-plan answer 200 with an empty body, and any other strategy type
     * gives 400 with the invalid-strategy text.
     */
    @GET
    @Path("/strategy/{strategyType}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStrategy(
            @PathParam("requirement") String requirement,
            @PathParam("strategyType") String strategyType
    ) {
        final MutableIssue issueObject = issueManager.getIssueObject(requirement);
        if (issueObject == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Issue with key " + requirement + " was not found");
        }

        switch (strategyType) {
            case VERSION_PARAM:
                return Response.ok(getVersionStrategies(issueObject)).build();
            case SPRINT_PARAM:
                return Response.ok().build();
            case TEST_PLAN_PARAM:
                return Response.ok().build();
            default:
                final String errorMessage = i18nHelper.getText("requirement-test-coverage-resource.invalid.strategy");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }
    }

    /**
     * Takes the same inputs as removeTests and resolves the requirement, selection and scope the
     * same way, but changes nothing. It returns a RemoveTestLinkStrategyBean with two flags. The
     * first is whether the DAO finds links between the requirement hierarchy and the chosen tests.
     * The second is whether hasTestsToRemove sees chosen tests outside the requirement's direct
     * tests.
     */
    @POST
    @Path("/removestrategy")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeStrategy(@PathParam("requirement") String requirement,
                                   @QueryParam("allSelected") Boolean allSelected,
                                   @QueryParam("version") String version,
                                   @QueryParam("testPlan") String testPlan,
                                   @QueryParam("environment") String environment) {
        boolean selectAll = BooleanUtils.toBooleanDefaultIfNull(allSelected, false);

        final Optional<ApplicationUser> loggedInUserOpt = UserUtil.getLoggedInUserOpt();

        if (!loggedInUserOpt.isPresent()) {
            LOG.error("Error obtaining tests. Logged in user is null");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("common.error.user-not-found"));
        }

        if (StringUtils.isBlank(requirement)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Can not have an empty Requirement Key");
        }

        final Set<String> selectedTestKeys = getSelectedTestKeys();
        final Set<String> unselectedTestKeys = getUnselectedTestKeys();

        // An empty selection is allowed only when allSelected is true. In that case every row of
        // the filtered table counts as chosen, except the unselected keys.
        if (CollectionUtils.isEmpty(selectedTestKeys) && !selectAll) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Can not have an empty Test Keys, when the allSelected is false");
        }

        final Issue requirementIssue = issueManager.getIssueObject(requirement);
        if (requirementIssue == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Requirement with key " + requirement + " not found");
        }

        // The test link type must exist even though no link is changed here. A missing type is
        // reported as a 500.
        final Long testLinkTypeId = getTestLinkTypeId();
        if (testLinkTypeId == null) {
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Test issue link not found");
        }

        com.soldara.raven.requirement.scope.RequirementScope requirementScope = testExecutionScopeFactory.createScope(
                version,
                testPlan,
                requirementIssue,
                environment);

        if (requirementScope == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-test-coverage-resource.undefined.scope"));
        }

        final FilterTab selectedTab = IssueFilterDialogRequestParserUtil.getSearchType(getFormParameter("filtersValue"));
        final String selectedStatuses = getSelectedStatuses(selectedTab);

        final DataTableOptions dataTableOptions = buildDataTablePreferences(
                loggedInUserOpt.get(),
                requirementScope,
                AnalysisGroup.valueByNameOf(version),
                selectedTab
        );

        final List<Long> filteredTestIds = collectTestIds(
                loggedInUserOpt.get(),
                dataTableOptions,
                selectedTestKeys,
                unselectedTestKeys,
                requirementIssue,
                requirementScope,
                selectedStatuses,
                selectAll
        );

        final Set<Long> allRequirements = getSubRequirementIds(requirementIssue);
        final boolean isFirstRequirementLevel = issueLinkDAO.hasLinks(allRequirements, filteredTestIds);
        final boolean hasTests = hasTestsToRemove(requirementIssue, allRequirements, filteredTestIds);

        return Response.ok(new RemoveTestLinkStrategyBean(isFirstRequirementLevel, hasTests)).build();
    }


    /**
     * Returns the keys of the rows that TestCoverageDataSetService yields for this scope, filter
     * tab and selected statuses, with blank keys dropped. The lookups and error answers match
     * removeStrategy, except that the user is checked first.
     */
    @POST
    @Path("/testKeys")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestKeys(@PathParam("requirement") String requirement,
                                @QueryParam("allSelected") Boolean allSelected,
                                @QueryParam("version") String version,
                                @QueryParam("testPlan") String testPlan,
                                @QueryParam("environment") String environment) {

        final Optional<ApplicationUser> loggedInUserOpt = UserUtil.getLoggedInUserOpt();
        if (!loggedInUserOpt.isPresent()) {
            LOG.error("Error obtaining tests. Logged in user is null");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("common.error.user-not-found"));
        }

        final Issue issueObject = issueManager.getIssueObject(requirement);
        if (issueObject == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Requirement with key " + requirement + " not found");
        }

        com.soldara.raven.requirement.scope.RequirementScope requirementScope = testExecutionScopeFactory.createScope(version, testPlan, issueObject, environment);
        if (requirementScope == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-test-coverage-resource.undefined.scope"));
        }

        // Unlike removeStrategy and removeTests, this endpoint refreshes the dynamic test plan
        // before the rows are read.
        updateDynamicTestPlan(testPlan);

        final FilterTab tab = IssueFilterDialogRequestParserUtil.getSearchType(getFormParameter("filtersValue"));
        final DataTableOptions dataTableOptions = buildDataTablePreferences(
                loggedInUserOpt.get(),
                requirementScope,
                AnalysisGroup.valueByNameOf(version),
                tab);

        String selectedStatuses = getSelectedStatuses(tab);

        final List<TestCoverageBean> testCoverageEntries = testCoverageDataSetService.getTestCoverage(
                loggedInUserOpt.get(),
                dataTableOptions,
                issueObject,
                requirementScope,
                selectedStatuses);

        List<String> keys = testCoverageEntries.stream()
                .map(TestCoverageBean::getKey)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        return Response.ok(keys).cacheControl(ResponseHelper.noCacheControl).build();
    }

    /**
     * Removes links between the chosen tests and the requirement with all of its sub-requirements.
     * The chosen tests come from collectTestIds, and links to test sets are added only when
     * deleteTestSets is true. Each candidate link is deleted only if the user can edit its
     * destination issue and Jira validates the deletion. Links skipped for lack of permission set
     * issuesWithoutPermissions, which is returned. Destination ids of deleted links are published
     * in one RequirementTestsChangeEventAsync.
     */
    @POST
    @Path("/remove")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeTests(@PathParam("requirement") String requirement,
                                @QueryParam("version") String version,
                                @QueryParam("testPlan") String testPlan,
                                @QueryParam("environment") String environment,
                                @QueryParam("allSelected") Boolean allSelected,
                                @QueryParam("deleteTestSets") Boolean deleteTestSets) {
        // The key is checked before the user here, the reverse of removeStrategy, so a blank key
        // gives 400 even when no user is logged in.
        if (StringUtils.isBlank(requirement)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Can not have empty fields");
        }

        final Optional<ApplicationUser> loggedInUserOpt = UserUtil.getLoggedInUserOpt();

        if (!loggedInUserOpt.isPresent()) {
            LOG.error("Error obtaining tests. Logged in user is null");
            return ResponseHelper.errorResponse(Response.Status.UNAUTHORIZED, i18nHelper.getText("common.error.user-not-found"));
        }

        boolean shouldDeleteTestSets = BooleanUtils.toBooleanDefaultIfNull(deleteTestSets, false);
        boolean selectAll = BooleanUtils.toBooleanDefaultIfNull(allSelected, false);

        final Set<String> selectedTestKeys = getSelectedTestKeys();
        final Set<String> unselectedTestKeys = getUnselectedTestKeys();

        if (CollectionUtils.isEmpty(selectedTestKeys) && !selectAll) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Can not have an empty Test Keys, when the allSelected is false");
        }

        final Issue requirementIssue = Optional.of(requirement)
                .map(issueManager::getIssueObject)
                .orElse(null);

        if (requirementIssue == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Requirement with key " + requirement + " not found");
        }

        // A missing defect link type is tolerated. Its null id is dropped in getIssueLinks, so
        // only test links are looked up.
        Long defectLinkTypeId = this.getDefectLinkTypeId();
        final Long testLinkTypeId = this.getTestLinkTypeId();
        if (testLinkTypeId == null) {
            return ResponseHelper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Test issue link not found");
        }

        com.soldara.raven.requirement.scope.RequirementScope requirementScope = testExecutionScopeFactory.createScope(version, testPlan, requirementIssue, environment);
        if (requirementScope == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-test-coverage-resource.undefined.scope"));
        }

        final FilterTab selectedTab = IssueFilterDialogRequestParserUtil.getSearchType(getFormParameter("filtersValue"));
        final String selectedStatuses = getSelectedStatuses(selectedTab);

        final DataTableOptions dataTableOptions = buildDataTablePreferences(
                loggedInUserOpt.get(),
                requirementScope,
                AnalysisGroup.valueByNameOf(version),
                selectedTab
        );

        final Set<Long> allRequirements = getSubRequirementIds(requirementIssue);
        final List<Long> filteredTestIds = collectTestIds(
                loggedInUserOpt.get(),
                dataTableOptions,
                selectedTestKeys,
                unselectedTestKeys,
                requirementIssue,
                requirementScope,
                selectedStatuses,
                selectAll
        );

        // Test set links are looked up only when deleteTestSets is true; otherwise this set is
        // empty.
        final Set<IssueLinkBean> issueLinkToRemove = getIssueLinkBeans(allRequirements, filteredTestIds, shouldDeleteTestSets);
        // Link beans the DAO finds between the chosen tests and the requirement hierarchy under
        // the test or defect link type. Both sets feed the same deletion pipeline, and repeated
        // destinations collapse in the final id set.
        final Set<IssueLinkBean> emptyIssueLinks = issueLinkDAO.findLinksByLinkTypes(filteredTestIds, allRequirements, testLinkTypeId, defectLinkTypeId);

        final ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
        // Mutable so the lambda in the stream below can record that at least one link was skipped
        // for lack of edit permission.
        final MutableBoolean issuesWithoutPermissions = new MutableBoolean(false);

        // For each link bean, up to two live links are fetched, one per link type id, then
        // validated and deleted. Refused or failed validations are filtered out before deletion.
        // The collected ids are link destinations. For links created by addTestsToRequirement
        // these are the requirements, not the tests.
        final Set<Long> changedSources = Stream.concat(issueLinkToRemove.stream(), emptyIssueLinks.stream())
                .map(linkBean -> getIssueLinks(linkBean.getSourceId(), linkBean.getDestinationId(), testLinkTypeId, defectLinkTypeId))
                .flatMap(Collection::stream)
                .map(issueLink -> validateLinkDeletion(user, issueLink.getDestinationObject(), issueLink, issuesWithoutPermissions))
                .filter(this::isValidDeletion)
                .map(this::deleteIssueLink)
                .filter(Objects::nonNull)
                .map(IssueLink::getDestinationId)
                .collect(Collectors.toSet());

        // Skipped when no link was deleted, so a request that removes nothing publishes no event.
        publishTestsChange(changedSources);

        return Response.ok(Collections.singletonMap("issuesWithoutPermissions", issuesWithoutPermissions.booleanValue())).build();
    }

    /**
     * A null result stands for a skipped link, one with no destination or no edit permission, so
     * it counts as invalid.
     */
    private boolean isValidDeletion(IssueLinkService.DeleteIssueLinkValidationResult result) {
        return result != null && result.isValid();
    }

    /**
     * Looks up the link between source and destination for each non-null link type id and returns
     * those that exist, as a set. A missing id or no types give an empty set. Example: types (T,
     * null) yield at most one link, the one of type T.
     */
    @Nonnull
    private Collection<IssueLink> getIssueLinks(Long sourceId, Long destinationId, Long... linkTypeIds) {
        if (sourceId == null || destinationId == null || ArrayUtils.isEmpty(linkTypeIds))
            return Collections.emptySet();

        return Stream.of(linkTypeIds)
                .filter(Objects::nonNull)
                .map(id -> issueLinkService.getIssueLink(sourceId, destinationId, id))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Splits the comma-separated form value. StringUtils.split drops empty tokens, so "A-1,,A-2"
     * gives {A-1, A-2}, a missing value gives an empty set, and repeated keys collapse.
     */
    private Set<String> getSelectedTestKeys() {
        String selectedTestKeysString = StringUtils.defaultString(getFormParameter("selectedTestKeys"));
        return Sets.newHashSet(StringUtils.split(selectedTestKeysString, ","));
    }

    /**
     * Same parsing as getSelectedTestKeys, for the keys excluded from an allSelected choice.
     */
    private Set<String> getUnselectedTestKeys() {
        String unselectedTestKeysString = StringUtils.defaultString(getFormParameter("unselectedTestKeys"));
        return Sets.newHashSet(StringUtils.split(unselectedTestKeysString, ","));
    }

    /**
     * A single async event carries all changed ids. An empty or null set publishes nothing.
     */
    private void publishTestsChange(Set<Long> changedSources) {
        if (CollectionUtils.isNotEmpty(changedSources))
            eventPublisher.publish(new RequirementTestsChangeEventAsync(changedSources));
    }

    /**
     * Deletes the link held by the validation result and returns it, so its destination id can be
     * collected.
     */
    private IssueLink deleteIssueLink(IssueLinkService.DeleteIssueLinkValidationResult result) {
        issueLinkService.delete(result);
        return result.getIssueLink();
    }


    /**
     * Returns a validation result only when a destination exists and the user may edit it. A
     * missing destination returns null without touching the flag. A destination the user cannot
     * edit sets the flag and also returns null, so that link is skipped.
     */
    @Nullable
    private IssueLinkService.DeleteIssueLinkValidationResult validateLinkDeletion(ApplicationUser user, Issue destinationIssue, IssueLink issueLink, MutableBoolean flag) {
        if (destinationIssue == null) return null;
        else if (permissionService.canEdit(destinationIssue))
            return issueLinkService.validateDelete(user, destinationIssue, issueLink);
        else flag.setTrue();
        return null;
    }


    /**
     * The requirement's sub-requirement ids at all levels, as RequirementService returns them. A
     * null requirement or id gives an empty set.
     */
    @NotNull
    private Set<Long> getSubRequirementIds(Issue requirementIssue) {
        return Optional.ofNullable(requirementIssue)
                .map(Issue::getId)
                .map(requirementService::getAllLevelSubRequirements)
                .orElseGet(Collections::emptySet);
    }

    /**
     * Produces the ids of the tests a removal applies to. With selectAll, the full filtered
     * coverage list is used minus the unselected keys. Otherwise the selected keys are resolved
     * one by one, and unknown or blank keys are dropped. Example: rows A, B, C with selectAll and
     * unselected {B} give the ids of A and C; selected {A, X} with X unknown gives only A's id.
     */
    @NotNull
    private List<Long> collectTestIds(@Nonnull ApplicationUser user,
                                      @Nonnull DataTableOptions dataTableOptions,
                                      @Nonnull Collection<String> selectedTestKeys,
                                      @Nonnull Set<String> unselectedTestKeys,
                                      @Nonnull Issue issue,
                                      @Nonnull com.soldara.raven.requirement.scope.RequirementScope<?> requirementScope,
                                      @Nullable String selectedStatuses,
                                      boolean selectAll) {

        if (selectAll) {
            return testCoverageDataSetService.getTestCoverage(user, dataTableOptions, issue, requirementScope, selectedStatuses)
                    .stream()
                    .filter(test -> !unselectedTestKeys.contains(test.getKey()))
                    .map(TestCoverageBean::getIssueId)
                    .collect(Collectors.toList());
        } else {
            return selectedTestKeys.stream()
                    .filter(StringUtils::isNotBlank)
                    .map(issueManager::getIssueObject)
                    .filter(Objects::nonNull)
                    .map(Issue::getId)
                    .collect(Collectors.toList());
        }
    }


    private Set<IssueLinkBean> getIssueLinkBeans(Collection<Long> allRequirements, List<Long> filteredTestIds, boolean shouldDeleteTestSets) {
        return shouldDeleteTestSets ? issueLinkDAO.findTestSetLinks(allRequirements, filteredTestIds) : Collections.emptySet();
    }

    /**
     * Uses the configured test link type name, or "Tests" when none is configured. The result is
     * null when no link type has that name.
     */
    private Long getTestLinkTypeId() {
        return getLinkTypeIdByName(ravenConfigurationService.getTestLinkTypeName().orElse("Tests"));
    }

    /**
     * Same lookup for the defect link type, defaulting to "Defect".
     */
    private Long getDefectLinkTypeId() {
        return getLinkTypeIdByName(ravenConfigurationService.getDefectLinkTypeName().orElse("Defect"));
    }

    /**
     * Takes the first link type Jira returns for the name, so with several types of the same name
     * the choice follows the manager's collection order. Blank or unknown names give null.
     */
    @Nullable
    private Long getLinkTypeIdByName(String name) {
        return Optional.ofNullable(name)
                .filter(StringUtils::isNotBlank)
                .map(issueLinkTypeManager::getIssueLinkTypesByName)
                .filter(CollectionUtils::isNotEmpty)
                .map(col -> CollectionUtils.get(col, 0))
                .map(IssueLinkType.class::cast)
                .map(IssueLinkType::getId)
                .orElse(null);
    }

    /**
     * Builds the version choices. The three special options come first, in the order no version,
     * earliest unreleased, first assigned, with localized names and descriptions. Then comes one
     * VersionBean per project version that has an id, archived and released ones included, with
     * their flags. An issue without a project gets only the special options.
     */
    private VersionStrategyBean getVersionStrategies(final Issue issue) {
        final List<VersionBean> specialReleasesList = Lists.newArrayList();

        final String name = i18nHelper.getText("projectpanels.requirement-coverage.label.none-default-latest");
        final String description = i18nHelper.getText("requirement-test-coverage-resource.strategy.no-version.description");
        final VersionBean noVersionOption = new VersionBean(AnalysisGroup.NO_VERSION.toString(), name, description);
        specialReleasesList.add(noVersionOption);

        final String nevName = i18nHelper.getText("requirement-test-coverage-resource.strategy.earliest.name");
        final String newDescription = i18nHelper.getText("requirement-test-coverage-resource.strategy.earliest.description");
        final VersionBean earliestUnreleasedVersionOption = new VersionBean(AnalysisGroup.EARLIEST_UNRELEASED.toString(), nevName, newDescription);
        specialReleasesList.add(earliestUnreleasedVersionOption);

        final String fanName = i18nHelper.getText("requirement-test-coverage-resource.strategy.first-assigned.name");
        final String fanDescription = i18nHelper.getText("requirement-test-coverage-resource.strategy.first-assigned.description");
        final VersionBean firstassignedversionoption = new VersionBean(AnalysisGroup.FIRST_ASSIGNED.toString(), fanName, fanDescription);
        specialReleasesList.add(firstassignedversionoption);

        final Project project = issue.getProjectObject();
        if (project == null) return new VersionStrategyBean(specialReleasesList, Collections.emptyList());

        final List<VersionBean> versionList = Lists.newArrayList(
                project.getVersions().stream()
                        .filter(Objects::nonNull)
                        .filter(version -> version.getId() != null)
                        .map(version -> new VersionBean(
                                version.getId().toString(),
                                version.getName(),
                                (version.getDescription() != null) ? version.getSequence().toString() : version.getName(),
                                version.isArchived(),
                                version.isReleased()))
                        .collect(Collectors.toList()));

        return new VersionStrategyBean(specialReleasesList, versionList);

    }

    /**
     * Wraps a precomputed fallback status in the function computeStatusBean expects. The fallback
     * ignores the stored statuses and scope it is given.
     */
    @Nonnull
    private StatusBean buildStatusBean(@Nonnull Issue issue,
                                       @Nonnull com.soldara.raven.requirement.scope.RequirementScope scope,
                                       @Nonnull RequirementStatus fallbackStatus) {
        return computeStatusBean(issue, scope, (scopedStatuses, reqScope) -> fallbackStatus);
    }

    /**
     * With cached coverage enabled, the overall status comes from CachedRequirementCoverageService
     * and the status function is never called. Otherwise the issue's stored scoped statuses are
     * searched for this scope, and the function decides only when none matches. The StatusBean
     * gets the label twice, as name and as description, plus the color.
     */
    @Nonnull
    private StatusBean computeStatusBean(@Nonnull Issue issue,
                                         @Nonnull com.soldara.raven.requirement.scope.RequirementScope scope,
                                         @Nonnull BiFunction<Collection<ScopedOverallRequirementStatus>, com.soldara.raven.requirement.scope.RequirementScope, RequirementStatus> status) {
        if (ravenConfiguration.isCachedCoverageEnabled()) {
            final RequirementStatus statusBean = cachedRequirementCoverageService.getCoverage(issue, scope).getOverallStatus();
            return new StatusBean(statusBean.getLabel(), statusBean.getColor(), statusBean.getLabel());
        }
        // A requirement with no storage value is treated as having no scoped statuses, which sends
        // it straight to the fallback.
        Set<ScopedOverallRequirementStatus> scopedStatuses = Optional.ofNullable(requirementStatusManager.getStorageValue(issue))
                .map(ReqStorageValue::getStatuses)
                .orElse(Collections.emptySet());

        // the stored status for this scope wins; the fallback applies only when none is stored
        RequirementStatus requirementStatusToBeUsed = ScopedOverallRequirementStatus.findRequirementStatusWithScope(scopedStatuses, scope)
                .map(scopedOverallStatus -> ScopedOverallRequirementStatus.getStatusWithConfiguration(ravenConfiguration, scopedOverallStatus))
                .orElseGet(() -> status.apply(scopedStatuses, scope));

        return new StatusBean(requirementStatusToBeUsed.getLabel(), requirementStatusToBeUsed.getColor(), requirementStatusToBeUsed.getLabel());
    }

    /**
     * Fallback for a test plan scope with no stored status of its own. If a stored status exists
     * for the same scope value with no environment, the result is NOTRUN; otherwise it is
     * UNCOVERED. Example: nothing stored for the plan in environment X, but a stored status for
     * the plan with no environment, gives NOTRUN.
     */
    private RequirementStatus resolveDefaultStatus(Collection<ScopedOverallRequirementStatus> scopedStatuses, com.soldara.raven.requirement.scope.RequirementScope reqScope) {
        String version = reqScope.getValue();

        return ScopedOverallRequirementStatus.findRequirementStatusWithScope(scopedStatuses, testExecutionScopeFactory.createScopeForValue(version, TestEnvironment.none()))
                .isPresent() ? RequirementStatus.NOTRUN : RequirementStatus.UNCOVERED;
    }

    // derives the status from the workflow statuses of the requirement's tests
    private RequirementStatus resolveRequirementStatus(Issue issue) {
        // The configured test issue statuses, compared below with each test's status id. Copying
        // them into a HashSet makes the contains checks cheap.
        final Set<String> activeStatuses = new HashSet<>(ravenConfigurationService.getTestIssueStatuses());
        final List<Issue> allTests = requirementService.getAllNotArchivedRequirementTests(issue);

        // With no statuses configured, any non-archived test makes the requirement NOTRUN, and
        // having no tests makes it UNCOVERED.
        if (activeStatuses.isEmpty()) {
            return CollectionUtils.isNotEmpty(allTests) ? RequirementStatus.NOTRUN : RequirementStatus.UNCOVERED;
        }

        // With statuses configured, one test in a listed workflow status is enough for NOTRUN.
        // Tests that are all in other statuses, or no tests at all, give UNCOVERED.
        return allTests.stream()
                .distinct()
                .map(Issue::getStatusId)
                .anyMatch(activeStatuses::contains) ? RequirementStatus.NOTRUN : RequirementStatus.UNCOVERED;
    }

    /**
     * True when allRequirements holds more than one id and at least one chosen test is not among
     * the requirement's own direct tests. Example: direct tests {1, 2} and chosen {2, 3} give
     * true; chosen {1, 2} gives false, as does an empty choice or a single-id hierarchy.
     */
    private boolean hasTestsToRemove(Issue requirement, Collection<Long> allRequirements, List<Long> testIdsToAdd) {
        if (CollectionUtils.size(allRequirements) <= 1 || CollectionUtils.isEmpty(testIdsToAdd))
            return false;
        List<Issue> requirementTests = Optional.ofNullable(requirementService.getRequirementTests(requirement)).orElseGet(Collections::emptyList);
        Set<Long> requirementTestsIds = requirementTests.stream().filter(Objects::nonNull).map(Issue::getId).collect(Collectors.toSet());
        return !requirementTestsIds.containsAll(testIdsToAdd);
    }

    /**
     * Returns what TestRunsAffectingStatusHelper.findAffectingStatuses gives for the test and the
     * requirement's scope. The test key is checked first. Both unknown keys report the
     * test-key-not-found text with the key that failed.
     */
    @GET
    @Path("/testRunsAffectingStatus")
    public Response getTestRunsAffectingStatus(
            @PathParam("requirement") String requirement,
            @QueryParam("testKey") String testKey,
            @QueryParam(VERSION_PARAM) String version,
            @QueryParam("testPlan") String testPlan,
            @QueryParam("environment") String environment) {

        final MutableIssue issueObject = issueManager.getIssueObject(testKey);

        if (issueObject == null) {
            final String errorMessage = i18nHelper.getText("common.error.message.test.key.not-found", testKey);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        final MutableIssue requirementObject = issueManager.getIssueObject(requirement);

        if (requirementObject == null) {
            final String errorMessage = i18nHelper.getText("common.error.message.test.key.not-found", requirement);
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
        }

        com.soldara.raven.requirement.scope.RequirementScope requirementScope = testExecutionScopeFactory.createScope(
                version,
                testPlan,
                requirementObject,
                environment);

        if (requirementScope == null)
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-test-coverage-resource.undefined.scope"));

        return Response.ok(testRunsAffectingStatusHelper.findAffectingStatuses(issueObject, requirementScope))
                .cacheControl(ResponseHelper.noCacheControl)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    /**
     * Links each given key that is a test or test set to the requirement, with the test as source,
     * the requirement as destination and the configured test link type. A key count over the
     * configured maximum is rejected before any lookup. The requirement is loaded through
     * IssueService for the current user, which may be null, and must be editable. Unknown keys and
     * other issue types are skipped without error.
     */
    @POST
    @Path("/{issueKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addTestsToRequirement(@PathParam("requirement") String requirementKey, List<String> testsKeys) {

        final ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);

        if (!isWithinMaxTests(testsKeys)) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST,
                    i18nHelper.getText(
                            "raven-admin-config.general.requirements-max-tests-added-per-dialog.error.max-result-exceeded",
                            ravenConfigurationSettings.getMaxTestsAddedPerDialog()));
        }
        Issue requirement = issueService.getIssue(user, requirementKey).getIssue();
        if (requirement == null) {
            return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, "Requirement with key " + requirementKey + " not found");
        }
        if (!permissionService.canEdit(requirement)) {
            return ResponseHelper.errorResponse(Response.Status.FORBIDDEN, "No permission to edit requirement with key " + requirementKey);
        }
        List<AbstractEvent> events = new ArrayList<>();
        // The candidate list is built in full before any link is made, so every lookup and type
        // check finishes before the first write.
        for (Issue test : testsKeys.stream().map(issueManager::getIssueObject).filter(Objects::nonNull).filter(this::isTestOrTestSet).collect(Collectors.toList())) {
            try {
                issueLinkManager.createIssueLink(test.getId(), requirement.getId(), getTestLinkTypeId(), null, user);
                events.add(createLinkEvent(test, requirement));

            } catch (CreateException createException) {
                LOG.debug("Error creating link between issue: {} and {}.", requirementKey, test.getKey());
                LOG.debug("Exception: ", createException);
                // The first failed link ends the request with 400. Links created before it stay,
                // and no event is published for them.
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18nHelper.getText("requirement-test-coverage-resource.error.create-link", requirementKey, test.getKey()));
            }
        }
        // Only the last event collected is published, once per request, however many links were
        // made.
        if (!events.isEmpty()) {
            eventPublisher.publish(events.get(getLastIndex(events)));
        }
        return Response.ok().build();
    }

    /**
     * The limit is inclusive: with a maximum of 50, fifty keys pass and fifty-one are rejected.
     */
    private boolean isWithinMaxTests(Collection<String> testsKeys) {
        return testsKeys.size() <= ravenConfigurationSettings.getMaxTestsAddedPerDialog();
    }

    private int getLastIndex(List<AbstractEvent> events) {
        return events.size() - 1;
    }

    /**
     * Looks up the test link type id again for each event and records it with the test and
     * requirement ids of the new link.
     */
    private AbstractEvent createLinkEvent(Issue test, Issue requirement) {
        return new IssueLinkCreatedEvent(getTestLinkTypeId(), test.getId(), requirement.getId());
    }

    /**
     * Test sets are accepted alongside tests; any other issue type is left unlinked.
     */
    private boolean isTestOrTestSet(Issue issue) {
        return issueTypeService.isTestSet(issue) || issueTypeService.isTest(issue);
    }

}
