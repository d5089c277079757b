/*
 * Serves the screen for executing one test run: from a test-execution issue key and a test issue
 * key in the request, it validates both issues, loads the test run that joins them and gathers
 * what the getters expose to the view. doDefault drives the work: initialize checks login and
 * loads statuses, parameters and issue links, then checks permissions and the license;
 * initTestDetails, initPreConditionDetails and initDescriptionParameters then fill the
 * type-specific fields, and doDefault finishes with permissions, neighbour keys, status, dates and
 * application links. Each init step returns null to go on, or a result name that the caller
 * returns at once. doExecute, doReset and doMerge end with a redirect to the default view, the
 * last two after resetting or merging the run. State lives in fields filled during these calls, so
 * most getters return null or field defaults until doDefault has run.
 */
package com.soldara.raven.webwork;

import com.google.gson.Gson;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatUtils;
import com.atlassian.jira.exception.IssueNotFoundException;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinksBeanBuilder;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.projects.api.sidebar.ProjectSidebarRenderer;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.util.system.VersionNumber;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.util.Assertions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.soldara.raven.beans.ApplicationLinkBean;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.MessageBean;
import com.soldara.raven.beans.MessageBeanHiddenMessage;
import com.soldara.raven.beans.RequirementStatusBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.HtmlEscaper;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issue.link.IssueLinkBeanFactory;
import com.soldara.raven.issue.link.beans.IssueLinkBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.license.LicenseInfo;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestDetails;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.workflow.TestRunStatusWorkflowProvider;
import com.soldara.raven.workflow.TestRunStatusWorkflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;

public class TestRunAction extends AbstractIssueSelectAction {

    /**
     * Logs entry and exit of the actions and exceptions that are caught and swallowed, such as
     * failures while building issue links.
     */
    private static final Logger LOG = Logger.getLogger(TestRunAction.class);

    private static final long serialVersionUID = -9004588121783803410L;
    /**
     * Result name returned by initialize when the license check fails, in place of SUCCESS or
     * ERROR.
     */
    private static final String LICENSE_ERROR_VIEW = "license_error";
    /**
     * Renderer type compared with a field layout item in initTestDetails to decide whether a
     * generic test definition is shown as wiki text or escaped.
     */
    private static final String JIRA_TEXT_RENDERER_KEY = "jira-text-renderer";

    /**
     * Request header read by getUserPlatform; the Mac identifier is matched case-sensitively
     * inside its value.
     */
    private static final String HEADER_USER_AGENT = "user-agent";
    private static final String MAC_OS_IDENTIFIER = "Mac";
    private static final String PLATFORM_MAC = "mac";

    private static final String PLATFORM_PC = "pc";

    /**
     * Plugin keys checked by isProblematicPluginsInstalled; if any one of them is enabled,
     * shouldCleanNosyEventHandlers becomes true.
     */
    private static final String[] PROBLEMATIC_PLUGIN_KEYS = { "com.thed.zephyr.je" };

    private final TestRunManager testRunManager;
    private final TransportBeanFactory beanFactory;
    private final IssueManager issueManager;
    /**
     * Resolved once in the constructor from the provider, so every request handled by this
     * instance uses the same workflow object.
     */
    private final TestRunStatusWorkflow statusWorkflow;
    private final I18nHelper i18n;

    private final IssueTypeMappingManager issueTypeMappingManager;
    private final LicenseService licenseService;
    private final RavenIssueTypeService issueTypeService;
    private final RavenConfiguration config;
    private final IssueLinkManager issueLinkManager;
    private final TestStatusManager statusManager;
    private final TestStepStatusManager testStatusManager;

    /**
     * Not final because initializeIssueLinks builds a new one around the current testIssue each
     * time it runs.
     */
    private IssueLinksBeanBuilder issueLinksBeanBuilder;
    private final JiraAuthenticationContext authContext;
    private final JiraBaseUrls jiraBaseUrls;
    private final IssueLinkBeanFactory issueLinkBeanFactory;
    private final UserManager userManager;
    private final RemoteIssueLinkService remoteIssueLinkService;
    private final PermissionService permissionService;
    private final RemoteIssueService remoteIssueService;
    private final ApplicationProperties applicationProperties;
    private final TestRunRepository testRunRep;
    private final FieldLayoutManager fieldLayoutManager;
    private final RavenUserPreferences ravenUserPreferences;
    private final PluginAccessor pluginAccessor;

    /**
     * True only when the execution issue is of the plain test-execution type; stays false for the
     * sub-task kind, which validateParameters also accepts.
     */
    private boolean isTestExecution;
    private String testExecIssueKey;
    private String testIssueKey;
    private Issue testExecIssue;
    private Issue testIssue;
    /**
     * Parallel to precondIssuesAttachments: the entry at index i of each list comes from the same
     * precondition result.
     */
    private List<Issue> preCondIssues;
    private List<List<AttachmentBean>> precondIssuesAttachments;
    private String preCondType;
    private List<WikiFieldBean> preCondConditions;
    private String descriptionValue;
    private String testDefinition;
    private String scenarioType;
    private String testType;
    private Project project;
    private ApplicationUser assignee;
    private ApplicationUser executedByUser;
    private String revision;
    private TestRun testRun;
    private String startDate;
    private String finishDate;
    private WikiFieldBean comment;
    private boolean isManualTest;
    private boolean isCucumberTest;
    private boolean isCucumberInViewCompatibilityMode;
    private boolean isGenericTest;
    private boolean isScenarioOutline;
    private boolean isExamplesEditable;
    private boolean modified;
    private boolean modifiedTestType;
    private boolean hasMultipleResults;
    private boolean canSetRequirementStatus;
    private boolean canAssign;
    private boolean readonly;
    private boolean limitedTestCellHeight;
    private boolean requiresExperimentalDialog2;
    private boolean shouldCleanNosyEventHandlers;

    private List<RequirementStatus> requirementStatuses;
    private List<RequirementStatusBean> requirementStatusBeanList;

