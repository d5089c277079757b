/*
 * Serves the REST endpoints behind the requirement coverage gadgets: current coverage, coverage
 * history over a range of days, grouping field lists, form validation, display settings and a
 * gadget title. Each data endpoint first returns any error from the inherited licenseErrorOrNull.
 * It then turns query strings into a project, a grouping descriptor and an execution scope, and
 * hands them with filter criteria to RequirementChartDataProvider, whose result is sent with
 * no-cache headers. Lookup failures in getCoverage and in the first part of getHistoricalCoverage
 * are thrown as ChartPriorityException and turned back into a response in one catch. The validate
 * endpoints repeat the same lookups but collect ValidationError entries instead of building chart
 * data, and getCoverage can save the submitted form as per-user, per-project preferences before
 * the data is computed.
 */
package com.soldara.raven.rest.internal.chart;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ErrorMessage;
import com.soldara.raven.beans.GroupingFieldBean;
import com.soldara.raven.beans.OverallRequirementCoverageFiltersBean;
import com.soldara.raven.beans.RequirementCoverageFiltersBean;
import com.soldara.raven.beans.ValidationError;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.gadget.beans.service.GadgetTitleBuilder;
import com.soldara.raven.gadget.beans.service.GadgetTitleService;
import com.soldara.raven.gadget.util.FieldParamUtil;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestEnvironment;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.preferences.beans.OverallRequirementCoverageProjectPanelPreferences;
import com.soldara.raven.requirement.grouping.GroupingDescriptor;
import com.soldara.raven.requirement.grouping.GroupingProvider;
import com.soldara.raven.requirement.scope.RequirementScope;
import com.soldara.raven.requirement.scope.TestExecutionScopeFactory;
import com.soldara.raven.rest.helpers.GadgetTitleParameter;
import com.soldara.raven.rest.internal.ParameterUtil;
import com.soldara.raven.rest.internal.AbstractDataTableResource;
import com.soldara.raven.rest.internal.ResponseHelper;
import com.soldara.raven.service.CoverageFilterCriteria;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RequirementChartDataProvider;
import com.soldara.raven.util.UserUtil;
import com.soldara.wrapper.IssueSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint sits under /chart/requirement, accepts JSON or form-encoded input and replies
 * with JSON; all of them are GETs, so their inputs come from query or path parameters.
 */
@Path("/chart/requirement")
@Consumes({ "application/json", "application/x-www-form-urlencoded" })
@Produces("application/json")
public class RequirementGadgetResource extends AbstractDataTableResource {

    private static final Logger log = LoggerFactory.getLogger(RequirementGadgetResource.class);
    // Sentinel for no version: validateVersionId skips the lookup for -1, and versionExists
    // accepts the string "-1" without a lookup.
    private static final int NO_VERSION_ID = -1;

    private final I18nHelper i18n;
    private final ProjectManager projectManager;
    private final VersionManager versionManager;
    private final IssueManager issueManager;
    private final RequirementChartDataProvider chartDataProvider;
    private final RavenConfiguration configuration;
    private final GroupingProvider groupingProvider;
    private final RavenUserPreferences userPreferences;
    private final TestExecutionScopeFactory testExecutionScopeFactory;
    private final RavenIssueTypeService issueTypeService;
    private final GadgetTitleService gadgetTitleService;
    private final ParameterUtil parameterUtil;
    private final FieldParamUtil fieldParamUtil;
    private final LabelManager labelManager;
    // Read in getHistoricalCoverage to refuse a test plan issue that is archived; unlike the other
    // collaborators this field is not final.
    private ArchivableEntityFilter archivableEntityFilter;


    // The license service and issue searcher go to the AbstractDataTableResource constructor, the
    // class that supplies licenseErrorOrNull to the chart endpoints; the other collaborators are
    // kept for the lookups below.
    public RequirementGadgetResource(ProjectManager projectManager, VersionManager versionManager,
                                     IssueManager issueManager, RequirementChartDataProvider chartDataProvider,
                                     RavenConfiguration configuration, LicenseService service,
                                     I18nHelper i18n, GroupingProvider groupingProvider, RavenUserPreferences userPreferences,
                                     TestExecutionScopeFactory testExecutionScopeFactory, RavenIssueTypeService issueTypeService,
                                     GadgetTitleService gadgetTitleService, IssueSearcher issueSearcher, ParameterUtil parameterUtil,
                                     FieldParamUtil fieldParamUtil, LabelManager labelManager, ArchivableEntityFilter archivableEntityFilter) {

        super(service, issueSearcher);
        this.projectManager = projectManager;
        this.versionManager = versionManager;
        this.issueManager = issueManager;
        this.chartDataProvider = chartDataProvider;
        this.configuration = configuration;
        this.i18n = i18n;
        this.groupingProvider = groupingProvider;
        this.userPreferences = userPreferences;
        this.testExecutionScopeFactory = testExecutionScopeFactory;
        this.issueTypeService = issueTypeService;
        this.gadgetTitleService = gadgetTitleService;
        this.parameterUtil = parameterUtil;
        this.fieldParamUtil = fieldParamUtil;
        this.labelManager = labelManager;
        this.archivableEntityFilter = archivableEntityFilter;
    }


