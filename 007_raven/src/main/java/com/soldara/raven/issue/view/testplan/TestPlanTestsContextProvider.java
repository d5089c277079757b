/*
 * Builds the model map for the Test Plan's tests panel. getContextMap copies the parent context
 * first, then refreshes the plan's dynamic tests from the stored settings. It then collects issue
 * type ids, custom field ids, the plan's filter state, the active CI/CD configurations, the linked
 * test keys and the permission flags, and adds each under a fixed key for the template. The
 * constructor only stores its collaborators. Besides the map, each call also writes the instance
 * field atleastOneConfigurationActive.
 */
package com.soldara.raven.issue.view.testplan;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.MapBuilder;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.ExecStatusBarBean;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.dynamictestplan.DynamicTestPlanEntry;
import com.soldara.raven.dynamictestplan.DynamicTestPlanManager;
import com.soldara.raven.dynamictestplan.DynamicTestPlanService;
import com.soldara.raven.gh.GreenHopperIntegration;
import com.soldara.raven.issue.view.AbstractRavenContextProvider;
import com.soldara.raven.issue.view.testplan.beans.TestPlanBeanFactory;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.license.LicenseService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.preferences.RavenUserPreferences;
import com.soldara.raven.remotejobstrigger.CICDActiveConfigurationManager;
import com.soldara.raven.remotejobstrigger.CICDConfigurationManager;
import com.soldara.raven.remotejobstrigger.dto.CICDConfigurationDTO;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.ProjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPlanTestsContextProvider extends AbstractRavenContextProvider {
	private static final Logger LOG = LoggerFactory.getLogger(TestPlanTestsContextProvider.class);
	
	private final RavenConfiguration config;
	private final RavenIssueTypeService issueTypeService;
	private final TestPlanBeanFactory beanFactory;
	private final RavenConfigurationService ravenConfigurationService;
	private final GreenHopperIntegration greenHopperIntegration;
	private final RavenUserPreferences ravenUserPreferences;
	private final ArchivableEntityFilter archivableEntityFilter;
	private final RavenIssueLinkManager ravenIssueLinkManager;
	private final CICDConfigurationManager cicdConfigurationManager;
	private final CICDActiveConfigurationManager cicdActiveConfigurationManager;
	private final IssueManager issueManager;
	private final EnterpriseService enterpriseService;
	private final DynamicTestPlanService dynamicTestPlanService;
	private final DynamicTestPlanManager dynamicTestPlanManager;
	/**
	 * Reset to false on every getContextMap call and set to true only when enterprise mode is on
	 * and the project has a non-null, non-empty active CI/CD configuration name. It is an instance
	 * field rather than a local, so each call overwrites the previous call's value.
	 */
	private boolean atleastOneConfigurationActive;
	
	/**
	 * TestPlans Context Provider constructor
	 * 
	 * @param licenseService Raven License Service
	 * @param permissionService Raven Permission Service
	 * @param context Current Authentication Context
	 * @param config Raven Configuration
	 * @param issueTypeService Raven Issue Type Service
	 * @param beanFactory TestPlan Panel Bean Factory
	 * @param ravenConfigurationService Raven Configuration Service
	 * @param greenHopperIntegration GreenHopper Integration
	 * @param ravenUserPreferences Raven User Preferences
	 * @param archivableEntityFilter Archivable Entity Filter
	 * @param i18nHelper I18nHelper
	 */
	public TestPlanTestsContextProvider(final LicenseService licenseService, final PermissionService permissionService,
			                         final JiraAuthenticationContext context, final RavenConfiguration config,
			                         final RavenIssueTypeService issueTypeService, final TestPlanBeanFactory beanFactory, 
			                         final RavenConfigurationService ravenConfigurationService,
			                         final GreenHopperIntegration greenHopperIntegration,
			                         final RavenUserPreferences ravenUserPreferences,
			                         final ArchivableEntityFilter archivableEntityFilter,
			                         final DynamicTestPlanService dynamicTestPlanService,
			                         final DynamicTestPlanManager dynamicTestPlanManager,
			                         final EnterpriseService enterpriseService,
			                         final RavenIssueLinkManager ravenIssueLinkManager,
			                         final CICDConfigurationManager cicdConfigurationManager,
			                         final CICDActiveConfigurationManager cicdActiveConfigurationManager, 
			                         final IssueManager issueManager,
			                         final I18nHelper i18nHelper) {
		// Only these four collaborators go to the parent. The permissionService used in
		// getContextMap is not declared in this class, so it is reached through the parent.
		super(licenseService, permissionService, context, i18nHelper);
		this.config =  config;
		this.issueTypeService = issueTypeService;
		this.beanFactory = beanFactory;
		this.ravenConfigurationService = ravenConfigurationService;
		this.greenHopperIntegration = greenHopperIntegration;
		this.ravenUserPreferences = ravenUserPreferences;
		this.archivableEntityFilter = archivableEntityFilter;
		this.dynamicTestPlanService = dynamicTestPlanService;
		this.dynamicTestPlanManager = dynamicTestPlanManager;
		this.enterpriseService = enterpriseService;
		this.ravenIssueLinkManager = ravenIssueLinkManager;
		this.cicdActiveConfigurationManager = cicdActiveConfigurationManager;
		this.cicdConfigurationManager = cicdConfigurationManager;
		this.issueManager = issueManager;
	}

	@Override
	public Map<String, Object> getContextMap(final ApplicationUser user, final JiraHelper helper) {
		// The parent's entries are copied into the builder before any panel key is added.
		final Map<String, Object> superContext = super.getContextMap(user, helper);
		
		List<String> testsKeys = new ArrayList<>();
		final MapBuilder builder = MapBuilder.newBuilder();
		builder.addAll(superContext);
		// The Test Plan comes from the "issue" context parameter and must be present; a missing
		// value fails with a NullPointerException at the refresh call below.
		final Issue issue = (Issue) helper.getContextParams().get("issue");
		// Runs before any of the plan's data is read below: the status bar, the filter lookups and
		// the linked tests.
		dynamicTestPlanService.refreshTests(issue.getId(), ravenConfigurationService.getDynamicTestPlanSettings());
		final ExecStatusBarBean statusBarBean = beanFactory.createStatusBarBean(issue);
		// The "statusbar" key is left out entirely when the factory returns null, so the template
		// must cope with its absence.
		if (statusBarBean != null) {
			builder.add("statusbar", statusBarBean);
		}

		// These three types are required: a missing type fails with a NullPointerException, and a
		// non-numeric id fails with a NumberFormatException.
		final long testIssueTypeId     = Long.parseLong(issueTypeService.getIssueType(RavenIssueType.TEST).getId());
		final long testSetIssueTypeId  = Long.parseLong(issueTypeService.getIssueType(RavenIssueType.TESTSET).getId());
		final long testExecIssueTypeId = Long.parseLong(issueTypeService.getIssueType(RavenIssueType.TESTEXECUTION).getId());
		final IssueType IssueType = issueTypeService.getIssueType(RavenIssueType.SUBTASKTESTEXECUTION);
		long substaskTestexecIssueTypeId;
		// The sub-task execution type is optional. The value is -1 when the type is missing, and
		// also when its id is not numeric, for example "abc" gives -1.
		if (IssueType == null) {
			substaskTestexecIssueTypeId = -1;
		} else {
			substaskTestexecIssueTypeId = NumberUtils.toLong(IssueType.getId(), -1);
		}
		// Checks whether creating a Test Execution in this project requires fields; the result is
		// passed to the template as hasRequiredFields.
		final boolean hasRequiredFields = ProjectUtil.hasRequiredFields(issue.getProjectId(),
				issueTypeService.findIssueType(RavenIssueType.TESTEXECUTION), IssueOperations.CREATE_ISSUE_OPERATION);

		// Template Test Execution issue used to check the execute permission
		MutableIssue issueObject = ComponentAccessor.getIssueFactory().getIssue();
		// The issue exists only in memory, with just the project and type set, so canExecute is
		// judged as if for a new Test Execution in this project. Nothing here stores it.
		issueObject.setProjectId(issue.getProjectId());
		issueObject.setIssueType(issueTypeService.findIssueType(RavenIssueType.TESTEXECUTION));
		// Stored ids of the Tests and Test Plan custom fields, exposed as customFieldId and
		// testPlanCustomFieldId.
		final String customFieldId = CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TESTEXEC_TESTS);
		final String testPlanCFId = CustomFieldUtil.getStoredCustomFieldId(CustomFieldKey.TEST_PLAN);

		
		// Revision field
		final String revisionFieldId = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION).getId();
		final CustomField testEnvironmentsCF = CustomFieldUtil.getCustomField(CustomFieldKey.TEST_ENVIRONMENTS);
		// All four environment keys are added only when the field exists. "__NULL__" and "-1" are
		// the fixed option values the template gets for an empty environment and for all
		// environments.
		if (testEnvironmentsCF != null) {
			builder.add("customFieldTestEnvironmentsId", testEnvironmentsCF.getIdAsLong());
			builder.add("customFieldTestEnironmentsFullId", testEnvironmentsCF.getId());
			builder.add("emptyEnvironment", "__NULL__");
			builder.add("allEnvironment", "-1");
		}
		
		// Sprint field
		CustomField sprintCustomField = greenHopperIntegration.getSprintField();
		// Stays "-1" when the sprint integration returns no field.
		String sprintFieldId = "-1";
		
		if(Objects.nonNull(sprintCustomField)) {
			sprintFieldId = sprintCustomField.getId();
		}
		
		Project projectObject = issue.getProjectObject();
		// Uses the left element of the user's saved filter pair for this plan, or "" when nothing
		// is stored.
		String testsFilterOptions = Optional.ofNullable(ravenUserPreferences.getTestsFilterOptions(user, issue.getId())).map(Pair::getLeft).orElse("");		
		// The filter id is "-1" when the plan has no dynamic entry. Long.valueOf("-1") then passes
		// -1 to the existence and access checks below.
		String testPlanFilterId = dynamicTestPlanManager.findByTestPlanId(issue.getId())
                              .map(DynamicTestPlanEntry::getFilterId)
                              .map(String::valueOf)
                              .orElse("-1");
		String testPlanFilterJql = dynamicTestPlanManager.findFilterJql(testPlanFilterId).orElse("");
		boolean filterExists = dynamicTestPlanService.filterExists(Long.valueOf(testPlanFilterId));
		boolean filterAccessible = dynamicTestPlanService.isFilterAccessible(Long.valueOf(testPlanFilterId));
		// Tests are visible when there is no filter, or when the filter exists and is accessible.
		// For example, exists=true with accessible=false gives false, and exists=false gives true
		// whatever the access check says.
		boolean userCanSeeTests = !filterExists || filterAccessible;

		
		List<CICDConfigurationDTO> configList = new ArrayList<>();
		boolean xrayEnterprise = enterpriseService.isXrayEnterprise();
		
		String cicdActiveConfiguration = cicdActiveConfigurationManager.getCICDActiveConfiguration(projectObject.getKey());
		atleastOneConfigurationActive = false;
		// The Optional test is only a null check. Only configurations flagged active are kept;
		// otherwise configList stays empty.
		if (xrayEnterprise && Optional.ofNullable(cicdActiveConfiguration).isPresent() && !cicdActiveConfiguration.isEmpty()) {
			atleastOneConfigurationActive = true ;
			configList = cicdConfigurationManager.getCICDConfigurationList(projectObject.getKey(), cicdActiveConfiguration)
									             .stream()
									             .filter(CICDConfigurationDTO::isActive)
									             .collect(Collectors.toList());
		}
		
		List<RavenIssueLink> outwardIssueLinkObjects = ravenIssueLinkManager.getOutwardIssueLinkObjects(issue, RavenIssueLinkType.TESTPLAN_TEST);
		int nIssueKeys = outwardIssueLinkObjects.size();
		// The button is enabled only with enterprise mode, an active configuration and at least
		// one linked test. Tracing the title: non-enterprise gives the no.enterprise key;
		// enterprise without an active configuration gives no.active.config; enterprise and active
		// with 0 links gives no.tests; enterprise and active with 3 links gives "".
		boolean isTriggerBuildDisabled = !xrayEnterprise || !atleastOneConfigurationActive || nIssueKeys < 1;
		String title = xrayEnterprise ? (atleastOneConfigurationActive ? (nIssueKeys < 1 ? "view-issue-testplan-tests-section.trigger.build.no.tests" : "") : "view-issue-testplan-tests-section.trigger.build.no.active.config") : "view-issue-testplan-tests-section.trigger.build.no.enterprise";
		
		// Turns each linked test's id into its issue key, in link order, for the "testsKey" entry.
		for (RavenIssueLink link : outwardIssueLinkObjects) {
			Issue i = issueManager.getIssueObject(Long.valueOf(link.getTargetIssue()));
			testsKeys.add(i.getKey());
		}
		
		// Only canExecute uses the in-memory Test Execution; the other permission checks use the
		// plan itself. isXrayEnterprise queries the service again, while isEnterPrise reuses the
		// earlier value. The call needs a non-null user for the "username" entry.
		builder.add("canExecute", permissionService.canExecute(issueObject))
				.add("canAssign", permissionService.canAssign(issue))
				.add("testPlanIsArchived",  this.archivableEntityFilter.isArchived(issue))
				.add("canExecuteInline", this.config.isInlineExecutionEnabled())
				.add("canExecuteAutomatedTests", !config.isAutomatedTestsExecutionDisabled())
				.add("canEdit", permissionService.canEdit(issue))
				.add("isXrayEnterprise", enterpriseService.isXrayEnterprise())
				.add("canCreate", permissionService.canCreate(issue))
				.add("testplan-issue-key", issue.getKey())
				.add("testplan-issue-id", issue.getId())
				.add("testplan-filter-id", testPlanFilterId)
				.add("testplan-filter-jql", testPlanFilterJql)
				.add("testplan-filter-exists", filterExists)
				.add("testplan-filter-accessible", filterAccessible)
				.add("user-can-see-testplan-tests", userCanSeeTests)
				.add("testIssueTypeId", testIssueTypeId)
				.add("testExecIssueTypeId", testExecIssueTypeId)
				.add("substaskTestexecIssueTypeId", substaskTestexecIssueTypeId)
				.add("testSetIssueTypeId", testSetIssueTypeId)
				.add("hasRequiredFields", hasRequiredFields)
				.add("customFieldId", customFieldId)
				.add("testPlanCustomFieldId", testPlanCFId)
				.add("projectKey", projectObject.getKey())
				.add("projectId", projectObject.getId()) 
				.add("customFieldRevisionId", revisionFieldId)
				.add("customFieldSprintId", sprintFieldId)
				.add("configList",configList)
				.add("isTestRepositoryEnabled", ravenConfigurationService.isTestRepositoryEnabled())
				.add("isTriggerBuildDisabled",isTriggerBuildDisabled )
				.add("title",title)
				.add("isEnterPrise",xrayEnterprise)
				.add("testsFilterOptions", testsFilterOptions)
				.add("testsKey", testsKeys)
				.add("username", user.getUsername())
				.add("isDynamicTestPlan", dynamicTestPlanService.isDynamicTestPlan(issue.getId()))
				.add("testPlanTestsLimitReached", dynamicTestPlanService.isTestsLimitReached(issue.getId()))
				.add("maxTestsPerTestPlan", config.getMaxTestsPerTestPlan());

		return builder.toMap();
	}
	
}