    private String previousTestKey;
    private String nextTestKey;
    private List<TestRunDefectBean> testRunDefects;
    private List<AttachmentBean> testRunAttachments;
    private List<ApplicationLinkBean> appLinks;
    /**
     * Starts as "1" and keeps that value only if initTestDetails never runs; otherwise it becomes
     * the id of the first mapped issue type, or "" when none are mapped.
     */
    private String numericIssueType = "1";
    private MessageBean evaluation;
    private MessageBeanHiddenMessage parserError;
    private Set<String> testEnvironments;
    private CustomField testEnvironmentCF;
    private List<TestRunStatus> transitions;
    private TestRunStatus status;

    private String statusTitle;
    /**
     * These lists stay null until initializeStatuses fills them at the start of initialize.
     */
    private List<TestRunStatus> statuses = null;
    private List<TestStepStatus> stepStatuses = null;
    private List<NativeTestRunStatus> exampleStatuses = null;
    private List<IssueLinkJsonBean> testIssueLinks = null;
    private List<IssueLinkBean> testIssueLinkBeans = null;
    private boolean canEditTestRunDates;
    private String jiraDateTimePickerFormat;
    private String time12Or24;
    private final TestExampleResultRepository testExampleResultRepository;
    private final ProjectSidebarRenderer projectSidebarRenderer;