    // Returns current requirement coverage for one project or saved filter. Boolean flags that are
    // absent default to false, and an absent environment becomes TestEnvironment.empty(). The
    // withDetails parameter is the save switch: when true, the form is stored as preferences and
    // the flag is also passed as the last argument to getChartData. A missing or unknown grouping
    // field, or a non-empty project key that does not resolve, ends the request with 404 through
    // ChartPriorityException.
    @GET
    @Path("/coverage")
    public Response getCoverage(@QueryParam(value = "project") String projectKey,
                                @QueryParam(value = "execScope") String execScope,
                                @QueryParam(value = "versionName") String versionName,
                                @QueryParam(value = "testPlan") String testPlan,
                                @QueryParam(value = "environment") String environment,
                                @QueryParam(value = "groupingField") String groupingFieldId,
                                @QueryParam(value = "flattenRequirements") Boolean flattenRequirements,
                                @QueryParam(value = "fixVersion") String fixVersionName,
                                @QueryParam(value = "previousVersions") Boolean previousVersions,
                                @QueryParam(value = "status") String status,
                                @QueryParam(value = "resolution") Long resolution,
                                @QueryParam(value = "assignee") String assignee,
                                @QueryParam(value = "contains") String contains,
                                @QueryParam(value = "savedFilter") String filterIdStr,
                                @QueryParam(value = "withDetails") Boolean updatePreferences,
                                @QueryParam(value = "components") String components) {

        // The license check runs before any parsing, so an unlicensed call makes no lookups; a
        // non-null response is returned unchanged.
        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        // The analysis version name goes through resolveVersionName before it is used.
        // buildOverallCoverage applies the same helper to fixVersion, so both names reach the data
        // provider in resolved form.
        versionName = fieldParamUtil.resolveVersionName(versionName);

        // Parsed outside the try block, so the catch below only handles the ChartPriorityException
        // thrown further down; validateCommon is where an unknown scope name is caught.
        GadgetTitleParameter execScopeName = GadgetTitleParameter.fromName(execScope);
        boolean includePreviousVersions = Optional.ofNullable(previousVersions).orElse(false);
        boolean saveSettings = Optional.ofNullable(updatePreferences).orElse(false);
        boolean flatten = Optional.ofNullable(flattenRequirements).orElse(false);
        TestEnvironment testEnvironment = Optional.ofNullable(environment).map(TestEnvironment::fromName).orElse(TestEnvironment.empty());

        try {

            // The emptiness test runs before trim, so "" fails at the filter while " status " is
            // looked up as "status". If getGroupingDescriptor returns null, map yields an empty
            // Optional and the 404 is thrown.
            GroupingDescriptor groupingField = Optional.ofNullable(groupingFieldId)
                    .filter(value -> !value.isEmpty())
                    .map(String::trim)
                    .map(groupingProvider::getGroupingDescriptor)
                    .orElseThrow(() -> new ChartPriorityException(Response.Status.NOT_FOUND, "Grouping field is not valid"));

            // An empty project key is allowed and gives a null project, which leaves the saved
            // filter as the only selector; buildCoverageResponse answers later if that filter is
            // blank too.
            Project project = StringUtils.isEmpty(projectKey) ?
                    null : parameterUtil.findProject(projectKey).orElseThrow(() -> new ChartPriorityException(Response.Status.NOT_FOUND, "Selected project '" + projectKey + "' is not valid"));

            return buildOverallCoverage(filterIdStr, fixVersionName, includePreviousVersions, status,
                    resolution, assignee, contains, components, project, saveSettings, execScopeName,
                    testEnvironment, flatten, testPlan, versionName, groupingFieldId, groupingField);

        } catch (ChartPriorityException exception) {
            // ChartPriorityException carries its own status and message, so each failure above
            // maps to its response without a separate return path.
            return exception.toResponse();
        }
    }

