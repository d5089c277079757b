/*
 * Builds the template context map for the test-runs panel of a test issue, starting from the base
 * class's map and adding the issue's own data. Every test run status and every project, with its
 * version names, go into a filter bean. The code also picks a default assignee and checks whether
 * creating a Test Execution in the issue's project would ask for fields beyond summary, assignee
 * and reporter. It then resolves the ids of several custom fields and the issue type, and loads
 * priorities. Fix versions and priorities go in as JSON strings; the other values are passed as
 * plain objects.
 */
package com.soldara.raven.issue.view.test;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.soldara.raven.beans.RavenProjectBean;
import com.soldara.raven.beans.TestRunFilterBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.gh.GreenHopperIntegration;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.issue.view.testplan.beans.CreateTestExecHelperBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.service.project.PriorityService;
import com.soldara.raven.service.project.PriorityServiceImpl;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.PluginUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestTestRunsContextProvider extends AbstractRavenContextProvider {

    /**
     * Shared serializer that turns the fix version list and the priority list into JSON strings
     * for the map.
     */
    private final Gson gson = new Gson();
    private final Logger LOG = LoggerFactory.getLogger(PriorityServiceImpl.class);
    private final ProjectManager projectManager;
    private final TestStatusManager statusManager;
    private final RavenConfiguration config;
    private final RavenIssueTypeService issueTypeService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    /**
     * Field ids that may be required on the Test Execution create screen without setting
     * hasRequiredFields; a required field with any other id sets it to true.
     */
    private final List<String> expectedRequiredFields = Arrays.asList("summary", "assignee", "reporter");
    private final PriorityService priorityService;
    private final GreenHopperIntegration greenHopperIntegration;
    private final RavenCustomFieldValueProvider ravenCustomFieldValueProvider;
    private final RavenUserPreferences ravenUserPreferences;
    private final EnterpriseService enterpriseService;

    public TestTestRunsContextProvider(
            final LicenseService licenseService,
            final PermissionService permissionService,
            final JiraAuthenticationContext jiraAuthenticationContext,
            final ProjectManager projectManager,
            final TestStatusManager statusManager,
            final RavenConfiguration config,
            final RavenIssueTypeService issueTypeService,
            final PriorityService priorityService,
            final GreenHopperIntegration greenHopperIntegration,
            final RavenCustomFieldValueProvider ravenCustomFieldValueProvider,
            final RavenUserPreferences ravenUserPreferences,
            final EnterpriseService enterpriseService,
            final I18nHelper helper) {

        super(licenseService, permissionService, jiraAuthenticationContext, helper);
        this.projectManager = projectManager;
        this.statusManager = statusManager;
        this.config = config;
        this.issueTypeService = issueTypeService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.priorityService = priorityService;
        this.greenHopperIntegration = greenHopperIntegration;
        this.ravenCustomFieldValueProvider = ravenCustomFieldValueProvider;
        this.ravenUserPreferences = ravenUserPreferences;
        this.enterpriseService = enterpriseService;
    }

    /**
     * The context params must hold an Issue under "issue"; if that entry is missing, the cast
     * gives null and the first call on issue throws NullPointerException.
     */
    @Override
    public Map<String, Object> getContextMap(final ApplicationUser user, final JiraHelper jiraHelper) {
        // The base class's entries are copied in first, so the result holds them together with the
        // keys added below.
        Map<String, Object> parent = super.getContextMap(user, jiraHelper);

        MapBuilder<String, Object> builder = MapBuilder.newBuilder();
        builder.addAll(parent);

        final Issue issue = (Issue) jiraHelper.getContextParams().get("issue");
        List<RavenProjectBean> ravenProjectBeans = new ArrayList<>();

        // Wraps each status from the manager in a TestRunStatusBean, in the manager's order;
        // Iterables.transform is lazy, and Lists.newArrayList runs it once into a concrete list.
        final ArrayList<TestRunStatusBean> testRunStatusBeans = Lists.newArrayList(
                Iterables.transform(statusManager.getTestRunStatuses(), new Function<TestRunStatus, TestRunStatusBean>() {
                    @Override
                    public TestRunStatusBean apply(@Nullable TestRunStatus testRunStatus) {
                        return new TestRunStatusBean(testRunStatus);
                    }
                }));

        // Every project returned by the project manager gets a bean, not only the issue's own
        // project; the beans and the statuses together make up the filter bean.
        final List<Project> allProjects = projectManager.getProjectObjects();
        if (allProjects.size() > 0) {

            for (final Project project : allProjects) {

                // Keeps only version names, in the order getVersions returns them, and copies them
                // into a list below so the bean does not hold a lazy view.
                final Iterable<String> projectVersions = Iterables.transform(project.getVersions(), new Function<Version, String>() {
                    @Override
                    public String apply(final Version v) {
                        return v.getName();
                    }

                });

                ravenProjectBeans.add(new RavenProjectBean(
                        project.getAvatar().getFileName(),
                        project.getId(),
                        project.getAvatar().getId(),
                        project.getName(),
                        project.getKey(),
                        Lists.newArrayList(projectVersions),
                        null));
            }
        }

        final String assignee;
        // An unassigned issue defaults to the viewing user's key; for example, an unassigned test
        // opened by a user yields that user's key, while an assigned one keeps its assignee id.
        if (issue.getAssigneeId() == null) {
            assignee = jiraAuthenticationContext.getLoggedInUser().getKey();
        } else {
            assignee = issue.getAssigneeId();
        }

        // A Test Execution created from here needs more input if its create screen requires unexpected fields
        boolean hasRequiredFields = false;
        // This unsaved issue exists only so the field screen renderer can report which fields the
        // create screen would require for a Test Execution in this project; it is never stored.
        final MutableIssue newIssue = ComponentAccessor.getIssueFactory().getIssue();
        newIssue.setProjectId(issue.getProjectId());
        newIssue.setIssueType(issueTypeService.findIssueType(RavenIssueType.TESTEXECUTION));
        FieldScreenRenderer fieldScreenRenderer = ComponentAccessor.getFieldScreenRendererFactory()
                .getFieldScreenRenderer(user, newIssue, IssueOperations.CREATE_ISSUE_OPERATION, false);

        final Collection<FieldScreenRenderLayoutItem> requiredFields = fieldScreenRenderer.getRequiredFieldScreenRenderItems();
        // Stops at the first required field whose id is not in the expected list. Required ids
        // summary, reporter and priority give true because of priority, while summary alone, or no
        // required fields, gives false.
        for (final FieldScreenRenderLayoutItem fieldScreenRenderLayoutItem : requiredFields) {
            if (!expectedRequiredFields.contains(fieldScreenRenderLayoutItem.getFieldScreenLayoutItem().getOrderableField().getId())) {
                hasRequiredFields = true;
                break;
            }
        }

        // Reduces the issue's fix versions to name and id pairs, which are serialized to JSON
        // further down.
        List<CreateTestExecHelperBean.FixVersion> transformedVersions = issue.getFixVersions().stream()
                .map(version -> new CreateTestExecHelperBean.FixVersion(version.getName(), version.getId()))
                .collect(Collectors.toList());

        // The environment field is given as its numeric id in string form and the revision field
        // as its string id; each stays null when the custom field lookup returns null.
        String customFieldTestExecutionId = CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TESTEXEC_TESTS);
        final CustomField customFieldTestEnvironment = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        String customFieldTestEnvironmentId = null;
        if (customFieldTestEnvironment != null) {
            customFieldTestEnvironmentId = Long.toString(customFieldTestEnvironment.getIdAsLong());
        }
        final CustomField customFieldRevision = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
        String customFieldRevisionId = null;
        if (customFieldRevision != null) {
            customFieldRevisionId = customFieldRevision.getId();
        }
        // The issue type's string id is parsed as a long, so a non-numeric id would throw
        // NumberFormatException.
        final long testExecutionIssueTypeId = Long
                .parseLong(issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId());
        final TestRunFilterBean testRunFilterBean = new TestRunFilterBean(testRunStatusBeans, ravenProjectBeans);

        // Starts as an empty list, so if one of the four reflective exceptions below is caught and
        // logged, priorities serialize to "[]" and the map is still built.
        List<?> prioritiesBeans = new ArrayList<>();
        LOG.debug("    ~^~^~^~^ #### Started getting prioritiesBeans ...");
        try {
            prioritiesBeans = priorityService.getPriorities(issue.getProjectObject().getKey());
        } catch (final ClassNotFoundException e) {
            LOG.error("Class PrioritySchemeManager not found at the PriorityService", e);
        } catch (final InvocationTargetException e) {
            LOG.error("Error when invoke method at the PriorityService", e);
        } catch (final IllegalAccessException e) {
            LOG.error("Error when try to access method at the PriorityService", e);
        } catch (final NoSuchMethodException e) {
            LOG.error("Method not found at the PriorityService", e);
        }

        final CustomField sprintField = greenHopperIntegration.getSprintField();
        // "-1" stands in for the sprint field id when the integration returns no sprint field.
        String customFieldSprintId = "-1";
        if (Objects.nonNull(sprintField)) {
            customFieldSprintId = sprintField.getId();
        }

        final TestType testType = ravenCustomFieldValueProvider.getTestKind(issue);
        final boolean showXeaExecutionLink = config.isXeaExecutionLinkShown();

        // Only the left element of the stored pair for this user and issue is used; when nothing
        // is stored, the empty string is used instead.
        final String testRunsFilterOptions = Optional
                .ofNullable(ravenUserPreferences.getTestRunsFilterOptions(user, issue.getId()))
                .map(Pair::getLeft)
                .orElse("");

        // canExecuteAutomatedTests is the negation of the disabled flag, and
        // testExecutionIssueTypeId and testSetIssueTypeId-style ids are longs, while fixVersions
        // and priorities are JSON strings rather than objects.
        builder.add("test-issue-key", issue.getKey())
                .add("test-issue-id", issue.getId())
                .add("test-issue-summary", issue.getSummary())
                .add("test-type", testType)
                .add("showXEAExecutionLink", showXeaExecutionLink)
                .add("test-project-key", issue.getProjectObject().getKey())
                .add("test-project-id", issue.getProjectId())
                .add("test-assignee", assignee)
                .add("canEditTestRuns", permissionService.canEditIssue(issue))
                .add("filter", testRunFilterBean)
                .add("canExecuteInline", config.isInlineExecutionEnabled())
                .add("canExecuteAutomatedTests", !config.isAutomatedTestExecutionDisabled())
                .add("testExecutionIssueTypeId", testExecutionIssueTypeId)
                .add("hasRequiredFields", hasRequiredFields)
                .add("canEditTestRunTestInStatus", permissionService.canEditTestRunTestInStatus(issue))
                .add("customFieldId", customFieldTestExecutionId)
                .add("fixVersions", gson.toJson(transformedVersions))
                .add("priorities", gson.toJson(prioritiesBeans))
                .add("customFieldEnv", customFieldTestEnvironmentId)
                .add("customFieldRevisionId", customFieldRevisionId)
                .add("customFieldSprintId", customFieldSprintId)
                .add("isJiraAbove710", PluginUtil.requiresArrowIcon())
                .add("testTestRunsFilterOptions", testRunsFilterOptions)
                .add("hasEnterprise", enterpriseService.isXrayEnterprise());

        // Returns the builder's map, which holds the base entries plus every key added above.
        return builder.toMap();
    }

}