    /**
     * All collaborators arrive through the constructor; only the status workflow is resolved here,
     * so the provider is not kept.
     */
    public TestRunAction(
        final TestRunManager testRunManager,
        final TransportBeanFactory beanFactory,
        final IssueManager issueManager,
        final TestRunStatusWorkflowProvider statusWorkflowProvider,
        final I18nHelper i18n,
        final IssueTypeMappingManager issueTypeMappingManager,
        final LicenseService licenseService,
        final RavenIssueTypeService issueTypeService,
        final RavenConfiguration config,
        final UserManager userManager,
        final TestStatusManager statusManager,
        final TestStepStatusManager testStatusManager,
        final IssueLinkManager issueLinkManager,
        final JiraAuthenticationContext authContext,
        final JiraBaseUrls jiraBaseUrls,
        final RemoteIssueLinkService remoteIssueLinkService,
        final IssueLinkBeanFactory issueLinkBeanFactory,
        final PermissionService permissionService,
        final RemoteIssueService remoteIssueService,
        final ApplicationProperties applicationProperties,
        final TestRunRepository testRunRep,
        final FieldLayoutManager fieldLayoutManager,
        final RavenUserPreferences ravenUserPreferences,
        final TestExampleResultRepository testExampleResultRepository,
        final PluginAccessor pluginAccessor,
        ProjectSidebarRenderer projectSidebarRenderer) {

        this.testRunManager = testRunManager;
        this.beanFactory = beanFactory;
        this.issueManager = issueManager;
        this.statusWorkflow = statusWorkflowProvider.getWorkflow();
        this.i18n = i18n;
        this.issueTypeMappingManager = issueTypeMappingManager;
        this.licenseService = licenseService;
        this.issueTypeService = issueTypeService;
        this.config = config;
        this.userManager = userManager;
        this.statusManager = statusManager;
        this.testStatusManager = testStatusManager;
        this.issueLinkManager = issueLinkManager;
        this.authContext = authContext;
        this.jiraBaseUrls = jiraBaseUrls;
        this.remoteIssueLinkService = remoteIssueLinkService;
        this.issueLinkBeanFactory = issueLinkBeanFactory;
        this.permissionService = permissionService;
        this.remoteIssueService = remoteIssueService;
        this.applicationProperties = applicationProperties;
        this.testRunRep = testRunRep;
        this.fieldLayoutManager = fieldLayoutManager;
        this.ravenUserPreferences = ravenUserPreferences;
        this.testExampleResultRepository = testExampleResultRepository;
        this.projectSidebarRenderer = projectSidebarRenderer;
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Builds the full view state in a fixed order: initialize must succeed first because every
     * later step reads testExecIssue, testIssue and testRun, which it sets. The first non-null
     * result from a step is returned without running the rest.
     */
    @Override
    public String doDefault() {

        LOG.info("Entered the execution 'default' action");

        String result = initialize();
        if (result != null) {
            LOG.info("Default action: Error on 'initialize'");
            return result;
        }

        // The revision comes from a custom field on the execution issue; when that field is not
        // configured the revision stays null.
        CustomField revisionCF = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
        if (revisionCF != null) {
            this.revision = (String) testExecIssue.getCustomFieldValue(revisionCF);
        }

        // Runs before the permission and status steps below because it sets isManualTest, which
        // decides whether the run is started further down.
        result = initTestDetails();
        if (result != null) {
            LOG.info("Default action: Error on 'initTestDetails'");
            return result;
        }
        result = initPreConditionDetails();
        if (result != null) {
            LOG.info("Default action: Error on 'initPreConditionDetails'");
            return result;
        }

        result = initDescriptionParameters();
        if (result != null) {
            LOG.info("Default action: Error on 'initDescriptionParameters'");
            return result;
        }

        // Computed once per render so the view can read a flag instead of asking the plugin system
        // itself.
        shouldCleanNosyEventHandlers = isProblematicPluginsInstalled();
        canEditTestRunDates = config.isTestRunDatesEditable();
        jiraDateTimePickerFormat = DateTimeFormatUtils.getDateTimeFormat();
        time12Or24 = DateTimeFormatUtils.getTimeFormat();

        // Only permission to edit the execution issue is needed to change the assignee, while
        // editing the run needs more, as checked next.
        this.canAssign = permissionService.canAssign(testExecIssue);
        // The screen is editable only when the user can both execute the execution issue and view
        // the test; for example canExecute true with canView false gives readonly true.
        this.readonly = !(permissionService.canExecute(testExecIssue) && permissionService.canView(testIssue));
        String jiraVersion = new BuildUtilsInfoImpl().getVersion();
        // Compares the running Jira build version with 7.2; an older build, such as 7.1, sets the
        // flag so the view can pick an older dialog variant.
        requiresExperimentalDialog2 = new VersionNumber(jiraVersion).isLessThan(new VersionNumber("7.2"));

        // The environment set stays null when the environment custom field is not configured, and
        // the value is cast to a set of strings as stored on the execution issue.
        this.testEnvironmentCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        if (testEnvironmentCF != null) {
            this.testEnvironments = (Set<String>) testExecIssue.getCustomFieldValue(testEnvironmentCF);
        }

        this.limitedTestCellHeight = config.isLimitedTestCellHeight();

        // The assignee comes from the manager, while the executor below is resolved from the user
        // key stored on the run.
        assignee = testRunManager.getAssignee2(testRun);

        // getUserByKeyEvenWhenUnknown still gives a user object for a key no longer in the
        // directory, so a deleted executor can still be shown.
        if (testRun.getUser() != null && StringUtils.isNotEmpty(testRun.getUser())) {
            executedByUser = userManager.getUserByKeyEvenWhenUnknown(testRun.getUser());
        }

        // Locking requirement status in the configuration removes the user's ability to set it on
        // this screen.
        this.canSetRequirementStatus = !config.isRequirementStatusLocked();

        // An EnumSet iterates in the enum's declaration order, so the list below follows
        // RequirementStatus's declared order, not the order of these arguments.
        EnumSet<RequirementStatus> requirementStatuses = EnumSet.of(RequirementStatus.OK, RequirementStatus.NOK, RequirementStatus.NOTRUN, RequirementStatus.UNKNOWN);
        // toArray allocates a larger array when the given one is too small, so all four statuses
        // end up in the list.
        this.requirementStatuses = Arrays.asList(requirementStatuses.toArray(new RequirementStatus[2]));
        // Each status becomes a bean of name, label and color, which getRequirementStatusBeanList
        // serialises to JSON.
        this.requirementStatusBeanList = this.requirementStatuses.stream()
                .map(path -> new RequirementStatusBean(path.name(), path.getLabel(), path.getColor()))
                .collect(Collectors.toList());

        // Keeps the comment both as raw text and in an HTML-escaped form, exposed separately by
        // getCommentRaw and getCommentRendered.
        this.comment = new WikiFieldBean(testRun.getComment(), HtmlEscaper.escape(testRun.getComment()));
        // Left is the previous test key and right the next one; either can be null when no
        // neighbour qualifies.
        final Pair<String, String> neighbourTestKeys = getNeighbourTestKeys(testRun);
        this.previousTestKey = neighbourTestKeys.getLeft();
        this.nextTestKey = neighbourTestKeys.getRight();

        // The evaluation notice appears only for an evaluation license, with the remaining days
        // passed into the description text.
        final LicenseInfo licenseInfo = licenseService.getLicenseInfo();
        if (licenseInfo != null && licenseInfo.isEvaluation()) {
            this.evaluation = new MessageBean(i18n.getText("raven-license.warning.evaluation.label"),
                i18n.getText("raven-license.warning.evaluation.description", licenseInfo.getDaysLeft()),
                MessageBean.MessageSeverity.INFO);
        }

        this.testRunDefects = this.beanFactory.createTestRunDefectBeans(testRun);
        this.testRunAttachments = this.beanFactory.createAttachmentBeans(testRun);

        // Looks up the status by the id stored on the run; the title key is built from its
        // lowercased name, so a status named PASS reads the key ending in progressbar.pass.
        status = statusManager.findStatus(testRun.getStatus());
        statusTitle = i18n.getText("view-issue-testexec-tests-section.progressbar." + status.getName().toLowerCase());

        if (isManualTest && NativeTestRunStatus.TODO.equals(status)) {
            testRunManager.startTestRun(testRun, new Date());
        }

        // Dates are formatted only when set; a run never started or finished keeps null here.
        this.startDate = testRun.getStartDate() != null ? RavenDateFormatter.getInstance().format(testRun.getStartDate()) : null;
        this.finishDate = testRun.getFinishDate() != null ? RavenDateFormatter.getInstance().format(testRun.getFinishDate()) : null;

        // Allowed transitions are taken from the workflow for the run as it stands after any start
        // above.
        initTestStatusTransitions();

        // These two flags tell the view whether the test changed since the run was created, which
        // doReset and doMerge act on.
        modified = testRunManager.isModified(testRun);
        modifiedTestType = testRunManager.isTestTypeModified(testRun);

        // The list always starts with an entry for this Jira instance, titled from the jira.title
        // property with empty id and URL fields and its flag set true.
        this.appLinks = new ArrayList<ApplicationLinkBean>();
        this.appLinks.add(new ApplicationLinkBean("", applicationProperties.getString("jira.title"), "", "", true));

        // Remote application links follow the local entry, each converted by AppLinkTransformer,
        // which receives this action.
        this.appLinks.addAll(Lists.newArrayList(Iterables.transform(remoteIssueService.getApplicationLinks(),
            new AppLinkTransformer(this))));

        LOG.info("Execution 'default' action finished with result: 'success'");

        return SUCCESS;
    }

    /**
     * Returns true when at least one listed plugin key is enabled; a key the plugin accessor
     * rejects with IllegalArgumentException is logged and the whole check answers false.
     */
    private boolean isProblematicPluginsInstalled() {
        try {
            return Arrays.stream(PROBLEMATIC_PLUGIN_KEYS)
                    .anyMatch(pluginAccessor::isPluginEnabled);
        } catch (final IllegalArgumentException e) {
            LOG.warn("Illegal plugin key", e);
            return false;
        }
    }

    /**
     * Copies the workflow's allowed statuses into a new list so the view receives a list even if
     * the workflow returns another collection type.
     */
    private void initTestStatusTransitions() {
        transitions = Lists.newArrayList(statusWorkflow.getAllowedStatuses(testRun));
    }

    /**
     * Renders the sidebar for the project that initializeParameters selected, passing an empty
     * string as the second argument.
     */
    @SuppressWarnings("unused")
    public String getSidebarHtml() {
        return projectSidebarRenderer.render(getSelectedProject(), "");
    }

    /**
     * Fills the type flags and definition for the test; returns ERROR only when no TestDetails can
     * be built for the test and run, otherwise null.
     */
    private String initTestDetails() {
        TestDetails testDetails = TestDetails.forTest(testIssue, testRun);
        if (testDetails == null) {
            return ERROR;
        }

        // Manual, Cucumber and generic are exclusive flags; GENERIC, OTHER and NONE all count as
        // generic. A manual test matches neither branch below, so hasMultipleResults stays false.
        this.testType = testDetails.getTypeName();
        this.isManualTest = testDetails.getTestType() == TestType.MANUAL;
        this.isCucumberTest = testDetails.getTestType() == TestType.CUCUMBER;
        this.isGenericTest = EnumSet.of(TestType.GENERIC, TestType.OTHER, TestType.NONE).contains(testDetails.getTestType());
        // A scenario outline is only recognised for Cucumber tests; a non-Cucumber test never sets
        // this flag.
        this.isScenarioOutline = isCucumberTest && testDetails.getScenarioType() == ScenarioType.SCENARIO_OUTLINE;
        this.isExamplesEditable = !config.isExamplesLocked();
        List<IssueType> issueTypes = issueTypeMappingManager.getIssueTypes();
        // Takes the id of the first mapped issue type, or an empty string when the mapping list is
        // empty.
        this.numericIssueType = !issueTypes.isEmpty() ? issueTypes.get(0).getId() : "";

        if (isGenericTest) {
            // Looks in the field layout of the test's project and issue type for the test path
            // field rendered with the wiki text renderer; only then is the definition passed
            // through unescaped.
            boolean isWiki = fieldLayoutManager.getFieldLayout(testIssue.getProjectObject(), testIssue.getIssueTypeId()).getFieldLayoutItems().stream()
                    .anyMatch( f -> f.getOrderableField().getName().equals(CustomFieldKey.TEST_PATH.getFieldName()) &&
                                JIRA_TEXT_RENDERER_KEY.equals(f.getRendererType()));
            // Either way a missing definition falls back to the translated "none" label; the
            // non-wiki branch also HTML-escapes the text, label included.
            if(isWiki){
                testDefinition = testDetails.getDefinition() != null ? testDetails.getDefinition() : getText("common.label.none");
            } else {
                testDefinition = HtmlEscaper.escape(testDetails.getDefinition() != null ? testDetails.getDefinition() : getText("common.label.none"));
            }
            // For generic tests any stored run result, even just one, makes the view show results.
            hasMultipleResults = !testRunManager.getRunResults(testRun).isEmpty();
        } else if (isCucumberTest) {
            // A Cucumber test without a feature text gets an empty definition rather than null.
            this.scenarioType = testDetails.getScenarioType().getName();
            this.testDefinition = testDetails.getCucumberFeature() != null ? testDetails.getCucumberFeature() : "";

            List<TestRunResult> testRunResults = testRunManager.getRunResults(testRun);
            // Compatibility mode is on when either check finds legacy-shaped example results or
            // results that match the pattern tested by verifyIfCameFromBehaveImport.
            isCucumberInViewCompatibilityMode = verifyIfViewMustBeInCompatibilityMode(testRunResults) ||
                                                verifyIfCameFromBehaveImport(testRunResults, testRun);
            // Example: a scenario outline with one result and no compatibility mode gives false; a
            // plain scenario, or two results, gives true.
            hasMultipleResults = testRunResults.size() > 1 || !isScenarioOutline || isCucumberInViewCompatibilityMode;
        }

        return null;
    }

    /**
     * True when, for at least one run result, the stored example results are empty, or every one
     * of them has a run result, a duration of exactly 0 and no example steps. An empty result list
     * from the caller gives false.
     */
    private boolean verifyIfViewMustBeInCompatibilityMode(List<TestRunResult> testRunResults) {
        return testRunResults.stream()
                .map(result -> testExampleResultRepository.findByTestRun(result.getTestRun()))
                .anyMatch(results -> results.isEmpty() ||
                                     results.stream().allMatch(result -> result.getTestRunResult() != null &&
                                                                         result.getDuration() == 0 &&
                                                                         ArrayUtils.isEmpty(result.getTestExampleSteps())));
    }

    private boolean verifyIfCameFromBehaveImport(List<TestRunResult> testRunResults, TestRun testRun) {
        try {
            return testRun.getStatus() != NativeTestRunStatus.TODO.getId() && !testRunResults.isEmpty() &&
                    testRunResults.stream()
                            .map(result -> testExampleResultRepository.findByTestRun(result.getTestRun()))
                            .anyMatch(results -> !results.isEmpty() &&
                                                 results.stream().allMatch(result -> ArrayUtils.isEmpty(result.getTestExampleSteps())) &&
                                                 results.stream().noneMatch(result -> result.getStatus() == testRun.getStatus()));
        } catch (Exception e) {
            LOG.error("Error to process verifyIfCameFromBehaveImport", e);
            return false;
        }
    }

    /**
     * Builds the precondition texts shown on the screen; it never returns anything but null, so
     * doDefault always continues past it.
     */
    private String initPreConditionDetails() {
        // Null entries in the returned list are skipped rather than failing the loop.
        List<PreCondResult> preConditions = testRunRep.findPreConditions(testRun.getID());

        this.preCondConditions = new ArrayList<WikiFieldBean>();
        for (PreCondResult result : preConditions) {
            if (result != null) {
                TestType type = TestType.forValue(result.getType());
                String condition = result.getConditions();
                // For precondition types other than manual, generic and other, the rendered form
                // is the text unchanged, with "" for null; the other three get an escaped copy,
                // which stays null when the condition is null.
                if (TestType.MANUAL != type && TestType.GENERIC != type && TestType.OTHER != type) {
                    preCondConditions.add(new WikiFieldBean(
                        StringUtils.trim(condition),
                        condition != null ? condition : ""));
                } else {
                    String escapedStr = condition != null ? HtmlEscaper.escape(condition) : null;
                    preCondConditions.add(new WikiFieldBean(StringUtils.trim(condition), escapedStr));
                }
            }
        }

        return null;
    }

    /**
     * Leaves descriptionValue null unless the test issue, its key and its description are all
     * present; the escaper receives the issue's render context.
     */
    private String initDescriptionParameters() {

        if (testIssue != null && testIssue.getKey() != null && testIssue.getDescription() != null) {

            descriptionValue = HtmlEscaper.escape(testIssue.getDescription(), testIssue.getIssueRenderContext());
        }

        return null;
    }

    /**
     * Finds the nearest test runs before and after this one in the execution's order. Users who
     * may execute see every neighbour, while others only see runs with a start date.
     */
    private Pair<String, String> getNeighbourTestKeys(TestRun testRun) {
        final List<TestRun> allTestRuns = testRunManager.getAllTestRunsForExecution(testExecIssue);
        String previousKey = null;
        String nextKey = null;
        // Position of this run by equality in the full list. Example: at index 2 of 5 runs,
        // previous comes from indexes 0 to 1 and next from 3 to 4.
        final int i = allTestRuns.indexOf(testRun);
        boolean canExecute = permissionService.canExecute(testExecIssue);
        if (i > 0) {
            List<TestRun> previousRuns = allTestRuns.subList(0, i);
            final Optional<TestRun> previousTestRun;
            if (canExecute) {
                // Reducing to the second element keeps the last run before this one, the closest
                // previous neighbour.
                previousTestRun = previousRuns.stream().reduce((first, second) -> second);
            } else {
                // Without execute permission, runs never started are skipped, so the previous key
                // may point further back or stay null.
                previousTestRun = previousRuns.stream().filter(t->t.getStartDate()!=null).reduce((first, second) -> second);
            }
            if (previousTestRun.isPresent()) {
                previousKey = issueManager.getIssueObject(previousTestRun.get().getTestIssueId()).getKey();
            }
        }

        // For the last run in the list no next key is looked up.
        if (i < allTestRuns.size() - 1) {
            List<TestRun> nextRuns = allTestRuns.subList(i + 1, allTestRuns.size());
            final Optional<TestRun> nextTestRun;
            if (canExecute) {
                nextTestRun = nextRuns.stream().findFirst();
            } else {
                // Same filter as for the previous run: non-executors skip runs with no start date
                // and take the first started one after this run.
                nextTestRun = nextRuns.stream().filter(t->t.getStartDate()!=null).findFirst();
            }
            if (nextTestRun.isPresent()) {
                nextKey = issueManager.getIssueObject(nextTestRun.get().getTestIssueId()).getKey();
            }
        }

        // Returns keys of the test issues, not of the runs, so the view can link by testIssueKey.
        return Pair.of(previousKey, nextKey);
    }

    /**
     * @return String of URI to use as value of the os_destination parameter in the JIRA login screen
     */
    private String getFWDRequestURI() {

        // Example: servlet path /secure/Page.jspa with query a=1&b=2 becomes
        // /secure/Page.jspa?a=1&b=2, then is URL-encoded so the whole string travels as one login
        // parameter value.
        String fwdRequestUri = request.getServletPath();
        if (request.getQueryString() != null) {
            fwdRequestUri += "?" + request.getQueryString();
        }
        fwdRequestUri = URLCodec.encode(fwdRequestUri);
        return fwdRequestUri;
    }

    /**
     * Only redirects to the default view, carrying the keys over. Example: keys ABC-1 and ABC-2
     * give the default path plus ?testExecIssueKey=ABC-1&testIssueKey=ABC-2.
     */
    @Override
    protected String doExecute() {

        LOG.info("Entered the execution action. Redirecting to the 'default' action...");

        String redirect = "/secure/XrayExecuteTest!default.jspa";
        if (testExecIssueKey != null) {
            redirect += "?testExecIssueKey=" + testExecIssueKey;
            // The test key is only appended when the execution key is present, so a lone test key
            // is dropped from the redirect.
            if (testIssueKey != null) {
                redirect += "&testIssueKey=" + testIssueKey;
            }
        }
        return getRedirect(redirect);
    }

    /**
     * Checks the request in order and stops at the first failure, adding one error message;
     * callers detect failure through hasAnyErrors, not a return value.
     */
    private void validateParameters() {

        if (testExecIssueKey == null) {
            addErrorMessage(i18n.getText("view-issue-testexec-tests-section.error.test-exec-key-missing"));
            return;
        }

        if (testIssueKey == null) {
            addErrorMessage(i18n
                .getText("view-issue-testexec-tests-section.error.test-issue-key-missing"));
            return;
        }

        Issue testExecIssue = issueManager.getIssueObject(testExecIssueKey);

        // The execution issue must exist and be either a test execution or a sub-task test
        // execution.
        if (testExecIssue == null
            || (!issueTypeService.isIssueOfType(testExecIssue, RavenIssueType.TESTEXECUTION) && !issueTypeService
                .isIssueOfType(testExecIssue, RavenIssueType.SUBTASKTESTEXECUTION))) {
            addErrorMessage(i18n.getText(
                "view-issue-testexec-tests-section.testexecnotfound", testExecIssueKey));
            return;
        }
        // Recorded after the check above, so here it is false only for the sub-task kind.
        isTestExecution = issueTypeService.isIssueOfType(testExecIssue, RavenIssueType.TESTEXECUTION);

        Issue testIssue = issueManager.getIssueObject(testIssueKey);
        // The test issue must exist and its issue type must resolve to the test kind.
        if (testIssue == null || issueTypeService.getIssueTypeDef(testIssue.getIssueType()) != RavenIssueType.TEST) {
            addErrorMessage(i18n.getText("view-issue-testexec-tests-section.testnotfound",
                testIssueKey));
            return;
        }

        // The run is looked up here only to confirm it exists; initializeParameters fetches it
        // again to store it.
        TestRun testRun = testRunManager.findTestRun(testExecIssue, testIssue);

        if (testRun == null) {
            addErrorMessage(i18n
                .getText("view-issue-testexec-tests-section.error.test-exec-not-contains-key"));
        }
    }

    /**
     * Returns null when the request may go on, a redirect to login for anonymous users, ERROR on
     * validation or permission failure, or the license error view.
     */
    private String initialize() {

        ApplicationUser loggedInUser = getLoggedInApplicationUser();
        if (loggedInUser == null) {
            // The current path and query go along as os_destination, so the login screen can send
            // the user back here.
            String uri = getFWDRequestURI();
            return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + uri);
        }

        // Status lists are loaded before parameters so they are filled even when validation fails
        // later.
        initializeStatuses();
        initializeParameters();
        try {
            // Any exception while building links is logged and ignored, so link problems never
            // stop the request; errors from validation are checked right after.
            initializeIssueLinks();
        } catch (Exception e) {
            LOG.error(e);
        }

        if (hasAnyErrors()) {
            return ERROR;
        }

        // Check browse and execute permissions
        try {
            // assertIssueIsValid can throw not-found or permission exceptions, both caught below
            // and turned into ERROR.
            assertIssueIsValid();

            // Browse permission is always required; execute permission is required only for a run
            // that has no start date yet, so users who may only browse can open runs already
            // started.
            if (!permissionService.canBrowse(testExecIssue)) {
                addErrorMessage(i18n.getText("execute-test-action.user.permission.browse.error",
                    loggedInUser.getDisplayName()));
                return ERROR;
            } else if (testRun != null && testRun.getStartDate() == null
                && !permissionService.canExecute(testExecIssue)) {
                addErrorMessage(i18n.getText("execute-test-action.user.permission.execute.error",
                    loggedInUser.getDisplayName()));
                return ERROR;
            }
        } catch (final IssueNotFoundException e) {
            return ERROR;
        } catch (final IssuePermissionException e) {
            return ERROR;
        }

        // The license is checked last, after all issue and permission checks have passed.
        LicenseStatus licenseCheckResult = licenseService.checkLicense();
        if (!licenseCheckResult.isValid()) {
            addErrorMessage(licenseCheckResult.getErrorMessage());
            return LICENSE_ERROR_VIEW;
        }

        return null;
    }