    // Packs the row filters into an OverallRequirementCoverageFiltersBean, then saves preferences
    // before building the response. Because saving comes first, a request with withDetails=true
    // stores its settings even when buildCoverageResponse then answers with a missing test plan or
    // version error. The selected report is recorded as "overall" and no daily-report dates are
    // passed.
    private Response buildOverallCoverage(String filterIdStr, String fixVersionName, boolean includePreviousVersions,
                                          String status, Long resolution, String assignee, String contains, String components,
                                          Project project, boolean saveSettings,
                                          GadgetTitleParameter execScopeName, TestEnvironment testEnvironment,
                                          boolean flatten, String testPlan, String versionName, String groupingFieldId, GroupingDescriptor groupingField) {
        OverallRequirementCoverageFiltersBean filtersBean = new OverallRequirementCoverageFiltersBean(filterIdStr,
                fieldParamUtil.resolveVersionName(fixVersionName), includePreviousVersions, status, resolution, assignee,
                contains, components, project);
        if (saveSettings) {
            saveOverallPreferences(project, "overall", execScopeName.toString(), versionName, testPlan,
                    testEnvironment.getName(), groupingFieldId, filtersBean, flatten, null, null);
        }

        return buildCoverageResponse(project, execScopeName, versionName, testPlan, testEnvironment,
                groupingField, flatten, filtersBean, saveSettings);
    }

    // Copies the analysis settings and the filter bean into a new preferences object and saves it
    // for the logged-in user under the given project, which is null when only a saved filter was
    // chosen. Filter values are read back from the bean rather than from the raw parameters, so
    // the stored fix version is the resolved name.
    private void saveOverallPreferences(final Project project, final String selectedReport,
                                        final String execScopeName, final String versionName, final String testPlan, final String testEnvironment,
                                        final String groupByFieldId, final OverallRequirementCoverageFiltersBean filtersBean, final boolean flatten,
                                        final DateTime fromDate, final DateTime toDate) {

        final OverallRequirementCoverageProjectPanelPreferences preferences = new OverallRequirementCoverageProjectPanelPreferences();
        preferences.setSelectedReport(selectedReport);
        preferences.setExecScope(execScopeName);
        preferences.setAnalysisVersionName(versionName);
        preferences.setTestPlanKey(testPlan);
        preferences.setEnvironment(testEnvironment);
        preferences.setGroupByFieldId(groupByFieldId);
        preferences.setFilterVersionName(filtersBean.getFixVersionName());
        preferences.setIncludePreviousVersions(filtersBean.isIncludePreviousVersions());
        preferences.setAssignee(filtersBean.getAssignee());
        preferences.setContains(filtersBean.getContains());
        preferences.setFlattenRequirements(flatten);
        preferences.setSavedFilterId(filtersBean.getSavedFilter());
        preferences.setWorkflowStatusId(filtersBean.getStatus());
        preferences.setResolutionId(filtersBean.getResolution());
        preferences.setComponents(filtersBean.getComponents());

        // A null bound leaves its daily-report field unset, and the only caller passes null for
        // both. Non-null bounds are printed with the data provider's DATE_FORMAT.
        if (fromDate != null) {
            preferences.setDailyReportFromDate(RequirementChartDataProvider.DATE_FORMAT.print(fromDate));
        }
        if (toDate != null) {
            preferences.setDailyReportToDate(RequirementChartDataProvider.DATE_FORMAT.print(toDate));
        }
        userPreferences.savePreferences(UserUtil.getLoggedInUser(), project, preferences);
    }

