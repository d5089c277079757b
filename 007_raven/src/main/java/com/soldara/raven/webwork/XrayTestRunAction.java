/*
 * Serves the Jira page where a user runs one test inside a test execution. It turns request keys
 * into the execution issue, the test issue and their test run, checks permissions and the license,
 * and fills many fields that the page reads through getters. doDefault, doReset and doMerge each
 * call initialize first. initialize loads statuses, validates the keys, prunes and loads issue
 * links, and returns either a view name to stop with or null to continue. doDefault then fills the
 * display state: test type details, permissions, neighbour navigation keys, status transitions,
 * application links and dataset presence. doExecute and doReset end by redirecting to the default
 * view; doMerge renders no view and reports failure only through the response status and a header.
 */
package com.soldara.raven.webwork;

import com.atlassian.applinks.api.ApplicationLink;
import org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatUtils;
import com.atlassian.jira.exception.IssueNotFoundException;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinksBeanBuilder;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.managers.DefaultRendererManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.URLCodec;
import com.atlassian.jira.web.action.ActionViewData;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.util.Assertions;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ApplicationLinkBean;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.MessageBean;
import com.soldara.raven.beans.MessageBeanHiddenMessage;
import com.soldara.raven.beans.PreCondResultBean;
import com.soldara.raven.beans.RequirementStatusBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.beans.testdefinition.CucumberDefinitionBean;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult;
import com.soldara.raven.beans.testruninitalisation.TestRunValidationResults;
import com.soldara.raven.beans.user.TestRunPreConditionMementoBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issue.link.IssueLinkBeanFactory;
import com.soldara.raven.issue.link.beans.RemoteIssueLinkBean;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.EvaluationLicense;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.license.LicenseStatus;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunContext;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetService;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.repository.TestExampleResultRepository;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RavenTestRunWikiRendererService;
import com.soldara.raven.service.RemoteIssueService;
import com.soldara.raven.service.SidebarRenderer;
import com.soldara.raven.service.TestRunCustomFieldsValidationService;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.testdefinition.CucumberDefinitionManager;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.statuses.NativeTestRunStatus;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.statuses.steps.TestStepStatus;
import com.soldara.raven.statuses.steps.TestStepStatusManager;
import com.soldara.raven.util.CucumberScenarioUtils;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.MutualTestPlansUtil;
import com.soldara.raven.util.PluginUtil;
import com.soldara.raven.util.RavenDateFormatter;
import com.soldara.raven.util.TestRunUtil;
import com.soldara.raven.util.TextUtils;
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.workflow.TestRunStatusWorkflow;
import com.soldara.raven.workflow.TestRunStatusWorkflowProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

/**
 * Only GET, POST and DELETE requests reach this action. Webwork fills the key fields from request
 * parameters through the public setters before an entry point runs, so every do method starts from
 * those raw keys. Most other fields hold nothing until initialize and doDefault have run in order.
 */