    /**
     * Validates first and returns without touching any field when validation added an error,
     * leaving the issues and run null.
     */
    private void initializeParameters() {

        validateParameters();
        if (hasAnyErrors()) { return; }

        this.testExecIssue = issueManager.getIssueObject(testExecIssueKey);
        this.testIssue = issueManager.getIssueObject(testIssueKey);
        this.testRun = testRunManager.findTestRun(testExecIssue, testIssue);
        // Fails at once if the run vanished between validation and this lookup, since every later
        // step reads it.
        Assertions.notNull("Test Run", this.testRun);

        // The parser error read here is exposed through getParserError.
        setParserError(testRunManager.findParserError(testRun));

        //Precondition attachments
        this.preCondIssues = new ArrayList<Issue>();
        this.precondIssuesAttachments = new ArrayList<List<AttachmentBean>>();
        // Each precondition issue is looked up once to store it and again for its attachments,
        // keeping both lists in the same order.
        for (PreCondResult data : testRunRep.findPreConditions(this.testRun.getID())) {
            this.preCondIssues.add(this.issueManager.getIssueObject(data.getKey()));
            this.precondIssuesAttachments.add(
                this.beanFactory.createAttachmentBeansFromAttachments(
                    this.issueManager.getIssueObject(data.getKey()).getAttachments()));
        }

        // The execution issue's project becomes the selected project and the issue becomes the
        // base action's issue, which getSidebarHtml and getProjectObject rely on.
        this.project = this.testExecIssue.getProjectObject();
        super.setSelectedProject(this.project);
        super.setIssueObject((MutableIssue) this.testExecIssue);
    }

