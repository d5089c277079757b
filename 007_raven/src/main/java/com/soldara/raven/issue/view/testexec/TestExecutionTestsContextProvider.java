/*
 * Builds the map of values that a view template uses to render the tests section of a test
 * execution issue. getContextMap starts from the parent provider's map and reads the issue from
 * the helper's context params. It then gathers the status bar, the test and test set issue type
 * ids, the run statuses as JSON, the user's saved filter, the keys of the runs' test issues and
 * the test run custom field values grouped by field name. It also works out the CI/CD
 * trigger-build state, then adds all of these with permission and configuration flags. The private
 * helpers turn the project's non-deleted TEST_RUN field definitions into TestRunCustomFieldBeans,
 * and these decide which custom field values are read for each run.
 */
package com.soldara.raven.issue.view.testexec;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.soldara.raven.appmigration.beans.settings.TestRunCustomFieldBean;
import com.soldara.raven.appmigration.beans.settings.TestRunFieldTestType;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestRunStatusBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.issue.view.testexec.beans.TestExecBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.CustomFieldCategory;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.notification.NotificationEvent;
import com.soldara.raven.notification.RavenNotificationSchemeManager;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.remotejobstrigger.CICDActiveConfigurationManager;
import com.soldara.raven.remotejobstrigger.CICDConfigurationManager;
import com.soldara.raven.remotejobstrigger.dto.CICDConfigurationDTO;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.statuses.TestRunStatus;
import com.soldara.raven.statuses.TestStatusManager;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Context provider built on AbstractRavenContextProvider; every collaborator is injected once and
 * held final, and the only mutable state is the trigger-build flag below.
 */
public class TestExecutionTestsContextProvider extends AbstractRavenContextProvider {

    private final TestExecBeanFactory beanFactory;
    private final RavenConfiguration config;
    private final RavenUserPreferences ravenUserPreferences;
    private final RavenIssueTypeService issueTypeService;
    private final TimeZoneManager timeZoneManager;
    private final TestStatusManager statusManager;
    private final RavenNotificationSchemeManager ravenNotificationSchemeManager;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final TestRunRepository testRunRep;

    private final CICDConfigurationManager cicdConfigurationManager;

    private final CICDActiveConfigurationManager cicdActiveConfigurationManager;

    private final TestRunService testRunService;

    private final RavenFieldManager ravenFieldManager;

    private final IssueManager issueManager;

    private final IssueService issueService;

    private final EnterpriseService enterpriseService;

    private final Gson gson;

    /**
     * Instance state rather than a local: each getContextMap call resets it and may set it, then
     * reads it in the same call to compute isTriggerBuildDisabled and the title key.
     */
    private boolean atleastOneConfigurationActive;