    // Chooses the execution scope and asks the data provider for chart data. A TEST_PLAN scope
    // needs an existing test plan issue. A VERSION scope uses the named version, or a null version
    // when the name is empty. Any other scope value leaves scope null, and it is passed on as
    // null.
    private Response buildCoverageResponse(Project project, GadgetTitleParameter execScopeName, String versionName, String testPlan, TestEnvironment testEnvironment, GroupingDescriptor groupingField, boolean flatten, OverallRequirementCoverageFiltersBean filtersBean, boolean saveSettings) {
        // With neither a saved filter nor a project there is nothing to report on. This case is
        // answered with status 200 and an ErrorMessage body, while the checks below use error
        // statuses.
        if (StringUtils.isBlank(filtersBean.getSavedFilter()) && project == null) {
            final String errorMessage = i18n.getText("requirement-chart-data.errors.project-and-filter-empty");
            return Response.ok(new ErrorMessage(errorMessage)).cacheControl(ResponseHelper.noCacheControl).build();
        }

        RequirementScope scope = null;
        if (execScopeName == GadgetTitleParameter.TEST_PLAN) {
            // Here a missing test plan key is a 400; getHistoricalCoverage instead builds a plan
            // scope with a null issue in the same situation.
            if (testPlan == null) {
                final String errorMessage = i18n.getText("requirement-chart-data.errors.test-plan-required");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
            }
            // The parameter goes through resolveIssueKey before the lookup. A null result from
            // getIssueObject is reported as 404 with the original parameter in the message.
            MutableIssue testPlanIssue = issueManager.getIssueObject(parameterUtil.resolveIssueKey(testPlan));
            if (testPlanIssue == null) {
                final String errorMessage = i18n.getText("requirement-chart-data.errors.test-plan-notfound", testPlan);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
            }
            scope = testExecutionScopeFactory.createTestPlanScope(testPlanIssue, testEnvironment);
        } else if (execScopeName == GadgetTitleParameter.VERSION) {
            Version version = null;
            if (StringUtils.isNotEmpty(versionName)) {
                // getVersionsByName returns every version with that name, and findAny takes one of
                // them without regard to the selected project. An empty name skips the lookup, and
                // the scope is built with a null version.
                version = versionManager.getVersionsByName(versionName).stream().findAny().orElse(null);
                if (version == null) {
                    final String errorMessage = i18n.getText("requirement-chart-data.errors.versionName-notfound", versionName);
                    return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
                }
            }
            scope = testExecutionScopeFactory.createVersionScope(version, testEnvironment);
        }

        // The criteria come from the same bean that was saved to preferences, so the stored
        // filters and the applied filters agree; saveSettings is forwarded as the provider's last
        // argument.
        CoverageFilterCriteria coverageFilterCriteria = CoverageFilterCriteria.from(filtersBean);
        return Response.ok(chartDataProvider.getChartData(project, scope, groupingField, flatten, coverageFilterCriteria, saveSettings)).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Returns coverage over a range of days ending today. Its parameter names differ from
    // getCoverage (version, testEnvironment), and apart from project and scope the only filter it
    // builds is the saved filter. Grouping and project failures are converted from
    // ChartPriorityException; the later checks return error responses directly.
    @GET
    @Path("/historical")
    public Response getHistoricalCoverage(@QueryParam(value = "project") String projectKey,
                                          @QueryParam(value = "execScope") String execScope,
                                          @QueryParam(value = "version") String versionTitle,
                                          @QueryParam(value = "testPlan") String testPlan,
                                          @QueryParam(value = "testEnvironment") String testEnvironment,
                                          @QueryParam(value = "savedFilter") String savedFilterName,
                                          @QueryParam(value = "groupingField") String groupingFieldId,
                                          @QueryParam(value = "flattenRequirements") Boolean flattenRequirements,
                                          @QueryParam(value = "numberDays") String numberDays,
                                          @QueryParam(value = "resolution") Long resolution) {

        Response response = licenseErrorOrNull();
        if (response != null) {
            return response;
        }

        // Absent means false. The value goes to getChartDataByDateRange in the same argument
        // position where getCoverage passes flatten.
        final boolean includeTestRepository = Optional.ofNullable(flattenRequirements).orElse(Boolean.FALSE);
        GroupingDescriptor groupByFieldId;
        Project project;

        try {

            // Same lookup as in getCoverage, except that isNotBlank is tested before trim, so a
            // value of only spaces is rejected here with the translated invalid-grouping message.
            groupByFieldId = Optional.ofNullable(groupingFieldId)
                    .filter(StringUtils::isNotBlank)
                    .map(String::trim)
                    .map(groupingProvider::getGroupingDescriptor)
                    .orElseThrow(() -> new ChartPriorityException(Response.Status.NOT_FOUND, i18n.getText("requirement-chart-data.errors.invalid-grouping-field")));

            project = StringUtils.isEmpty(projectKey) ? null : parameterUtil.findProject(projectKey)
                    .orElseThrow(() -> new ChartPriorityException(Response.Status.NOT_FOUND, i18n.getText("requirement-chart-data.errors.project-notfound", projectKey)));

        } catch (ChartPriorityException exception) {
            return exception.toResponse();
        }

        // Every path that reaches the date arithmetic below assigns datesSpan; each invalid branch
        // returns first.
        int datesSpan;

        // A blank numberDays falls back to the configured default. Only the upper bound is checked
        // here: with a maximum of 90, "120" gives 400 and "30" passes, while the lower bound is
        // enforced only in validateHistorical. Text such as "abc" throws NumberFormatException, a
        // subclass of IllegalArgumentException, so the catch reports it as invalid.
        if (!isBlank(numberDays)) {
            try {
                datesSpan = Integer.parseInt(numberDays.trim());
                final int maxDays = configuration.getMaxHistoricalDays();
                if (datesSpan > maxDays) {
                    final String errorMessage = i18n.getText("requirement-chart-data.errors.max-datespan", maxDays);
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
                }
            } catch (IllegalArgumentException e) {
                final String errorMessage = i18n.getText("requirement-chart-data.errors.invalid-number-days");
                return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
            }
        } else {
            datesSpan = configuration.getDefaultHistoricalDays();
        }

        Version targetVersion = null;
        MutableIssue testPlanIssue = null;
        RequirementScope scope = null;

        GadgetTitleParameter execScopeName = GadgetTitleParameter.fromName(execScope);

        // With TEST_PLAN and no testPlan parameter, the scope is built with a null issue and the
        // request goes on. When a key is given, it must resolve to an issue (otherwise 404) that
        // is not archived (otherwise 400).
        if (execScopeName == GadgetTitleParameter.TEST_PLAN) {
            if (testPlan != null) {
                testPlanIssue = issueManager.getIssueObject(parameterUtil.resolveIssueKey(testPlan));
                if (testPlanIssue == null) {
                    final String errorMessage = i18n.getText("requirement-chart-data.errors.test-plan-notfound", testPlan);
                    return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
                }

                if (archivableEntityFilter.isArchived(testPlanIssue)) {
                    final String errorMessage = i18n.getText("raven-archiving.execution-scope.test-plan-archived", testPlan);
                    return ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, errorMessage);
                }
            }
            // The environment is parsed inside each branch, so it only affects requests whose
            // scope is a test plan or a version.
            TestEnvironment environment = Optional.ofNullable(testEnvironment)
                    .map(TestEnvironment::fromName).orElse(TestEnvironment.empty());
            scope = testExecutionScopeFactory.createTestPlanScope(testPlanIssue, environment);
        } else if (execScopeName == GadgetTitleParameter.VERSION) {
            // Here the version name is resolved only for the VERSION scope, while getCoverage
            // resolves it on every request.
            versionTitle = fieldParamUtil.resolveVersionName(versionTitle);
            if (StringUtils.isNotEmpty(versionTitle)) {
                targetVersion = versionManager.getVersionsByName(versionTitle).stream().findAny().orElse(null);
                if (targetVersion == null) {
                    final String errorMessage = i18n.getText("requirement-chart-data.errors.version-notfound", versionTitle);
                    return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
                }
            }
            TestEnvironment environment = Optional.ofNullable(testEnvironment)
                    .map(TestEnvironment::fromName).orElse(TestEnvironment.empty());
            scope = testExecutionScopeFactory.createVersionScope(targetVersion, environment);
        }

        // new LocalDate() takes today's date in the JVM default time zone. The range includes both
        // ends: numberDays=7 gives from = today minus 6, which is seven calendar days, and
        // numberDays=1 gives from = today. Both bounds are converted at start of day in that zone.
        LocalDate utcToday = new LocalDate();
        LocalDate utcFrom = utcToday.minusDays(datesSpan - 1);

        // Only the saved filter is set on this bean; its other filter fields keep the bean's
        // defaults.
        final RequirementCoverageFiltersBean filtersBean = new RequirementCoverageFiltersBean();
        filtersBean.setSavedFilter(savedFilterName);
        CoverageFilterCriteria coverageFilterCriteria = CoverageFilterCriteria.from(filtersBean);
        return Response.ok(chartDataProvider.getChartDataByDateRange(project, scope, groupByFieldId, includeTestRepository, coverageFilterCriteria,
                utcFrom.toDateTimeAtStartOfDay(), utcToday.toDateTimeAtStartOfDay())
        ).cacheControl(ResponseHelper.noCacheControl).build();
    }