    /**
     * Collects the test issue's links: Jira issue links first, converted from the REST JSON beans,
     * then remote issue links for the logged-in user.
     */
    private void initializeIssueLinks() {

        this.testIssueLinks = new ArrayList<IssueLinkJsonBean>();
        this.testIssueLinkBeans = new ArrayList<IssueLinkBean>();

        this.issueLinksBeanBuilder = new IssueLinksBeanBuilder(getApplicationProperties(),
            this.issueLinkManager,
            this.authContext, this.jiraBaseUrls,
            this.testIssue);
        this.testIssueLinks = this.issueLinksBeanBuilder.buildIssueLinks();

        if (testIssueLinks != null) {
            for (IssueLinkJsonBean link : testIssueLinks) {
                // A NullPointerException while converting one link is logged and that link is
                // skipped; the rest are still added.
                try {
                    this.testIssueLinkBeans.add(this.issueLinkBeanFactory.create(link));
                } catch (NullPointerException e) {
                    LOG.error("Error creating Test Run issue link on execution screen", e);
                }
            }
        }

        // Takes the logged-in user from ComponentAccessor rather than the injected authContext
        // when asking for remote links.
        final JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        final RemoteIssueLinkService.RemoteIssueLinksResult remoteIssueLinks = remoteIssueLinkService.getRemoteIssueLinksForIssue(authenticationContext.getLoggedInUser(), testIssue);
        for (RemoteIssueLink link : remoteIssueLinks.getRemoteIssueLinks()) {
            this.testIssueLinkBeans.add(this.issueLinkBeanFactory.create(link));
        }
    }