@SupportedMethods(value = {RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayTestRunAction extends AbstractIssueSelectAction {
    private static final Logger LOG = LoggerFactory.getLogger(XrayTestRunAction.class);

    private static final long serialVersionUID = -9004588121783803410L;
    // View name that initialize returns when the license status is not valid. Each entry point
    // returns it unchanged, so the page shows the license error instead of the execution screen.
    private static final String LICENSE_ERROR_VIEW = "license_error";
    // Renderer type compared against the Test Path field's layout item in initTestDetails. A match
    // means the generic definition is shown as escaped plain text rather than rendered wiki
    // markup.
    private static final String JIRA_TEXT_RENDERER_KEY = "jira-text-renderer";
    private static final String HEADER_USER_AGENT = "user-agent";
    // Compared case-sensitively against the user-agent header in getUserPlatform. Any header
    // containing this text maps to PLATFORM_MAC, and everything else, including a missing header,
    // maps to PLATFORM_PC.
    private static final String MAC_OS_IDENTIFIER = "Mac";
    private static final String PLATFORM_MAC = "mac";
    private static final String PLATFORM_PC = "pc";
    // Plugin keys checked by isProblematicPluginsInstalled. If any listed plugin is enabled,
    // shouldCleanNosyEventHandlers is set for the page.
    private static final String[] PROBLEMATIC_PLUGIN_KEYS = {
            "com.thed.zephyr.je"
    };

    private final TestRunManager testRunManager;
    private final TransportBeanFactory beanFactory;
    private final IssueManager issueManager;
    // Obtained once from the provider in the constructor. initTestStatusTransitions uses it to
    // list the statuses the current run may move to.
    private final TestRunStatusWorkflow statusWorkflow;
    private final I18nHelper i18n;
    private final IssueTypeMappingManager issueTypeMappingManager;
    private final LicenseService licenseService;
    private final RavenIssueTypeService issueTypeService;
    private final RavenConfiguration config;
    private final IssueLinkManager issueLinkManager;
    private final TestStatusManager statusManager;
    private final TestStepStatusManager testStatusManager;
    private final JiraAuthenticationContext authContext;
    private final JiraBaseUrls jiraBaseUrls;
    private final IssueLinkBeanFactory issueLinkBeanFactory;
    private final UserManager userManager;
    private final RemoteIssueLinkService remoteIssueLinkService;
    private final PermissionService permissionService;
    private final RemoteIssueService remoteIssueService;
    private final ApplicationProperties applicationProperties;
    private final FieldLayoutManager fieldLayoutManager;
    private final RavenUserPreferences ravenUserPreferences;
    private final PluginAccessor pluginAccessor;
    private final RavenIssueLinkManager ravenIssueLinkManager;
    private final RavenTestRunWikiRendererService ravenTestRunWikiRendererService;
    private final TestRunCustomFieldsValidationService testRunCustomFieldsValidationService;
    private final DefaultRendererManager defaultRendererManager;
    private final DatasetService datasetService;
    private final TestExampleResultRepository testExampleResultRepository;
    private final SidebarRenderer sidebarRenderer;
    private final CucumberDefinitionManager cucumberDefinitionManager;

    // fields initialized in action.
    private boolean isTestExecution;
    // Raw keys taken from the request. validateParameters checks them, and initializeParameters
    // turns them into testExecIssue and testIssue; doExecute also copies them into its redirect
    // URL.
    private String testExecIssueKey;
    private String testIssueKey;
    
    private Issue testExecIssue;
    // Optional plan key. When set, getAssociatedTestPlans moves that plan to the front of
    // testPlanList, and doExecute carries the key into the redirect.
    private String testPlanIssueKey;
    private Issue testIssue;
    private String preCondType;
    private String descriptionValue;
    private String testDefinition;
    private String scenarioType;
    private String testType;
    private String testTypeName;
    private Project project;
    private ApplicationUser assignee;
    private ApplicationUser executedByUser;
    private String revision;
    private TestVersion testVersion;
    private TestRun testRun;
    private String startDate;
    private String finishDate;
    private WikiFieldBean comment;
    // Type flags set by initTestDetails from the run context. The tested enum values do not
    // overlap, so at most one of manual, cucumber and generic is true, and all three stay false
    // for any other type.
    private boolean isManualTest;
    private boolean isCucumberTest;
    private boolean isCucumberInViewCompatibilityMode;
    private boolean isGenericTest;
    // True only for a cucumber test whose scenario type is a scenario outline; it is never set for
    // other test types.
    private boolean isScenarioOutline;
    private boolean isExamplesEditable;
    // modified is true when the run's stored memento differs from the test issue; modifiedTestType
    // is true when the run's test type differs from its test version. doDefault computes both.
    private boolean modified;
    private boolean modifiedTestType;
    // In initTestDetails this is true for a generic test with any run results, and for a cucumber
    // test with more than one result or when the view is in compatibility mode. For manual tests
    // it stays false.
    private boolean hasMultipleResults;
    private boolean hasExampleResults;
    private boolean hasResults;
    private boolean hasIterations;
    private boolean canSetRequirementStatus;
    private boolean canAssign;
    private boolean canEditTestExec;
    private boolean canAssignTestRunByConfig;
    // Set from testRunManager.isRestricted in doDefault; canEditTestRun is assigned its negation
    // right after.
    private boolean readonly;
    private boolean canEditTestRun;
    private boolean testRunArchived;
    private boolean restrictTestExecutionToAssignee;
    private boolean limitedTestCellHeight;
    private boolean requiresExperimentalDialog2;
    // Set in doDefault from isProblematicPluginsInstalled and exposed to the page.
    private boolean shouldCleanNosyEventHandlers;
    private boolean shouldShowStepDefects;
    private boolean shouldShowStepEvidence;
    private boolean shouldShowEmbeddedEvidence;
    private List<RequirementStatus> requirementStatuses;
    private List<RequirementStatusBean> requirementStatusBeanList;
    private String previousTestKey;
    private String nextTestKey;
    private List<ApplicationLinkBean> appLinks;
    // Starts as "1", but initTestDetails overwrites it on every doDefault with the id of the first
    // mapped issue type, or with an empty string when no type is mapped.
    private String numericIssueType = "1";
    private MessageBean evaluation;
    private MessageBeanHiddenMessage parserError;
    // Read from the test execution's environments custom field. It stays null when that custom
    // field cannot be found.
    private Set<String> testEnvironments;
    private boolean hasEmptyRequiredCfs;
    private boolean hasDataset;

    // Only the statuses the workflow allows for the current run. By contrast, statuses holds every
    // run status and is filled in initializeStatuses.
    private List<TestRunStatus> transitions;
    private TestRunStatus status;
    private String statusTitle;
    private List<TestRunStatus> statuses;
    private List<TestStepStatus> stepStatuses;
    private List<NativeTestRunStatus> exampleStatuses;

    private List<IssueLinkJsonBean> testIssueLinks;
    private List<RemoteIssueLinkBean> testRemoteIssueLinkBeans;
    // Test plans linked to both the test and the execution, with the requested plan, if any, moved
    // to index 0.
    private List<Issue> testPlanList;

    // Set as a side effect of getNeighbourTestKeys from the filter search. It tells the page
    // whether previous/next navigation runs over a filtered list of runs.
    private boolean filtersActive;
    private boolean canEditTestRunDates;
    private boolean isTestRunTimeTrackingEnabled;
    private boolean canEditTimeTrackingValue;
    private String jiraDateTimePickerFormat;
    private String time12Or24;
    private boolean showXEAExecutionLink;
    private String jiraEncodedBaseUrl;
    private Integer testVersionId;
    private boolean isJiraTimeTrackingEnabled;
    // Validation computed in initializeParameters. getTestCallValidationMessages prefers it to the
    // stored results and only reads stored results when this field holds no test call result.
    private TestRunValidationResults testRunValidationResults;

    private ArchivableEntityFilter archivableEntityFilter;
    private TestVersionManager testVersionManager;
    private DatasetManager datasetManager;
    private DatasetMementoService datasetMementoService;
    private TimeTrackingConfiguration timeTrackingConfiguration;

    // Stores the injected services. The workflow is taken once from the provider, and a
    // DefaultRendererManager is built locally from the plugin accessor rather than injected.
    public XrayTestRunAction(TestRunManager testRunManager,
                             TransportBeanFactory beanFactory,
                             IssueManager issueManager,
                             TestRunStatusWorkflowProvider provider,
                             I18nHelper i18n, 
                             IssueTypeMappingManager issueTypeMappingManager,
                             LicenseService licenseService,
                             RavenIssueTypeService issueTypeService,
                             RavenConfiguration config,
                             UserManager userManager,
                             TestStatusManager statusManager,
                             TestStepStatusManager testStatusManager,
                             IssueLinkManager issueLinkManager,
                             JiraAuthenticationContext authContext,
                             JiraBaseUrls jiraBaseUrls,
                             RemoteIssueLinkService remoteIssueLinkService,
                             IssueLinkBeanFactory issueLinkBeanFactory,
                             PermissionService permissionService,
                             RemoteIssueService remoteIssueService,
                             ApplicationProperties applicationProperties,
                             FieldLayoutManager fieldLayoutManager,
                             RavenUserPreferences ravenUserPreferences,
                             TestExampleResultRepository testExampleResultRepository,
                             PluginAccessor pluginAccessor,
                             RavenIssueLinkManager ravenIssueLinkManager,
                             RavenTestRunWikiRendererService ravenTestRunWikiRendererService,
                             TestRunCustomFieldsValidationService testRunCustomFieldsValidationService,
                             DatasetService datasetService,
                             SidebarRenderer sidebarRenderer,
                             CucumberDefinitionManager cucumberDefinitionManager,
                             TestVersionManager testVersionManager,
                             DatasetManager datasetManager,
                             DatasetMementoService datasetMementoService,
                             ArchivableEntityFilter archivableEntityFilter,
                             TimeTrackingConfiguration timeTrackingConfiguration) {

        this.testRunManager = testRunManager;
        this.beanFactory = beanFactory;
        this.issueManager = issueManager;
        this.statusWorkflow = provider.getWorkflow();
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
        this.fieldLayoutManager = fieldLayoutManager;
        this.ravenUserPreferences = ravenUserPreferences;
        this.testExampleResultRepository = testExampleResultRepository;
        this.pluginAccessor = pluginAccessor;
        this.ravenIssueLinkManager = ravenIssueLinkManager;
        this.ravenTestRunWikiRendererService = ravenTestRunWikiRendererService;
        this.testRunCustomFieldsValidationService = testRunCustomFieldsValidationService;
        // initDescriptionParameters uses this manager to find the renderer configured for the test
        // issue's description field.
        this.defaultRendererManager = new DefaultRendererManager(pluginAccessor);
        this.datasetService = datasetService;
        this.sidebarRenderer = sidebarRenderer;
        this.cucumberDefinitionManager = cucumberDefinitionManager;
        this.testVersionManager = testVersionManager;
        this.archivableEntityFilter = archivableEntityFilter;
        this.datasetManager = datasetManager;
        this.datasetMementoService = datasetMementoService;
        this.timeTrackingConfiguration = timeTrackingConfiguration;
    }

    @RuntimeMethodFlag
    public String doDefault() throws UnsupportedEncodingException {
        // Renders the execution screen. It runs initialize, then fills every display field, and
        // returns "success", "error" or the redirect or license view from the checks.
        LOG.info("Entered the execution 'default' action");
        // A non-null result is a login redirect, "error" or the license view, and it is returned
        // unchanged. After a null result, testExecIssue, testIssue and testRun are all set.
        String redirect = initialize();
        if ( redirect != null ) {
            LOG.info("Default action: Error on 'initialize'");
            return redirect;
        }

        // Looks the run up again from the two issues that initializeParameters already resolved;
        // the rest of this method reads this reference.
        testRun = testRunManager.findTestRun(testExecIssue, testIssue);
        // The revision stays null when the revision custom field is not found.
        CustomField testRevisionCF = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
        if (testRevisionCF != null) {
            revision = (String) testExecIssue.getCustomFieldValue(testRevisionCF);
        }
        redirect = initTestDetails();
        if ( redirect != null ) {
            LOG.info("Default action: Error on 'initTestDetails'");
            return redirect;
        }
        initDescriptionParameters();

        // The result covers only the listed plugin keys. If the check throws for an illegal key,
        // it reports false.
        this.shouldCleanNosyEventHandlers = isProblematicPluginsInstalled();

        this.canEditTestRunDates = config.isEditTestRunDatesEnabled();
        this.jiraDateTimePickerFormat = DateTimeFormatUtils.getDateTimeFormat();
        this.time12Or24 = DateTimeFormatUtils.getTimeFormat();
        this.canAssign = permissionService.canAssign(testExecIssue);
        this.canEditTestExec = permissionService.canEditTestExec(testExecIssue);
        this.canAssignTestRunByConfig = permissionService.canAssignTestRunByConfig(testExecIssue);
        this.restrictTestExecutionToAssignee = config.isRestrictTestExecutionToAssignee();
        // Archive state, restriction and custom field validity all come from the run loaded above;
        // hasEmptyRequiredCfs is true when validation fails.
        this.testRunArchived = archivableEntityFilter.isArchived(testRun);
        this.readonly = testRunManager.isRestricted(testExecIssue, testIssue, testRun);
        this.canEditTestRun = !readonly;
        this.hasEmptyRequiredCfs = !testRunCustomFieldsValidationService.isValid(testRun);
        this.requiresExperimentalDialog2 = PluginUtil.requiresExperimentalDialog2();
        this.isJiraTimeTrackingEnabled = timeTrackingConfiguration.enabled();
        this.isTestRunTimeTrackingEnabled = config.isTestRunTimeTrackingEnabled();
        this.canEditTimeTrackingValue = config.isCanEditTimeTrackingValue();

        final CustomField testEnvironmentsCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
        if (testEnvironmentsCF != null) {
            this.testEnvironments = (Set<String>) testExecIssue.getCustomFieldValue(testEnvironmentsCF);
        }

        this.limitedTestCellHeight = config.isLimitedTestCellHeight();
        // The assignee comes from the manager, while the executing user is resolved from the key
        // stored on the run. That user is left null when no key is stored.
        this.assignee = testRunManager.getAssignee2(testRun);
        if (testRun.getUser() != null && StringUtils.isNotEmpty(testRun.getUser())) {
            // The EvenWhenUnknown lookup still yields a user object for a key that no longer
            // matches an active user, so the page can show who executed the run.
            this.executedByUser = userManager.getUserByKeyEvenWhenUnknown(testRun.getUser());
        }
        this.canSetRequirementStatus = !config.isRequirementStatusReadonly();
        // EnumSet iterates in enum declaration order, so this list follows the declaration order
        // of RequirementStatus, not the order written here. toArray allocates a new array of four
        // because the two-slot array is too small.
        this.requirementStatuses = Arrays.asList(EnumSet.of(RequirementStatus.OK, RequirementStatus.NOK, RequirementStatus.NOTRUN, RequirementStatus.UNKNOWN).toArray(new RequirementStatus[2]));
        // One bean per status, holding its name, label and colour; getRequirementStatusBeanList
        // turns these into JSON for the page.
        this.requirementStatusBeanList = requirementStatuses.stream()
                .map(reqStatus -> new RequirementStatusBean(reqStatus.name(), reqStatus.getLabel(), reqStatus.getColor()))
                .collect(Collectors.toList());
        // Keeps the comment both raw, for editing, and rendered to HTML through the run-aware wiki
        // renderer, for display.
        this.comment = new WikiFieldBean(testRun.getComment(), TextUtils.renderWikiFieldToHTML(testRun.getComment(), testRun, ravenTestRunWikiRendererService));

        // Also sets filtersActive as a side effect, so this call must stay before anything that
        // reads that flag.
        Pair<String, String> neighbourTestKeys = getNeighbourTestKeys(testRun);
        this.previousTestKey = neighbourTestKeys.getLeft();
        this.nextTestKey = neighbourTestKeys.getRight();

        EvaluationLicense evalLicence = licenseService.getEvaluationLicense();
        // The evaluation banner is built only when an evaluation license exists and is active;
        // otherwise evaluation stays null.
        if ( evalLicence != null && evalLicence.isActive() ) {
            evaluation = new MessageBean(
                    i18n.getText("raven-license.warning.evaluation.label"),
                    i18n.getText("raven-license.warning.evaluation.description", evalLicence.getDaysRemaining()),
                    MessageBean.MessageSeverity.INFO);
        }
        // The status title key is built from the lowercased status name. For example, a status
        // named "PASS" gives the key view-issue-testexec-tests-section.progressbar.pass.
        status = statusManager.getTestRunStatus(testRun.getStatus());
        statusTitle = i18n.getText("view-issue-testexec-tests-section.progressbar." + status.getName().toLowerCase());
        
        if ( isManualTest && NativeTestRunStatus.TODO.equals(status) ) {
            // TO-DO testruns (manual tests) are considered started
            testRunManager.startTestRun(testRun, new Date());
        }
        
        // Each date is formatted for the date-time picker only when present; a missing date stays
        // null.
        startDate = testRun.getStartDate() != null ? RavenDateFormatter.getInstance().formatDateTimePicker(testRun.getStartDate()) : null;
        finishDate = testRun.getFinishDate() != null ? RavenDateFormatter.getInstance().formatDateTimePicker(testRun.getFinishDate()) : null;
        
        // Transitions are computed only after the possible start call above, from the run's state
        // at that point.
        initTestStatusTransitions();
        // validateParameters already checked that this lookup does not throw for the run's version
        // id, so the version and its id can be read directly.
        this.testVersion = testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
        this.testVersionId = testVersion.getID();
        modified = testRunManager.hasMementoChanged(testRun, testIssue);
        // Compares the run against the version just loaded, so it must follow the testVersion
        // assignment.
        modifiedTestType = testRunManager.isTestTypeChanged(testRun, testVersion);
        appLinks = new ArrayList<>();
        // The first entry always stands for this Jira instance, with an empty id and URLs and the
        // primary flag set, ahead of the configured application links.
        appLinks.add(new ApplicationLinkBean("", applicationProperties.getString("jira.title"), 
                                             "", "", true));
        // Adds one bean per configured application link, copying its id, name, display URL, RPC
        // URL and primary flag.
        appLinks.addAll(Lists.newArrayList(Iterables.transform(remoteIssueService.getApplicationLinks(), new Function<ApplicationLink,ApplicationLinkBean>(){

            @Override
            public ApplicationLinkBean apply(ApplicationLink input) {
                return new ApplicationLinkBean(input.getId().get(), input.getName(), 
                                               input.getDisplayUrl().toString(), 
                                               input.getRpcUrl().toString(), 
                                               input.isPrimary());
            }
            
        })));

        // URL-encodes the base URL as UTF-8 so it can travel as a single query parameter; ':' and
        // '/' become %3A and %2F.
        jiraEncodedBaseUrl = URLEncoder.encode(jiraBaseUrls.baseUrl(), StandardCharsets.UTF_8.toString());

        // Checks whether a dataset exists for this run as a test-run entity; if the result reports
        // errors, the page ends in the "error" view.
        ServiceResultBean<Boolean> serviceResult = ServiceResultBean.success(datasetService.datasetExists(testRun.getID(), DatasetEntityType.TEST_RUN));
        if (serviceResult.hasErrors()) {
            LOG.error("Error checking if test run has datasets: {}", serviceResult.getErrorMessages());
            return "error";
        }

        this.hasDataset = serviceResult.getResult();

        LOG.info("Execution 'default' action finished with result: 'success'");
        return  "success";
    }

    private boolean isProblematicPluginsInstalled() {
        // True as soon as any listed key is enabled. An IllegalArgumentException from the accessor
        // is logged and makes the whole check false, even if another key would have matched.
        try {
            return Arrays.stream(PROBLEMATIC_PLUGIN_KEYS)
                    .anyMatch(pluginKey -> this.pluginAccessor.isPluginEnabled(pluginKey));
        } catch (IllegalArgumentException e) {
            LOG.warn("Illegal plugin key", e);
            return false;
        }
    }

    private void initTestStatusTransitions() {
        // Copies the workflow's allowed statuses for the current run into a mutable list; testRun
        // must already be set.
        transitions = Lists.newArrayList(statusWorkflow.getAllowedStatuses(testRun));
    }

    // Exposed to the view under the key sidebarHtml. It uses the project that initializeParameters
    // set through setSelectedProject.
    @ActionViewData(key = "sidebarHtml")
    public String getSidebarHtml() {
        return sidebarRenderer.renderSidebar("", getSelectedProject());
    }

    /**
     * Initialize parameters related to the test (Test type, definition, etc.).
     * 
     * @return <code>null</code> if no error occurred or an error string
     */
    private String initTestDetails()
    {
        // A null context, meaning the test and run cannot be resolved into a type, ends
        // initialization with the "error" view.
        TestRunContext context = TestRunContext.create(testIssue, testRun);
        if (context == null) {
            return "error";
        }
        testType = context.getTypeName();
        isManualTest = (context.getTestType() == TestType.MANUAL);
        isCucumberTest = context.getTestType() == TestType.CUCUMBER;
        // GENERIC, OTHER and NONE all count as generic, so they share the definition rendering
        // below.
        isGenericTest = EnumSet.of(TestType.GENERIC, TestType.OTHER, TestType.NONE).contains(context.getTestType());
        isScenarioOutline = isCucumberTest && context.getScenarioType() == ScenarioType.SCENARIO_OUTLINE;
        isExamplesEditable = !config.isExamplesReadonly();
        // The link is shown only when the configuration enables it and the type is GENERIC, OTHER
        // or MANUAL; cucumber tests never get it.
        showXEAExecutionLink = shouldShowXEAExecutionLink(context.getTestType());
        testTypeName = testRunManager.getTestTypeName(testRun, context);

        List<IssueType> issueTypes = issueTypeMappingManager.getIssueTypes();
        // An empty mapping list leaves an empty string instead of the field default of "1".
        numericIssueType = !issueTypes.isEmpty() ? issueTypes.get(0).getId() : "";

        // Iterations count only when the memento service reports more than zero.
        hasIterations = datasetMementoService.countIterations(testRun) > 0;
        hasExampleResults = testRunManager.hasExampleResults(testRun);
        hasResults = testRunManager.hasTestRunResults(testRun);
        
        // The generic branch renders the test definition and checks for results. The cucumber
        // branch reads the scenario and chooses compatibility mode. Other types, such as manual,
        // set neither testDefinition nor hasMultipleResults.
        if (isGenericTest)
        {
        	// Verify field layout for Test Path field renderer
        	FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(testIssue.getProjectObject(), testIssue.getIssueTypeId());
        	// The monospace form applies when the test issue's field layout has an item whose
        	// field name matches the Test Path field and whose renderer is the plain text
        	// renderer.
        	boolean useMonospaceFont = fieldLayout.getFieldLayoutItems().stream().filter(field -> field.getOrderableField().getName().equals(CustomFieldKey.TEST_PATH.getFieldName())
        			&& JIRA_TEXT_RENDERER_KEY.equals(field.getRendererType())).findAny().isPresent();

        	if(useMonospaceFont)
        	{
        		// A missing definition falls back to the localized "none" label. Both forms then
        		// go through HTML escaping, so the plain text shows literally.
        		testDefinition = (context.getGenericDefinition() != null)
        	                   ? context.getGenericDefinition()
        	                   : getText("common.label.none");
        		testDefinition = StringEscapeUtils.escapeHtml(testDefinition);
        	} else
        	{
        		// Without the plain text renderer, the definition, or the "none" label, is
        		// rendered as wiki markup in the test issue's render context.
        		testDefinition = TextUtils.renderWikiFieldToHTML(
                        (context.getGenericDefinition() != null) ? context.getGenericDefinition() : getText("common.label.none"),
                        testIssue.getIssueRenderContext());
        	}
            hasMultipleResults = !testRunManager.getRunResults(testRun).isEmpty();
        } else
        if (isCucumberTest)
        {
            // scenarioType keeps the scenario type's string value for the page, and a missing
            // cucumber definition becomes an empty string rather than null.
            scenarioType = context.getScenarioType().getValue();
            testDefinition = (context.getCucumberDefinition() != null) 
                           ? context.getCucumberDefinition()
                           : "";
            List<TestRunResult> results = testRunManager.getRunResults(testRun);

            // Compatibility mode applies if either check below holds; the second check swallows
            // its own errors and reports false.
            isCucumberInViewCompatibilityMode = verifyIfViewMustBeInCompatibilityMode(results) || verifyIfCameFromBehaveImport(results, testRun);
            // Compatibility mode alone makes hasMultipleResults true. A single result outside
            // compatibility mode leaves it false.
            hasMultipleResults = results.size() > 1 || isCucumberInViewCompatibilityMode;
        }
        return null;
    }

    private boolean shouldShowXEAExecutionLink(TestType testType) {
        return config.isXeaExecutionLinkEnabled()
                &&
                EnumSet.of(TestType.GENERIC, TestType.OTHER, TestType.MANUAL).contains(testType);
    }

    /**
     * Verify if the View should enter in compatibility mode, based on the results.
     * 
     * @param results the used Test Run results
     * @return whether the View should load in compatibility mode
     */
    private boolean verifyIfViewMustBeInCompatibilityMode(List<TestRunResult> results) {
        // True if, for any result, the run's example results are empty, or every example has a run
        // result, zero duration and no steps. An empty results list gives false, because anyMatch
        // finds nothing.
        return results.stream()
                .map(r -> testExampleResultRepository.findByTestRun(r.getTestRun()))
                .anyMatch(examples ->
                examples.isEmpty() ||
                        examples.stream().allMatch(exampleResult -> exampleResult.getTestRunResult() != null
                                && exampleResult.getDuration() == 0
                                && !(ArrayUtils.isNotEmpty(exampleResult.getTestExampleSteps()))));
    }

    /**
     * Verify if a given scenario was imported via Behave tool
     * 
     * @param results 		the test Run results
     * @param testRun 		the test run
     * 
     * @return 				true if was imported 
     *                     	false otherwise
     */
    private boolean verifyIfCameFromBehaveImport(List<TestRunResult> results, TestRun testRun) {
    	// Any exception from the checks below is logged, and the method falls through to false.
    	try {
    		return !(testRun.getStatus() == NativeTestRunStatus.TODO.getId())
    				&& !results.isEmpty()
    				&& results.stream()
    						.map(r -> testExampleResultRepository.findByTestRun(r.getTestRun()))
    						.anyMatch(examples ->
    				           (	!examples.isEmpty()
    						   	&& examples.stream().allMatch(exampleResult -> Boolean.TRUE.equals(ArrayUtils.isEmpty(exampleResult.getTestExampleSteps())))
    						   	&& 	examples.stream().noneMatch(exampleResult -> exampleResult.getStatus() == testRun.getStatus())
    						    )
    						);
		} catch (Exception e) {
			LOG.error("Error to process verifyIfCameFromBehaveImport", e);
		}
    	
		return false;
	}

    /**
     * Initialize description parameters of an issue
     */
    private void initDescriptionParameters() {
        // descriptionValue stays null when the test issue, its key or its description is missing.
        if (testIssue != null && testIssue.getKey() != null) {
            if (testIssue.getDescription() != null) {
                // Uses the renderer configured for the description field in the test issue's
                // layout. If the layout is null or no renderer is found, Optional.map yields empty
                // and the description is rendered as wiki markup instead.
                this.descriptionValue =
                        Optional.ofNullable(fieldLayoutManager.getFieldLayout(testIssue.getProjectObject(), testIssue.getIssueTypeId()))
                                .map(fieldLayout -> fieldLayout.getFieldLayoutItem("description"))
                                .map(this.defaultRendererManager::getRendererForField)
                                .map(rendererPlugin -> rendererPlugin.render(testIssue.getDescription(), testIssue.getIssueRenderContext()))
                                .orElseGet(() -> TextUtils.renderWikiFieldToHTML(testIssue.getDescription(), testIssue.getIssueRenderContext()));
            }
        }
    }

    private Pair<String, String> getNeighbourTestKeys(TestRun testRun) {
        // With no logged-in user, null is passed on as the user for reading saved filter
        // preferences.
        ApplicationUser user = UserUtil.getLoggedInUserOpt().orElse(null);
        // Searches the execution's runs with the user's saved filter. The left side is the ordered
        // run list and the right side tells whether filters were applied.
        Pair<List<TestRun>, Boolean> pair = testRunManager.searchTestRunsByFilter(
            testExecIssue,
            ravenUserPreferences.getTestRunFilter(user, testExecIssue.getId()));
        filtersActive = pair.getRight();
        List<TestRun> testRuns = pair.getLeft();
        String prev = null;
        String next = null;

        // idx is -1 when the current run is outside the filtered list. prev then stays null, and
        // next becomes the first run of the list, since sublist(0, size) covers every run.
        int idx = testRuns.indexOf(testRun);

        // Users who can execute may step to any neighbour; others may only step to runs that have
        // started.
        boolean canExecute = permissionService.canExecute(testExecIssue);

        if ( idx > 0 ) {
            Optional<TestRun> prevTestRun;
            // The last matching run before idx is the previous one. For example, with runs [A, B,
            // C, D] and current C, the candidates are [A, B]; an executor gets B, and a viewer for
            // whom only A has started gets A.
            List<TestRun> prevTestRuns = testRuns.subList(0, idx);
            if (canExecute) {
                prevTestRun = prevTestRuns.stream().reduce((first, second) -> second);
            } else {
                prevTestRun = prevTestRuns.stream().filter(TestRunUtil::hasStarted).reduce((first, second) -> second);
            }
            if ( prevTestRun.isPresent() ) {
                // The neighbour's key comes from its test issue, so the page can link to that test
                // within the same execution.
                prev = issueManager.getIssueObject( prevTestRun.get().getTestIssueId() ).getKey();
            }
        }
        if ( idx < testRuns.size()-1 ) {
            Optional<TestRun> nextTestRun;
            // The first matching run after idx is the next one. With [A, B, C, D] and current B,
            // the candidates are [C, D], giving C for an executor or the first started one for
            // others.
            List<TestRun> nextTestRuns = testRuns.subList(idx+1, testRuns.size());
            if (canExecute) {
                nextTestRun = nextTestRuns.stream().findFirst();
            } else {
                nextTestRun = nextTestRuns.stream().filter(TestRunUtil::hasStarted).findFirst();
            }
            if ( nextTestRun.isPresent() ) {
                next = issueManager.getIssueObject( nextTestRun.get().getTestIssueId() ).getKey();
            }
        }
        return Pair.of(prev, next);
    }

    private String getFWDRequestURI() throws UnsupportedEncodingException
    {
        // Rebuilds the path and query of the current request so that login can return here; the
        // query is appended only when present.
        String destination = request.getServletPath();
        if ( request.getQueryString() != null ) {
        	destination += ("?" + request.getQueryString());
        	        }
        // Encoded so that the '?' and '&' of the saved path do not split the login URL's own query
        // string.
        return URLCodec.encode(destination);
    }

    @RuntimeMethodFlag
    @Override
    protected String doExecute() {
        // Never renders a view itself. It redirects to the default action and carries the
        // execution, test and plan keys that were given.
        LOG.info("Entered the execution action. Redirecting to the 'default' action...");
        String baseUrl = "/secure/XrayExecuteTest!default.jspa";
        // The test and plan keys are added only when the execution key is present, because they
        // are appended with '&' after its '?'.
        if (testExecIssueKey != null) {
            baseUrl += "?testExecIssueKey=" + testExecIssueKey;
            if (testIssueKey != null) {
                baseUrl += "&testIssueKey=" + testIssueKey;
            }
            if (testPlanIssueKey != null) {
                baseUrl += "&testPlanIssueKey=" + testPlanIssueKey;
            }
        }
        return getRedirect(baseUrl);
    }

    private void validateParameters() {
        // Only the first missing key is reported; the test key is checked only after the execution
        // key is present.
        if (testExecIssueKey == null) {
            addErrorMessage(i18n.getText("view-issue-testexec-tests-section.error.test-exec-key-missing"));
        } else if (testIssueKey == null) {
            addErrorMessage(i18n.getText("view-issue-testexec-tests-section.error.test-issue-key-missing"));
        } else {
            // The issue lookups here use locals, so they set nothing; initializeParameters repeats
            // them after validation passes.
            MutableIssue testExecIssue = issueManager.getIssueObject(testExecIssueKey);
            if (testExecIssue != null && (issueTypeService.isIssueOfType(testExecIssue, RavenIssueType.TESTEXECUTION) 
                                          || issueTypeService.isIssueOfType(testExecIssue, RavenIssueType.SUBTASKTESTEXECUTION))) {
                // Both the plain and the sub-task execution type are accepted above, but
                // isTestExecution is true only for the plain type.
                isTestExecution = issueTypeService.isIssueOfType(testExecIssue, RavenIssueType.TESTEXECUTION);
                MutableIssue testIssue = issueManager.getIssueObject(testIssueKey);
                // The test issue must resolve to the TEST type; anything else reports
                // test-not-found with the given key.
                if (testIssue != null && issueTypeService.getIssueTypeDef(testIssue.getIssueType()) == RavenIssueType.TEST) {
                    TestRun r = testRunManager.findTestRun(testExecIssue, testIssue);
                    if (r == null) {
                        addErrorMessage(i18n.getText("view-issue-testexec-tests-section.error.test-exec-not-contains-key"));
                    } else {
                        // A run that has not started and that the user is not allowed to execute
                        // is refused; started runs skip this check.
                        if (r.getStartDate() == null && !testRunManager.isAllowedToExecute(r)) {
                            addErrorMessage(i18n.getText("raven-admin-config.general.restricted-to-assignee.title"));
                        }
                        // The version lookup throws IllegalArgumentException when no version
                        // matches the run's version id. The error names the run id and test key,
                        // and it may be added beside the restriction error above.
                        try{
                            testVersionManager.getTestVersion(r.getTestVersionId(), testIssue);
                        }catch(final IllegalArgumentException e){
                            addErrorMessage(i18n.getText("test-version-not-found-for-test-run-and-test", String.valueOf(r.getID()), testIssue.getKey()));
                        }
                    }
                } else {
                    addErrorMessage(i18n.getText("view-issue-testexec-tests-section.testnotfound", testIssueKey));
                }
            } else {
                addErrorMessage(i18n.getText("view-issue-testexec-tests-section.testexecnotfound", testExecIssueKey));
            }
        }
    }

    /**
     * Initialize action (check parameters, permissions, license, etc.).
     *
     * @return <code>null</code> if no error occurred or an error string
     */
    private String initialize() throws UnsupportedEncodingException {
        ApplicationUser loggedInUser = getLoggedInUser();
        // An anonymous user is redirected to login with the current request as its destination,
        // before any parameter is read.
        if (loggedInUser == null) {
            String destination = getFWDRequestURI();
            return getRedirect("/login.jsp?permissionViolation=true&os_destination=" + destination);
        } else {
            // Statuses load first so that the page has them even when later steps add errors.
            initializeStatuses();
            initializeParameters();
            // Link loading runs even if validation added errors; in that case its failures are
            // only logged, and the error check below returns "error".
            try {
                initializeIssueLinks();
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
            // Covers errors added by validateParameters and anything else collected so far.
            if ( hasAnyErrors() ) {
                return "error";
            }
            try {
                // The superclass check signals a missing or forbidden issue by throwing; both
                // exceptions end in the "error" view.
                assertIssueIsValid();
                if (!permissionService.canBrowse(testExecIssue)) {
                    addErrorMessage(i18n.getText("execute-test-action.user.permission.browse.error",
                            loggedInUser.getDisplayName()));
                    return "error";
                } else if (testRun != null && TestRunUtil.hasNotStarted(testRun) && (!permissionService.canExecute(testExecIssue))) {
                    addErrorMessage(i18n.getText("execute-test-action.user.permission.execute.error",
                            loggedInUser.getDisplayName()));
                    return "error";
                }
            } catch (IssueNotFoundException e) {
                return "error";
            } catch (IssuePermissionException e1) {
                return "error";
            }
            // The license check runs last, after the permission checks, so its view is returned
            // only to users who have passed them.
            LicenseStatus status = licenseService.getLicenseStatus();
            if ( !status.isValid() ) {
                addErrorMessage(status.getMessage());
                return LICENSE_ERROR_VIEW;
            }
        }
        return null;
    }

    /**
     * Initialize parameters (Test Exec and Test issues, etc.).
     */
    private void initializeParameters() {
        // Every step below depends on validation passing; on errors this method leaves all issue
        // and run fields unset.
        validateParameters();
        if ( !hasAnyErrors() ) {
            this.testExecIssue = issueManager.getIssueObject(testExecIssueKey);
            this.testIssue = issueManager.getIssueObject(testIssueKey);
            this.testRun = testRunManager.findTestRun(testExecIssue, testIssue);
            // Throws if the run is null, although validateParameters has already reported a
            // missing run as an error.
            Assertions.notNull("Test Run", testRun);
            TestVersion testVersion = testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
            // Only cucumber versions get a scenario outline check. A missing definition is checked
            // as an empty string, and any problem found becomes parserError.
            if (testVersionManager.isCucumberVersion(testVersion)) {
                String cucumberDefinition = cucumberDefinitionManager.getDefinitionOrDefault(testIssue.getId(), testVersion.getID())
                        .map(CucumberDefinitionBean::getValue)
                        .orElse("");
                CucumberScenarioUtils.validateScenarioOutline(testRun, cucumberDefinition)
                        .ifPresent(this::setParserError);
            }
            // Stored so that getTestCallValidationMessages can report test call problems found on
            // this request.
            this.testRunValidationResults = testRunManager.validateTestRun(testRun);
            this.project = this.testExecIssue.getProjectObject();
            // Uses the raw keys and testPlanIssueKey, so it must run after those are bound and
            // validated.
            this.testPlanList = getAssociatedTestPlans(this.testIssueKey, this.testExecIssueKey);
            
            ApplicationUser loggedInUser = getLoggedInUser();
            // Each display preference defaults to true when no user is logged in.
            shouldShowStepDefects = Optional.ofNullable(loggedInUser)
                    .map(ravenUserPreferences::getShowStepDefects)
                    .orElse(Boolean.TRUE);
            shouldShowStepEvidence = Optional.ofNullable(loggedInUser)
                    .map(ravenUserPreferences::getShowStepEvidence)
                    .orElse(Boolean.TRUE);
            shouldShowEmbeddedEvidence = Optional.ofNullable(loggedInUser)
                    .map(ravenUserPreferences::getShowEmbeddedEvidence)
                    .orElse(Boolean.TRUE);
            // The project and issue set on the superclass drive getSelectedProject for the sidebar
            // and the issue context of the base action.
            super.setSelectedProject(project);
            super.setIssueObject(this.testExecIssue);
        }
    }
    
    private TestRunPreConditionMementoBean getTestRunPreConditionMementoBean(PreCondResult testRunPreCond) {
        
    	PreCondResultBean testPreCondResultBean= new PreCondResultBean(testRunPreCond.getKey(), testRunPreCond.getSummary(), testRunPreCond.getType(), testRunPreCond.getTestRun(), testRunPreCond.getConditions());
        return Optional.ofNullable(issueManager.getIssueObject(testRunPreCond.getKey()))
                .map(preCondition -> TestRunPreConditionMementoBean
                        .createValidPreconditionBean(testPreCondResultBean, beanFactory.createAttachmentBeansFromAttachments(preCondition.getAttachments())))
                .orElseGet(() -> TestRunPreConditionMementoBean
                        .createInvalidPreconditionBean(testPreCondResultBean));
    }

    /**
     * Returns the ids of the PreCondition outward links from the current test issue that are now invalid
     * (the pre condition no longer exists).
     * The current test run must be non-null
     *
     * @return the ids of the invalid pre conditions.
     */
    private List<Long> getInvalidTestPreConditionLinks() {
        // Requires testRun and testIssue to be set. It reads the outward precondition links stored
        // for the run's test version.
        TestVersion testVersion = testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
        List<TestPreCondLink> linkedPreConditions = ravenIssueLinkManager.getOutwardPreCondLinks(testIssue, testVersion.getID());
        List<Long> invalidLinksIds = new ArrayList<>();
        for (RavenIssueLink link : linkedPreConditions) {
            // A link whose target id no longer resolves to an issue is collected by that target
            // id.
            Optional<Issue> optionalIssue = Optional
                    .ofNullable(issueManager.getIssueObject(Long.valueOf(link.getTargetIssue())));
            if (!optionalIssue.isPresent()) {
                invalidLinksIds.add(Long.valueOf(link.getTargetIssue()));
            }
        }
        return invalidLinksIds;
    }

    // Runs on each initialize, including plain page views, so links to deleted preconditions are
    // removed before the page lists links. No delete is issued when nothing is invalid.
    private void deleteInvalidPreConditionLinks(){
        List<Long> invalidTestPreConditions = getInvalidTestPreConditionLinks();
        TestVersion testVersion = testVersionManager.getTestVersion(testRun.getTestVersionId(), testIssue);
        if (CollectionUtils.isNotEmpty(invalidTestPreConditions))
            ravenIssueLinkManager.bulkDeleteOutwardTestPreCondLinks(testIssue, testVersion.getID(), invalidTestPreConditions);
    }
    
    /**
     * Initialize links with other issues for the current test.
     */
    private void initializeIssueLinks() {
        // Pruning comes first, so the link beans built below never include deleted preconditions.
        deleteInvalidPreConditionLinks();

        testIssueLinks = new ArrayList<>();
        testRemoteIssueLinkBeans = new ArrayList<>();
        // Builds the Jira issue link beans of the test issue with the application's base URLs and
        // the current authentication context.
        IssueLinksBeanBuilder builder = new IssueLinksBeanBuilder(this.getApplicationProperties(), 
                                                                  this.issueLinkManager, this.authContext, this.jiraBaseUrls,
                                                                  this.testIssue);
        testIssueLinks = builder.buildIssueLinks();
        // Each issue link is converted independently; a NullPointerException for one link is
        // logged and that link is skipped, without stopping the rest.
        if ( testIssueLinks != null ) {
            for (IssueLinkJsonBean issueLink : testIssueLinks) {
                try {
                    Optional<RemoteIssueLinkBean> remoteIssueLink = issueLinkBeanFactory.createFromJson(issueLink);
                    remoteIssueLink.ifPresent(value -> testRemoteIssueLinkBeans.add(value));
                } catch (NullPointerException e) {
                    LOG.error("Error creating Test Run issue link on execution screen", e);
                }
            }
        }
        // Remote links visible to the logged-in user are added after the issue links, so both
        // kinds end up in testRemoteIssueLinkBeans.
        for (RemoteIssueLink remoteLink : remoteIssueLinkService.getRemoteIssueLinksForIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), testIssue).getRemoteIssueLinks()) {
            Optional<RemoteIssueLinkBean> remoteIssueLinkBean = issueLinkBeanFactory.createFromRemoteLink(remoteLink);
            remoteIssueLinkBean.ifPresent(value -> testRemoteIssueLinkBeans.add(value));
        }
    }

    /**
     * Initialize possible statuses for a Test run and its steps.
     */
    private void initializeStatuses() {
        // Every run status and every step status are loaded, independent of the current run.
        statuses = statusManager.getAllStatuses();
        stepStatuses = testStatusManager.getAllStepStatuses();
        exampleStatuses = Lists.newArrayList(NativeTestRunStatus.PASS, NativeTestRunStatus.FAIL, NativeTestRunStatus.TODO);
    }

    /**
     * Reset Test run back to the initial state.
     */
    @RequiresXsrfCheck
    public String doReset() throws UnsupportedEncodingException
    {
        LOG.info("Reseting test run...");

        // The reset happens only after the same checks as the default view, so a user who is
        // refused there cannot reset either.
        String redirect = initialize();
        if (redirect != null)
        {
            return redirect;
        }

        testRunManager.resetTestRunToDefault(testRun);
        LOG.info("Test run with ID '{}' reseted.", testRun.getID());

        // Ends with the same redirect as doExecute, so the browser reloads the default view of the
        // reset run.
        return doExecute();
    }

    /**
     * Merges Test Definition into Test Run
     */
    @RequiresXsrfCheck
    public String doMerge() throws UnsupportedEncodingException
    {
        LOG.info("Merging test run...");

        String redirect = initialize();
        if (redirect != null)
        {
            return redirect;
        }

        // Reads the stored validation results for the run loaded by initialize.
        TestRunValidationResults results = testRunManager.getValidationResults(testRun);
        // A missing test call result counts as valid.
        boolean isTestRunValid = results.getTestCallValidationResult()
                .map(result -> !result.isUnsuccessful()).orElse(Boolean.TRUE);

        // A failed test call result with a localized message cancels with that message. Any other
        // case, including a failure without a message, is treated as a successful merge.
        return results.getTestCallValidationResult()
                .filter(TestCallValidationResult::isUnsuccessful)
                .flatMap(testCallValidationResult -> testCallValidationResult.getTestCallValidationMessage(i18n))
                .filter(message -> !isTestRunValid)
                .map(this::cancelMergeWithMessage)
                .orElseGet(this::confirmSuccessfulMerge);
    }

    // Writes no body: the message travels only in the custom header, with status 400 and a UTF-8
    // plain text content type, and "none" tells webwork to render no view.
    private String cancelMergeWithMessage(String message){
        HttpServletResponse response = ServletActionContext.getResponse();
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setHeader("X-Raven-Test-Run-Merge-Fail-Msg", message);
        response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        return "none";
    }

    // Returns "none" like the failure path, so callers tell the two outcomes apart only by the
    // response status.
    private String confirmSuccessfulMerge() {
        LOG.info("Test run with ID '{}' merged with new Test definition.", testRun.getID());
        return "none";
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

    // Builds fresh attachment beans from the test issue on each call; the test issue must already
    // be set.
    public Collection<AttachmentBean> getTestIssueAttachs()
    {
        return beanFactory.createAttachmentBeansFromAttachments(getTestIssue().getAttachments());
    }
    
    public void setTestExecIssueKey(String testExecIssueKey) {
        this.testExecIssueKey = testExecIssueKey;
    }
    
    public String getTestPlanIssueKey() {
        return testPlanIssueKey;
    }
    
    public void setTestPlanIssueKey(String testPlanIssueKey) {
        this.testPlanIssueKey = testPlanIssueKey;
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
    
    // Null-safe, unlike getTestVersionId's source value, which doDefault sets only after loading
    // the version.
    public String getTestVersionName() {
        return testVersion != null ? testVersion.getName() : null;
    }

    public TestVersion getTestVersion() {
        return testVersion;
    }

    public void setTestVersion(TestVersion testVersion) {
        this.testVersion = testVersion;
    }

    public TestRun getTestRun() {
        return testRun;
    }

    // Reads the run directly, so it needs initialize to have set testRun.
    public int getTestRunID() {
        return testRun.getID();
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
    
    @Override
    public Project getProjectObject() {
        return project;
    }

    public String getPreviousTestKey() {
        return previousTestKey;
    }

    public String getNextTestKey() {
        return nextTestKey;
    }

    public List<Issue> getTestPlanList() {
        return testPlanList;
    }

    public void setTestPlanList(List<Issue> testPlanList) {
        this.testPlanList = testPlanList;
    }
    
    public String getPreCondType() {
        return preCondType;
    }
    
    public void setPreCondType(String preCondType) {
        this.preCondType = preCondType;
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
    
    public String getTestTypeName() {
        return testTypeName;
    }
    
    public void setTestTypeName(String testTypeName) {
        this.testTypeName = testTypeName;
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

    public void setCucumberInViewCompatibilityMode(boolean isCucumberInViewCompatibilityMode) {
        this.isCucumberInViewCompatibilityMode = isCucumberInViewCompatibilityMode;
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

    // Needs doDefault to have built comment; before that the field is null.
    public String getCommentRaw() {
        return comment.getRaw();
    }

    public String getCommentRendered() {
        // A blank rendering, including only whitespace, is returned as an empty string.
        String rendered = comment.getRendered();
        if (StringUtils.isBlank(rendered))
            return "";
        return rendered;
    }
    
    public String getDescriptionValue() {
        return descriptionValue;
    }

    public void setDescriptionValue(String descriptionValue) {
        this.descriptionValue = descriptionValue;
    }

    public List<RemoteIssueLinkBean> getTestIssueLinkBeans() {
        return testRemoteIssueLinkBeans;
    }

    public void setTestIssueLinkBeans(final List<RemoteIssueLinkBean> testIssueLinkBeans) {
        this.testRemoteIssueLinkBeans = testIssueLinkBeans;
    }
    
    public List<IssueLinkJsonBean> getTestIssueLinks() {
        return testIssueLinks;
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

    public boolean isHasMultipleResults() {
        return hasMultipleResults;
    }

    public boolean isHasIterations() {
        return hasIterations;
    }

    public boolean isHasExampleResults()
    {
        return hasExampleResults;
    }

    public boolean isHasResults()
    {
        return hasResults;
    }

    public boolean isHasDataset() {
        return hasDataset;
    }

    public boolean isLimitedTestCellHeight() {
        return limitedTestCellHeight;
    }

    public void setCanSetRequirementStatus(boolean canSetRequirementStatus) {
        this.canSetRequirementStatus = canSetRequirementStatus;
    }

    public List<RequirementStatus> getRequirementStatuses() {
        return requirementStatuses;
    }

    // Serializes the status beans to a JSON array on each call, for the page's script.
    public String getRequirementStatusBeanList() {
        return new Gson().toJson(requirementStatusBeanList);
    }

    public boolean isCanAssign() {
        return canAssign;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isRestrictTestExecutionToAssignee() {
        return restrictTestExecutionToAssignee;
    }

    public boolean isCanSetRequirementStatus() {
        return canSetRequirementStatus;
    }

    // Each application link bean becomes its own JSON string, in list order, with this instance
    // first.
    public List<String> getAppLinks() {
        final Gson gson = new Gson();
        return Lists.newArrayList(Iterables.transform(appLinks, new Function<ApplicationLinkBean, String>() {
            @Override
            public String apply(ApplicationLinkBean bean) {
                return gson.toJson(bean);
            }
        }));
    }

    public void setAppLinks(List<ApplicationLinkBean> appLinks) {
        this.appLinks = appLinks;
    }

    public Set<String> getTestEnvironments() {
        return testEnvironments;
    }

    public void setTestEnvironments(Set<String> testEnvironments) {
        this.testEnvironments = testEnvironments;
    }

    public boolean isRequiresExperimentalDialog2() {
        return requiresExperimentalDialog2;
    }

    public void setRequiresExperimentalDialog2(boolean requiresExperimentalDialog2) {
        this.requiresExperimentalDialog2 = requiresExperimentalDialog2;
    }

    public String getTestRunAttachLinkTip() {
        // Resolves the logged-in user through the component accessor and returns that user's saved
        // tip preference.
        final JiraAuthenticationContext context = ComponentAccessor.getComponent(JiraAuthenticationContext.class);
        return ravenUserPreferences.getAttachLinkTip(context.getLoggedInUser());
    }

    public String getUserPlatform() {
        // A missing header passes null, which StringUtils.contains treats as no match, giving
        // "pc".
        String userAgent = ActionContext.getRequest().getHeader(HEADER_USER_AGENT);
        return (StringUtils.contains(userAgent, MAC_OS_IDENTIFIER)) ? PLATFORM_MAC : PLATFORM_PC;
    }

    public MessageBeanHiddenMessage getParserError() {
        return parserError;
    }

    public void setParserError(MessageBeanHiddenMessage parserError) {
        this.parserError = parserError;
    }

    public boolean canEditTestRunDates() {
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

    public boolean isShouldCleanNosyEventHandlers() {
        return shouldCleanNosyEventHandlers;
    }

    public void setShouldCleanNosyEventHandlers(boolean shouldCleanNosyEventHandlers) {
        this.shouldCleanNosyEventHandlers = shouldCleanNosyEventHandlers;
    }

    public boolean hasEmptyRequiredCfs() {
        return hasEmptyRequiredCfs;
    }

    public void setHasEmptyRequiredCfs(boolean hasEmptyRequiredCfs) {
        this.hasEmptyRequiredCfs = hasEmptyRequiredCfs;
    }

    private List<Issue> getAssociatedTestPlans(String testIssueKey, String testExecIssueKey) {
        // Starts from the plans linked to both the test and the execution.
        List<Issue> linksList = MutualTestPlansUtil.getAssociatedTestPlans(testIssueKey, testExecIssueKey, this.issueManager,
                this.ravenIssueLinkManager);

        // The requested plan is moved to index 0: for example, [P1, P2, P3] with P3 requested
        // becomes [P3, P1, P2]. A plan missing from the list is still inserted first.
        if (this.testPlanIssueKey != null) {
            MutableIssue testPlanIssue = issueManager.getIssueObject(this.testPlanIssueKey);
            linksList.remove(testPlanIssue);
            linksList.add(0, testPlanIssue);
        }

        return linksList;
    }
    
    public boolean isFiltersActive() {
        return filtersActive;
    }
    
    public void setFiltersActive(boolean filtersActive) {
        this.filtersActive = filtersActive;
    }

    public boolean canAssignTestRunByConfig() {
        return canAssignTestRunByConfig;
    }

    public void setCanAssignTestRunByConfig(boolean canAssignTestRunByConfig) {
        this.canAssignTestRunByConfig = canAssignTestRunByConfig;
    }

    public boolean getShowXEAExecutionLink() {
        return showXEAExecutionLink;
    }

    public void setShowXEAExecutionLink(boolean showXEAExecutionLink) {
        this.showXEAExecutionLink = showXEAExecutionLink;
    }

    public String getJiraEncodedBaseUrl() {
        return jiraEncodedBaseUrl;
    }

    public void setJiraEncodedBaseUrl(String jiraEncodedBaseUrl) {
        this.jiraEncodedBaseUrl = jiraEncodedBaseUrl;
    }

    public boolean isShouldShowStepDefects() {
        return shouldShowStepDefects;
    }

    public boolean isShouldShowStepEvidence() {
        return shouldShowStepEvidence;
    }

    public boolean isShouldShowEmbeddedEvidence() {
        return shouldShowEmbeddedEvidence;
    }

    // Returns the same flag as isHasDataset under a second accessor name.
    public boolean hasDataset() {
        return hasDataset;
    }

    public void setHasDataset(boolean hasDataset) {
        this.hasDataset = hasDataset;
    }

    public boolean isCanEditTestRun() {
        return canEditTestRun;
    }

    public void setCanEditTestRun(boolean canEditTestRun) {
        this.canEditTestRun = canEditTestRun;
    }

    public boolean isTestRunArchived() {
        return testRunArchived;
    }

    public void setTestRunArchived(boolean testRunArchived) {
        this.testRunArchived = testRunArchived;
    }

    public List<String> getTestCallValidationMessages() {
        // Prefers the results computed in initializeParameters and falls back to the stored
        // results for the run when that field holds no test call result.
        final Optional<TestCallValidationResult> validationResult = Optional.ofNullable(testRunValidationResults)
                .flatMap(TestRunValidationResults::getTestCallValidationResult);

        final Optional<TestCallValidationResult> savedTestCallValidationResult = validationResult.isPresent()? validationResult : getSavedTestCallValidationResult(testRun);

        // Only an unsuccessful result produces a message; a missing result counts as successful.
        final Boolean isUnsuccessful = savedTestCallValidationResult
                .map(TestCallValidationResult::isUnsuccessful)
                .orElse(Boolean.FALSE);

        if (!isUnsuccessful){
            return Collections.emptyList();
        }

        // Returns at most one message, and an empty list when the failed result yields no
        // localized text.
        return savedTestCallValidationResult
                .flatMap(testCallValidationResult -> testCallValidationResult.getTestCallValidationMessage(i18n))
                .map(Collections::singletonList)
                .orElseGet(Collections::emptyList);
    }

    // Reads the stored validation results through the manager and needs a non-null run.
    private Optional<TestCallValidationResult> getSavedTestCallValidationResult(TestRun testRun) {
        return testRunManager.getValidationResults(testRun).getTestCallValidationResult();
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    public void setTestVersionId(Integer testVersionId) {
        this.testVersionId = testVersionId;
    }

    public boolean getIsJiraTimeTrackingEnabled() {
        return isJiraTimeTrackingEnabled;
    }

    public void setJiraTimeTrackingEnabled(boolean isJiraTimeTrackingEnabled) {
        this.isJiraTimeTrackingEnabled = isJiraTimeTrackingEnabled;
    }

    public boolean isCanEditTestExec() {
        return canEditTestExec;
    }

    public void setCanEditTestExec(boolean canEditTestExec) {
        this.canEditTestExec = canEditTestExec;
    }

    public boolean getIsTestRunTimeTrackingEnabled() {
        return isTestRunTimeTrackingEnabled;
    }

    public void setTestRunTimeTrackingEnabled(boolean isTestRunTimeTrackingEnabled) {
        this.isTestRunTimeTrackingEnabled = isTestRunTimeTrackingEnabled;
    }

    // Exposes canEditTimeTrackingValue, which doDefault reads from configuration, under the
    // SetTimeTrackingValue accessor name.
    public boolean isCanSetTimeTrackingValue() {
        return canEditTimeTrackingValue;
    }

    public void setCanSetTimeTrackingValue(boolean canEditTimeTrackingValue) {
        this.canEditTimeTrackingValue = canEditTimeTrackingValue;
    }

}