    // Wraps each global grouping descriptor in a GroupingFieldBean with a null second argument;
    // the list is rebuilt on every call.
    private List<GroupingFieldBean> getAllGroupingFields() {
        return groupingProvider.getGlobalDescriptors()
                .stream()
                .map(descriptor -> new GroupingFieldBean(descriptor, null))
                .collect(Collectors.toList());
    }

    // Global fields come first, then the project's own descriptors. A null project adds nothing,
    // and the two lists are joined without removing duplicates.
    private List<GroupingFieldBean> getGroupingFieldsFor(@Nullable Project project) {

        final List<GroupingDescriptor> projectGroupFields = Optional.ofNullable(project)
                .map(groupingProvider::getProjectDescriptors)
                .orElse(Collections.emptyList());

        return Stream.concat(getAllGroupingFields().stream(), projectGroupFields.stream()
                .map(descriptor -> new GroupingFieldBean(descriptor, null)))
                .collect(Collectors.toList());
    }

    // Lists the global grouping fields only, for callers that have no project.
    @GET
    @Path("/groupingFields")
    public Response getGroupingFields() {
        final List<GroupingFieldBean> allGroupingFields = getAllGroupingFields();
        return Response.ok(allGroupingFields).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // The path segment may be a numeric project id or a project key.
    @GET
    @Path("/project/{projectKey}/groupingFields")
    public Response getProjectGroupingFields(@PathParam(value = "projectKey") String projectKey) {
        Project project = null;
        if (StringUtils.isNotEmpty(projectKey)) {
            try {
                // A numeric segment is tried as an id first and then as a key if no project has
                // that id. For example, "10000" looks up id 10000, while "ABC" throws
                // NumberFormatException and goes straight to the key lookup.
                long projectId = Long.parseLong(projectKey);
                project = Optional.ofNullable(projectManager.getProjectObj(projectId))
                        .orElseGet(() -> projectManager.getProjectObjByKey(projectKey));
            } catch (NumberFormatException e) {
                project = projectManager.getProjectObjByKey(projectKey);
            }
            // Only a non-empty segment that matches neither an id nor a key gives 404; an empty
            // segment leaves project null, and the response holds the global fields only.
            if (project == null) {
                final String errorMessage = i18n.getText("requirement-chart-data.errors.project-notfound", projectKey);
                return ResponseHelper.errorResponse(Response.Status.NOT_FOUND, errorMessage);
            }
        }

        final List<GroupingFieldBean> groupingFieldsFor = getGroupingFieldsFor(project);
        return Response.ok(groupingFieldsFor).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // The form value carries its kind before the first hyphen, and only the second part is
    // returned. So "project-10000" gives "10000", "filter-55" gives "", and "project-1-2" gives
    // "1" because later parts are dropped. A value with no hyphen yields "" because split has
    // length 1.
    private String parseProjectId(String projectOrFilter) {
        if (StringUtils.isEmpty(projectOrFilter)) {
            return "";
        }
        final String[] split = projectOrFilter.split("-");
        return "project".equals(split[0]) && split.length > 1 ? split[1] : "";
    }

    // Works like parseProjectId for the filter prefix: "filter-55" gives "55" and "project-10000"
    // gives "". At most one of the two parsers returns a non-empty value for any input.
    private String parseFilterId(String projectOrFilter) {
        if (StringUtils.isEmpty(projectOrFilter)) {
            return "";
        }
        final String[] split = projectOrFilter.split("-");
        return "filter".equals(split[0]) && split.length > 1 ? split[1] : "";
    }

    // Validates the coverage gadget form. The combined projectOrFilter value is split into its
    // project and filter parts, and all checks run in validateVersionName; its error list, which
    // may be empty, becomes the response.
    @GET
    @Path("/overall/validate")
    public Response validateOverall(@QueryParam(value = "execScope") String execScope,
                                    @QueryParam(value = "projectOrFilter") String projectOrFilter,
                                    @QueryParam(value = "grouping") String grouping,
                                    @QueryParam(value = "version") String versionTitle,
                                    @QueryParam(value = "testPlanKey") String testPlan,
                                    @QueryParam(value = "testEnvironment") String testEnvironment) {
        return ResponseHelper.validationResponse(
                validateVersionName(execScope, parseProjectId(projectOrFilter), grouping, versionTitle, testPlan, parseFilterId(projectOrFilter), testEnvironment));
    }

    // Runs the overall checks first and stops if any fail, so numberDays is only examined once
    // those pass. Here numberDays is required and must lie between 1 and the configured maximum,
    // while getHistoricalCoverage falls back to a default when it is blank.
    @GET
    @Path("/historical/validate")
    public Response validateHistorical(@QueryParam(value = "execScope") String execScope,
                                       @QueryParam(value = "projectOrFilter") String projectOrFilter,
                                       @QueryParam(value = "grouping") String grouping,
                                       @QueryParam(value = "version") String versionTitle,
                                       @QueryParam(value = "testPlanKey") String testPlan,
                                       @QueryParam(value = "testEnvironment") String testEnvironment,
                                       @QueryParam(value = "numberDays") String numberDays) {


        Collection<ValidationError> errors = new ArrayList<>();

        errors.addAll(validateVersionName(execScope, parseProjectId(projectOrFilter), grouping, versionTitle, testPlan, parseFilterId(projectOrFilter), testEnvironment));
        if (!errors.isEmpty()) {
            return ResponseHelper.validationResponse(errors);
        }

        if (numberDays != null && !numberDays.isEmpty()) {
            try {
                int datesSpan = Integer.parseInt(numberDays.trim());
                int maxDays = configuration.getMaxHistoricalDays();
                // Example with a maximum of 90: "0" fails the lower bound, "91" fails the upper
                // bound and "45" adds no error; non-numeric text lands in the catch.
                if (datesSpan < 1) {
                    errors.add(new ValidationError("numberDays", "Number of days must be a number bigger than 0."));
                } else if (datesSpan > maxDays) {
                    final String errorMessage = i18n.getText("requirement-chart-data.errors.max-days", maxDays);
                    errors.add(new ValidationError("numberDays", errorMessage));
                }
            } catch (IllegalArgumentException e) {
                errors.add(new ValidationError("numberDays", "Invalid number of days"));
            }
        } else {
            errors.add(new ValidationError("numberDays", "Number of days is required"));
        }

        return ResponseHelper.validationResponse(errors);
    }

    // Same test as isNotBlank; validateCommon uses it on the filter name.
    private boolean hasValue(String value) {
        return StringUtils.isNotBlank(value);
    }

    /**
     * Checks if a string contains non whitespace characters.
     */
    private boolean isNotBlank(final String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * Checks if a string is null, empty or whitespace only.
     */
    private boolean isBlank(final String str) {
        return !isNotBlank(str);
    }

    // Runs its checks in a fixed order and returns a one-element list at the first failure. The
    // order is: project or filter present, execution scope known, then test plan present and of
    // the test plan type when that scope is chosen, then grouping field resolvable. An empty list
    // means every check passed. The project argument is the parsed id string and is only tested
    // for blankness here.
    private Collection<ValidationError> validateCommon(final String execScope, final String project,
                                                       final String grouping, final String testPlan, final String filterName) {

        if (isBlank(project) && !hasValue(filterName)) {

            final String errorMessage = i18n.getText("requirement-chart-data.errors.project-and-filter-empty", project);
            return Collections.singletonList(new ValidationError("projectOrFilter", errorMessage));

        }

        // A null scope skips fromName, and an IllegalArgumentException from it is logged and
        // swallowed, so both cases end in the invalid exec scope error below.
        GadgetTitleParameter execScopeName = null;
        if (execScope != null) {
            try {
                execScopeName = GadgetTitleParameter.fromName(execScope);
            } catch (IllegalArgumentException ignore) {
                log.error("No execution scope found with name: {}", execScope);
            }
        }
        if (execScopeName == null) {
            final String errorMessage = i18n.getText("requirement-chart-data.errors.invalid-exec-scope", project);
            return Collections.singletonList(new ValidationError("execScope", errorMessage));
        } else if (execScopeName == GadgetTitleParameter.TEST_PLAN) {
            if (!StringUtils.isNotBlank(testPlan)) {
                return Collections.singletonList(new ValidationError("testPlanKey", i18n.getText("gadgetutils.errors.testplan.empty-key")));
            }
            MutableIssue testPlanIssue = issueManager.getIssueObject(parameterUtil.resolveIssueKey(testPlan));
            // The issue must exist and be of the Raven test plan type; a key that points at
            // another issue type is rejected the same way as a missing one.
            if (testPlanIssue == null || !issueTypeService.isIssueOfType(testPlanIssue, RavenIssueType.TESTPLAN)) {
                final String errorMessage = i18n.getText("requirement-chart-data.errors.invalid-test-plan-issue", project);
                return Collections.singletonList(new ValidationError("testPlanKey", errorMessage));
            }
        }

        GroupingDescriptor groupingField = null;
        // A null or empty grouping, or one the provider does not know, leaves groupingField null
        // and produces the grouping error.
        if (grouping != null && !grouping.isEmpty()) {
            groupingField = groupingProvider.getGroupingDescriptor(grouping.trim());
        }
        if (groupingField == null) {
            final String errorMessage = i18n.getText("requirement-chart-data.errors.grouping-notfound", grouping);
            return Collections.singletonList(new ValidationError("grouping", errorMessage));
        }

        return Collections.emptyList();
    }

    // Common errors take precedence. After that, a version id is accepted when it is null, equals
    // NO_VERSION_ID (the Long is unboxed to compare with the int), or is found by versionManager.
    private Collection<ValidationError> validateVersionId(final String execScope, final String project,
                                                          final String grouping, final Long versionId,
                                                          final String testPlan, final String filterName) {

        Collection<ValidationError> commonErrors = validateCommon(execScope, project, grouping, testPlan, filterName);
        if (CollectionUtils.isNotEmpty(commonErrors)) {
            return commonErrors;
        }

        if ((versionId != null) && (versionId != NO_VERSION_ID) && (versionManager.getVersion(versionId) == null)) {
            final String errorMessage = i18n.getText("requirement-chart-data.errors.version-notfound", versionId);
            return Collections.singletonList(new ValidationError("version", errorMessage));
        }

        return Collections.emptyList();
    }

    // Common errors take precedence; the version name is checked only when they are empty.
    private Collection<ValidationError> validateVersionName(final String execScope, final String project, final String grouping, final String versionName,
                                                            final String testPlan, final String filterName, final String environment) {
        Collection<ValidationError> commonErrors = validateCommon(execScope, project, grouping, testPlan, filterName);
        if (CollectionUtils.isNotEmpty(commonErrors)) {
            return commonErrors;
        }

        if (!versionExists(versionName)) {
            final String errorMessage = i18n.getText("requirement-chart-data.errors.version-notfound", versionName);
            return Collections.singletonList(new ValidationError("version", errorMessage));
        }
        return Collections.emptyList();
    }

    // A blank name and the sentinel "-1" are accepted without a lookup. Any other name must match
    // at least one version in any project. Example: "" gives true, "-1" gives true, and "9.9"
    // gives true only if a version with that name exists.
    private boolean versionExists(String version) {
        return isBlank(version) || StringUtils.equals(version, Integer.toString(NO_VERSION_ID)) || CollectionUtils.isNotEmpty(versionManager.getVersionsByName(version));
    }


    // Reports configuration that the gadget form needs. The status checkbox is shown when status
    // depends on either version or environment. The day values come straight from configuration,
    // the same values getHistoricalCoverage and validateHistorical apply.
    @GET
    @Path("/settings")
    public Response getSettings() {
        boolean showStatusVersionCheckbox = configuration.isStatusVersionDependent() || configuration.isStatusEnvironmentDependent();
        boolean flattenRequirements = configuration.isFlattenRequirements();
        int defaultDays = configuration.getDefaultHistoricalDays();
        int maxDays = configuration.getMaxHistoricalDays();
        return Response.ok(new Settings(showStatusVersionCheckbox, flattenRequirements, defaultDays, maxDays)).cacheControl(ResponseHelper.noCacheControl).build();
    }

    // Builds a gadget title from whichever parts can be resolved; each getter returns an Optional,
    // and an empty one leaves that part out. The scope detail is added before the environment
    // detail, which sets their order in the builder. Unlike the chart endpoints, no license check
    // is made.
    @GET
    @Path("/title")
    public Response getTitle(@QueryParam(value = "execScope") String execScope,
                             @QueryParam(value = "savedFilter") String savedFilterName,
                             @QueryParam(value = "project") String projectId,
                             @QueryParam(value = "version") String versionId,
                             @QueryParam(value = "testPlan") String testPlanId,
                             @QueryParam(value = "testEnvironment") String testEnvironment) {

        GadgetTitleBuilder gadgetTitleBuilder = new GadgetTitleBuilder();

        gadgetTitleService.getProjectName(projectId).ifPresent(gadgetTitleBuilder::setProjectName);
        gadgetTitleService.getFilterName(savedFilterName).ifPresent(gadgetTitleBuilder::setFilterName);
        gadgetTitleService.getScopeTitle(execScope, versionId, testPlanId).ifPresent(gadgetTitleBuilder::addDetail);
        gadgetTitleService.getEnvironmentName(testEnvironment).ifPresent(gadgetTitleBuilder::addDetail);

        return gadgetTitleBuilder.build();
    }

    // JSON body of getSettings. With XmlAccessType.FIELD the annotated fields are serialized
    // rather than the getters, so property names follow field names such as
    // isStatusVersionDependent. Neither constructor assigns includePreviousVersions and it has no
    // accessor, so it is sent with its default false.
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Settings {

        @XmlElement private boolean isStatusVersionDependent;
        @XmlElement private boolean includePreviousVersions;
        @XmlElement private boolean flattenRequirements;
        /**
         * These boxed fields stay null after the no-argument constructor, while the boolean fields
         * default to false.
         */
        @XmlElement private Integer defaultDays;
        @XmlElement private Integer maxDays;

        /**
         * No-argument constructor for JAXB, which needs one to create instances when reading this
         * type.
         */
        public Settings() {
        }

        /**
         * The first argument receives the combined version-or-environment flag computed in
         * getSettings.
         */
        public Settings(final boolean isStatusVersionDependent, final boolean flattenRequirements, final int defaultDays, final int maxDays) {
            this.defaultDays = defaultDays;
            this.flattenRequirements = flattenRequirements;
            this.maxDays = maxDays;
            this.isStatusVersionDependent = isStatusVersionDependent;
        }

        public boolean isStatusVersionDependent() {
            return isStatusVersionDependent;
        }

        public void setStatusVersionDependent(boolean statusVersionDependent) {
            isStatusVersionDependent = statusVersionDependent;
        }

        public boolean isFlattenRequirements() {
            return flattenRequirements;
        }

        public void setFlattenRequirements(boolean flattenRequirements) {
            this.flattenRequirements = flattenRequirements;
        }

        public Integer getDefaultDays() {
            return defaultDays;
        }

        public void setDefaultDays(Integer defaultDays) {
            this.defaultDays = defaultDays;
        }

        public Integer getMaxDays() {
            return maxDays;
        }

        public void setMaxDays(Integer maxDays) {
            this.maxDays = maxDays;
        }
    }
}