    private void initializeStatuses() {
        this.statuses = statusManager.getAllStatuses();
        this.stepStatuses = testStatusManager.getAllStepStatuses();
        this.exampleStatuses =
            Lists.newArrayList(NativeTestRunStatus.PASS, NativeTestRunStatus.FAIL, NativeTestRunStatus.TODO);
    }

    /**
     * Resets the run and then redirects back to the default view through doExecute; nothing is
     * reset when initialization or the execute check fails.
     */
    public String doReset() {

        LOG.info("Reseting test run...");

        String result = initialize();
        if (result != null) { return result; }
        // Unlike initialize, which asks for execute permission only on unstarted runs, changing
        // the run always requires it.
        result = checkExecutePermission();
        if (result != null) { return result; }
        testRunManager.resetTestRunToDefault(testRun);
        LOG.info("Test run with ID '" + testRun.getID() + "' reseted.");

        return doExecute();
    }

    /**
     * Merges the run with the current test definition, then redirects like doReset; initialization
     * and the execute check guard it the same way.
     */
    public String doMerge() {

        LOG.info("Merging test run...");

        String result = initialize();
        if (result != null) { return result; }
        result = checkExecutePermission();
        if (result != null) { return result; }
        testRunManager.mergeTestRun(testRun);
        LOG.info("Test run with ID '" + testRun.getID() + "' merged with new Test defintion.");

        return doExecute();
    }