    /**
     * The license, permission, authentication context and i18n helper go to the parent;
     * permissionService is later read through the parent's field.
     */
    public TestExecutionTestsContextProvider(LicenseService licenseService, PermissionService permissionService, JiraAuthenticationContext context,
                                             TestExecBeanFactory beanFactory, RavenConfiguration config, RavenUserPreferences ravenUserPreferences,
                                             RavenIssueTypeService issueTypeService, TimeZoneManager timeZoneManager, TestStatusManager statusManager,
                                             RavenNotificationSchemeManager ravenNotificationSchemeManager, ArchivableEntityFilter archivableEntityFilter,
                                             TestRunRepository testRunRep, CICDActiveConfigurationManager cicdActiveConfigurationManager,
                                             CICDConfigurationManager cicdConfigurationManager, EnterpriseService enterpriseService,
                                             TestRunService testRunService, RavenFieldManager ravenFieldManager, IssueManager issueManager,
                                             IssueService issueService, I18nHelper helper) {
        super(licenseService, permissionService, context, helper);
        this.beanFactory = beanFactory;
        this.config = config;
        this.ravenUserPreferences = ravenUserPreferences;
        this.issueTypeService = issueTypeService;
        this.timeZoneManager = timeZoneManager;
        this.statusManager = statusManager;
        this.ravenNotificationSchemeManager = ravenNotificationSchemeManager;
        this.archivableEntityFilter = archivableEntityFilter;
        this.testRunRep = testRunRep;
        this.cicdActiveConfigurationManager = cicdActiveConfigurationManager;
        this.cicdConfigurationManager = cicdConfigurationManager;
        this.testRunService = testRunService;
        this.ravenFieldManager = ravenFieldManager;
        this.issueManager = issueManager;
        this.issueService = issueService;
        this.enterpriseService = enterpriseService;
        // One Gson per provider, used only to serialise the status beans into the JSON string
        // stored under "testRunStatuses".
        this.gson = new Gson();
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper helper) {
        // The parent's entries are copied in first, so the returned map holds them along with
        // everything added below.
        Map<String, Object> contextMap = super.getContextMap(user, helper);
        MapBuilder builder = MapBuilder.newBuilder();
        builder.addAll(contextMap);
        // The issue must be present in the context params; later calls such as issue.getId()
        // dereference it without a null check.
        final Issue issue = (Issue) helper.getContextParams().get("issue");
        List<String> testsKeys = new ArrayList<>();
        // The key is added only when the factory returns a bean, so the template may see no
        // "statusbar" entry at all.
        ExecStatusBarBean statusBar = beanFactory.createStatusBarBean(issue);
        if (statusBar != null) {
            builder.add("statusbar", statusBar);
        }
        // Jira issue type ids are strings; they are parsed to long, so a non-numeric id would
        // throw NumberFormatException here.
        long testTypeId = Long.parseLong(issueTypeService.getIssueType(RavenIssueType.TEST).getId());
        long testSetTypeId = Long.parseLong(issueTypeService.getIssueType(RavenIssueType.TESTSET).getId());
        // The anonymous Guava Function wraps each TestRunStatus in a TestRunStatusBean, and
        // Lists.newArrayList copies the lazy transformed view so the conversion runs once, here.
        ArrayList statuses = Lists.newArrayList(Iterables.transform(statusManager.getStatuses(), new Function<TestRunStatus, TestRunStatusBean>() {
            public TestRunStatusBean toStatusBean(@Nullable TestRunStatus status) {
                return new TestRunStatusBean(status);
            }
            @Override
            public TestRunStatusBean apply(@Nullable TestRunStatus input) {
                return toStatusBean(input);
            }
        }));
        // The stored preference is a Pair of which only the left side is used; with no stored
        // preference the value falls back to an empty string.
        String testsFilterOptions = Optional.ofNullable(ravenUserPreferences.getFilterPreference(user, issue.getId())).map(Pair::getLeft).orElse("");

        final Project projectObject = issue.getProjectObject();
        // Every run of this execution is visited below, and each one adds at most one test key and
        // one value per field.
        List<TestRun> testRuns = this.testRunRep.findByTestExecIssueId(issue.getId());
        // The field definitions are fetched once per call and reused for every run, instead of
        // being looked up per run.
        List<TestRunCustomFieldBean> tmpFields = getTestRunCustomFields(projectObject);
        Map<String,List<Object>> customFieldValuesMap = new HashMap<>();
        for (TestRun testRun : testRuns) {
            // The test issue is fetched as the current user; when the result holds no issue, the
            // run is skipped entirely, so testsKeys can be shorter than testRuns.
            com.atlassian.jira.bc.issue.IssueService.IssueResult testIssueResult = issueService.getIssue(user, testRun.getTestIssueId());
            Issue testIssue = testIssueResult.getIssue();
            if (testIssue == null) {
                continue;
            }
            testsKeys.add(testIssue.getKey());
            issueManager.getIssueObject(testRun.getTestExecIssue());
            // Values are grouped by field name, one entry per run that has a non-null result. Runs
            // without a value add nothing, so list positions need not line up with testsKeys.
            // Example: two runs, field "Env" set only on the second, gives {"Env": [value of run
            // 2]}.
            for (TestRunCustomFieldBean aFieldBean : tmpFields) {
                // The field id is a string in the bean and is parsed to long for the service call.
                ServiceResultBean testFieldValue = testRunService.getTestRunCustomField(testRun, Long.parseLong(aFieldBean.getId()));
                if(Optional.ofNullable(testFieldValue).isPresent() && Optional.ofNullable(testFieldValue.getResult()).isPresent()) {
                    List<Object> currentList = customFieldValuesMap.getOrDefault(aFieldBean.getName(), new ArrayList<>());
                    // The result is cast to the REST TestRunCustomFieldBean, a different class
                    // from the settings bean of the same simple name; any other result type throws
                    // ClassCastException.
                    currentList.add(((com.soldara.raven.beans.customfields.rest.TestRunCustomFieldBean) testFieldValue.getResult()).getValue());
                    customFieldValuesMap.put(aFieldBean.getName(),currentList);
                }
            }
        }
            // The active configuration name for the project key; it can be null or empty, and both
            // count as no active configuration.
            String activeConfig = cicdActiveConfigurationManager.getCICDActiveConfiguration(projectObject.getKey());
            List<CICDConfigurationDTO> configDTOListBeans = new ArrayList<>();
            boolean isXray = enterpriseService.isXrayEnterprise();
            // the flag describes the current project only
            atleastOneConfigurationActive=false;
            // Both the enterprise check and a non-empty active name are needed; only
            // configurations flagged active are kept. Otherwise configList stays an empty list.
            if(isXray&&Optional.ofNullable(activeConfig).isPresent()&&!activeConfig.isEmpty()) {
                atleastOneConfigurationActive=true;
                 configDTOListBeans = cicdConfigurationManager.getCICDConfigurationList(projectObject.getKey(), activeConfig).stream().filter(CICDConfigurationDTO::isActive).collect(Collectors.toList());
            }
            // Disabled when any of three holds: not enterprise, no active configuration, or no
            // runs in this execution. Example: enterprise with an active config but zero runs
            // gives true.
            boolean isTriggerBuildDisabled = !isXray || !atleastOneConfigurationActive || this.testRunRep.countByTestExecIssueId(issue.getId()) < 1;
            // The message key is picked in this order: not enterprise gives no.enterprise, no
            // active config gives no.active.config, zero runs gives no.tests, and otherwise the
            // plain trigger.build key. The run count is queried again here.
            String displayMessage = isXray? atleastOneConfigurationActive? testRunRep.countByTestExecIssueId(issue.getId()) < 1 ?"view-issue-testplan-tests-section.trigger.build.no.tests" : "view-issue-testplan-tests-section.trigger.build" : "view-issue-testplan-tests-section.trigger.build.no.active.config" : "view-issue-testplan-tests-section.trigger.build.no.enterprise" ;


        // The TEST_TYPE custom field must exist, because its id is read without a null check
        // below.
        CustomField testTypeField = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_TYPE);
        // userTimeZoneOffSet is the java.util.TimeZone offset in milliseconds for the current
        // instant, so it includes any daylight saving in effect now.
        builder.add("canExecute", this.permissionService.canExecuteTestRun(issue))
                .add("isTestExecution", issueTypeService.isTestExecution(issue))
                .add("canAssign", permissionService.canAssignTestRun(issue))
                .add("canAssignTestRunByConfig", permissionService.canAssignTestRunByConfig(issue))
                .add("canExecuteInline", config.isInlineExecutionEnabled())
                .add("canExecuteAutomatedTests", !config.isAutomatedTestsDisabled())
                .add("canEdit", this.permissionService.canEditIssue(issue))
                .add("isTestRunAssigneeNotificationEnabled", ravenNotificationSchemeManager.isNotificationEnabled(NotificationEvent.TEST_RUN_ASSIGNED_EVENT, issue.getProjectObject()))
                .add("testexec-issue-key", issue.getKey())
                .add("isXrayEnterprise", enterpriseService.isXrayEnterprise())
                .add("testexec-issue-id", issue.getId())
                .add("test-type-field-id", testTypeField.getId())
                .add("testIssueTypeId", testTypeId)
                .add("testSetIssueTypeId", testSetTypeId)
                .add("userTimeZoneOffSet", timeZoneManager.getLoggedInUserTimeZone().getOffset(new Date().getTime()))
                .add("uzerTimeZone", timeZoneManager.getLoggedInUserTimeZone().getID())
                .add("testRunStatuses", this.gson.toJson(statuses))
                .add("projectKey", projectObject.getKey())
                .add("projectId", projectObject.getId())
                .add("maximumBulk", config.getMaximumBulk())
                .add("isTriggerBuildDisabled", isTriggerBuildDisabled)
                .add("activeConfig", activeConfig)
                .add("title",displayMessage)
                .add("testsFilterOptions", testsFilterOptions)
                .add("testExecIsArchived", archivableEntityFilter.isArchived(issue))
                .add("testsFilterOptions", testsFilterOptions)
                .add("isEnterPrise",isXray)
                .add("username", user.getUsername())
                .add("testsKey",testsKeys)
                .add("customFieldValuesMap",customFieldValuesMap)
                .add("configList", configDTOListBeans);
        // The built map holds the parent's entries together with those added above.
        return builder.toMap();
    }
    /**
     * Fields marked deleted are dropped before conversion, so their values are never read for any
     * run.
     */
    private List<TestRunCustomFieldBean> getTestRunCustomFields(Project project) {
        return ravenFieldManager.listProjectFields(project, FieldEntity.TEST_RUN).stream()
                .filter(bean -> !bean.getDeleted())
                .map(this::toTestRunCustomFieldBean)
                .collect(Collectors.toList());
    }

    /**
     * Maps the field definition onto the settings bean; the seventh argument passes the negation
     * of getEnabled, so an enabled field yields false there.
     */
    private TestRunCustomFieldBean toTestRunCustomFieldBean(CustomFieldBean bean) {
        return new TestRunCustomFieldBean(
                bean.getId(),
                bean.getName(),
                bean.getDescription(),
                bean.getType(),
                getFieldOptions(bean),
                bean.getRequired(),
                !bean.getEnabled(),
                getTestRunFieldTestTypes(bean)
        );
    }

    /**
     * Only fields in the OPTION category have options. Others get an empty list, and a failed
     * option lookup also yields an empty list instead of an error.
     */
    private List<String> getFieldOptions(CustomFieldBean bean) {
        if(!bean.getType().getCategory().equals(CustomFieldCategory.OPTION)) {
            return Collections.emptyList();
        }
        return ravenFieldManager.listFieldOptions(bean)
                .map(this::getOptionValues)
                .orElseGet(error -> Collections.emptyList());
    }



    /**
     * Each stored test type value is turned into a TestRunFieldTestType through forValue, keeping
     * the stored order.
     */
    private List<TestRunFieldTestType> getTestRunFieldTestTypes(CustomFieldBean bean) {
        return bean.getFieldTestTypes().stream()
                .map(TestRunFieldTestType::forValue)
                .collect(Collectors.toList());
    }

    /**
     * Keeps only each option's value string, in the order the options were listed.
     */
    private List<String> getOptionValues(List<FieldOptionBean> options) {
        return options.stream().map(FieldOptionBean::getValue).collect(Collectors.toList());
    }

}