    /**
     * Returns ERROR with a message naming the user when execute permission on the execution issue
     * is missing, otherwise null.
     */
    private String checkExecutePermission() {
        if (!permissionService.canExecute(testExecIssue)) {
            addErrorMessage(i18n.getText("execute-test-action.user.permission.execute.error",
                getLoggedInApplicationUser().getDisplayName()));
            return ERROR;
        }
        return null;
    }

    public boolean getIsTestExecution() {
        return isTestExecution;
    }

    public void setIsTestExecution(boolean isTestExecution) {
        this.isTestExecution = isTestExecution;
    }

    public Issue getTestExecIssue() {
        return testExecIssue;
    }

    public void setTestExecIssue(Issue testExecIssue) {
        this.testExecIssue = testExecIssue;
    }

    public Issue getTestIssue() {
        return testIssue;
    }

    public void setTestIssue(Issue testIssue) {
        this.testIssue = testIssue;
    }

    public String getTestExecIssueKey() {
        return testExecIssueKey;
    }

    /**
     * Builds new beans from the test issue's attachments on every call, so it needs testIssue to
     * be set.
     */
    public Collection<AttachmentBean> getTestIssueAttachs() {
        return this.beanFactory.createAttachmentBeansFromAttachments(getTestIssue().getAttachments());
    }

    public void setTestExecIssueKey(String testExecIssueKey) {
        this.testExecIssueKey = testExecIssueKey;
    }

    public String getTestIssueKey() {
        return testIssueKey;
    }

    public void setTestIssueKey(String testIssueKey) {
        this.testIssueKey = testIssueKey;
    }

    public ApplicationUser getAssignee() {
        return assignee;
    }

    public ApplicationUser getExecutedByUser() {
        return executedByUser;
    }

    public String getRevision() {
        return revision;
    }

    public TestRun getTestRun() {
        return testRun;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public boolean isManualTest() {
        return isManualTest;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isModifiedTestType() {
        return modifiedTestType;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public List<TestRunDefectBean> getTestRunDefects() {
        return testRunDefects;
    }

    public List<AttachmentBean> getTestRunAttachments() {
        return testRunAttachments;
    }

    @Override
    public Project getProjectObject() {
        return this.project;
    }

    public String getPreviousTestKey() {
        return previousTestKey;
    }

    public String getNextTestKey() {
        return nextTestKey;
    }

    public List<Issue> getPreCondIssues() {
        return this.preCondIssues;
    }

    /**
     * Replaces the whole list of precondition issues, leaving precondIssuesAttachments unchanged.
     */
    public void setPreCondIssue(List<Issue> preCondIssues) {
        this.preCondIssues = preCondIssues;
    }

    public List<List<AttachmentBean>> getPrecondIssuesAttachments() {
        return precondIssuesAttachments;
    }

    public void setPrecondIssuesAttachments(List<List<AttachmentBean>> precondIssuesAttachments) {
        this.precondIssuesAttachments = precondIssuesAttachments;
    }

    public String getPreCondType() {
        return preCondType;
    }

    public void setPreCondType(String preCondType) {
        this.preCondType = preCondType;
    }

    public List<WikiFieldBean> getPreCondConditions() {
        return preCondConditions;
    }

    /**
     * Appends to the list already built rather than replacing it; the rendered text is escaped
     * only when preCondType is exactly "Manual".
     */
    public void setPreCondConditions(List<String> preCondConditions) {
        for (String condition : preCondConditions) {
            this.preCondConditions.add(new WikiFieldBean(condition,
                    "Manual".equals(preCondType) ? HtmlEscaper.escape(condition) : condition));
        }

    }

    public boolean isGenericTest() {
        return isGenericTest;
    }

    public void setGenericTest(boolean isGenericTest) {
        this.isGenericTest = isGenericTest;
    }

    public String getTestDefinition() {
        return testDefinition;
    }

    public void setTestDefinition(String testDefinition) {
        this.testDefinition = testDefinition;
    }

    public String getScenarioType() {
        return scenarioType;
    }

    public void setScenarioType(String scenarioType) {
        this.scenarioType = scenarioType;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public boolean isScenarioOutline() {
        return isScenarioOutline;
    }

    public void setScenarioOutline(boolean isScenarioOutline) {
        this.isScenarioOutline = isScenarioOutline;
    }

    public boolean isCucumberTest() {
        return isCucumberTest;
    }

    public boolean isCucumberInViewCompatibilityMode() {
        return isCucumberInViewCompatibilityMode;
    }

    public void setCucumberTest(boolean isCucumberTest) {
        this.isCucumberTest = isCucumberTest;
    }

    public void setCucumberInViewCompatibilityMode(boolean cucumberInViewCompatibilityMode) {
        isCucumberInViewCompatibilityMode = cucumberInViewCompatibilityMode;
    }

    public boolean isExamplesEditable() {
        return isExamplesEditable;
    }

    public void setExamplesEditable(boolean isExamplesEditable) {
        this.isExamplesEditable = isExamplesEditable;
    }

    public String getNumericIssueType() {
        return numericIssueType;
    }

    public void setNumericIssueType(String numericIssueType) {
        this.numericIssueType = numericIssueType;
    }

    public MessageBean getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(MessageBean evaluation) {
        this.evaluation = evaluation;
    }

    public WikiFieldBean getComment() {
        return comment;
    }

    /**
     * Both comment getters read the bean built in doDefault and need it to be set.
     */
    public String getCommentRaw() {
    	return comment.getRaw();
    }

    public String getCommentRendered() {
    	return comment.getRendered();
    }

    public String getDescriptionValue() {
        return descriptionValue;
    }

    public void setDescriptionValue(String descriptionValue) {
        this.descriptionValue = descriptionValue;
    }

    public List<IssueLinkBean> getTestIssueLinkBeans() {
        return this.testIssueLinkBeans;
    }

    public void setTestIssueLinkBeans(List<IssueLinkBean> testIssueLinkBeans) {
        this.testIssueLinkBeans = testIssueLinkBeans;
    }

    public List<IssueLinkJsonBean> getTestIssueLinks() {
        return this.testIssueLinks;
    }

    public void setTestIssueLinks(List<IssueLinkJsonBean> testIssueLinks) {
        this.testIssueLinks = testIssueLinks;
    }

    public List<TestRunStatus> getStatuses() {
        return statuses;
    }

    public List<TestStepStatus> getStepStatuses() {
        return stepStatuses;
    }

    public List<NativeTestRunStatus> getExampleStatuses() {
        return exampleStatuses;
    }

    public List<TestRunStatus> getTransitions() {
        return transitions;
    }

    public TestRunStatus getStatus() {
        return status;
    }

    /**
     * True when the view should show run results as several entries; see initTestDetails for how
     * it is derived per test type.
     */
    public boolean isHasMultipleResults() {
        return hasMultipleResults;
    }

    public boolean isLimitedTestCellHeight() {
        return this.limitedTestCellHeight;
    }

    public void setCanSetRequirementStatus(boolean canSetRequirementStatus) {
      this.canSetRequirementStatus = canSetRequirementStatus;
    }

    public List<RequirementStatus> getRequirementStatuses() {
        return this.requirementStatuses;
    }

    /**
     * Serialises the status beans to a JSON array string with a new Gson on each call.
     */
    public String getRequirementStatusBeanList() {
        return new Gson().toJson(this.requirementStatusBeanList);
    }

    public boolean isCanAssign() {
        return canAssign;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isCanSetRequirementStatus() {
        return canSetRequirementStatus;
    }

    /**
     * Converts each link bean to a string with AppLinkLabelTransformer and a fresh Gson,
     * recomputed on every call, so the local Jira entry comes first.
     */
    public List<String> getAppLinks() {
        Gson jsonGen = new Gson();
        return Lists.newArrayList(Iterables.transform(appLinks, new AppLinkLabelTransformer(this, jsonGen)));
    }

    public void setAppLinks(List<ApplicationLinkBean> appLinks) {
        this.appLinks = appLinks;
    }

    public Set<String> getTestEnvironments() {
        return testEnvironments;
    }

    public void setTestEnvironments(Set<String> environment) {
        this.testEnvironments = environment;
    }

    public boolean isRequiresExperimentalDialog2() {
        return requiresExperimentalDialog2;
    }

    public void setRequiresExperimentalDialog2(boolean requiresExperimentalDialog2) {
        this.requiresExperimentalDialog2 = requiresExperimentalDialog2;
    }

    /**
     * Looks up the authentication context through ComponentAccessor on each call and returns the
     * attach-link tip stored for the current user.
     */
    public String getTestRunAttachLinkTip() {
        JiraAuthenticationContext authContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        return ravenUserPreferences.getAttachLinkTip(authContext.getUser());
    }

    /**
     * Returns "mac" when the user agent contains "Mac", for example one with "Macintosh; Intel Mac
     * OS X"; a missing header makes contains return false, giving "pc".
     */
    public String getUserPlatform() {
        String userAgent = ActionContext.getRequest().getHeader(HEADER_USER_AGENT);
        if (org.apache.commons.lang.StringUtils.contains(userAgent, MAC_OS_IDENTIFIER))
            return PLATFORM_MAC;
        return PLATFORM_PC;
    }

    public MessageBeanHiddenMessage getParserError() {
        return parserError;
    }

    public void setParserError(MessageBeanHiddenMessage parserError) {
        this.parserError = parserError;
    }

    public boolean isCanEditTestRunDates() {
        return canEditTestRunDates;
    }

    public void setCanEditTestRunDates(boolean canEditTestRunDates) {
        this.canEditTestRunDates = canEditTestRunDates;
    }

    public String getJiraDateTimePickerFormat() {
        return jiraDateTimePickerFormat;
    }

    public void setJiraDateTimePickerFormat(String jiraDateTimePickerFormat) {
        this.jiraDateTimePickerFormat = jiraDateTimePickerFormat;
    }

    public String getTime12Or24() {
        return time12Or24;
    }

    public void setTime12Or24(String time12Or24) {
        this.time12Or24 = time12Or24;
    }

    /**
     * Set in doDefault from isProblematicPluginsInstalled, so it reads false until doDefault runs.
     */
    public boolean isShouldCleanNosyEventHandlers() {
        return shouldCleanNosyEventHandlers;
    }

    public void setShouldCleanNosyEventHandlers(boolean shouldCleanNosyEventHandlers) {
        this.shouldCleanNosyEventHandlers = shouldCleanNosyEventHandlers;
    }
}
