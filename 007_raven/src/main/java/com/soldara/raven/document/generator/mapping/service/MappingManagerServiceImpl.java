/*
 * Holds a fixed set of Jira and Raven collaborators and hands each one back through a getter of
 * the MappingManagerService interface, so code given this single object can reach all of them.
 * Every dependency comes in through the one constructor, is stored in a field, and is returned
 * unchanged by its matching getter. Two getters work differently. getBaseUrl asks Jira's
 * ComponentAccessor on each call instead of reading a field. The basic-auth string sits in a
 * ThreadLocal that callers set and read on the same thread. Apart from that string, nothing in the
 * object changes after construction.
 */
package com.soldara.raven.document.generator.mapping.service;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BaseUrl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.activity.TestRunActivityManager;
import com.soldara.raven.beans.TransportBeanFactory;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.document.generator.mapping.customfields.CustomFieldService;
import com.soldara.raven.document.generator.mapping.simple.SimpleFieldService;
import com.soldara.raven.export.service.TestRunExportService;
import com.soldara.raven.export.service.XporterIntegrationService;
import com.soldara.raven.parameterizedtest.dataset.bean.factory.TestRunIterationBeanFactory;
import com.soldara.raven.parameterizedtest.dataset.manager.DatasetMementoManager;
import com.soldara.raven.parameterizedtest.dataset.service.DatasetMementoService;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.rest.api.attachment.beans.AttachmentBeanFactory;
import com.soldara.raven.rest.api.v1.test.beans.TestBeanFactory;
import com.soldara.raven.service.DatasetManager;
import com.soldara.raven.service.ExecutionStatusBeanFactory;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.service.MementoManager;
import com.soldara.raven.service.RavenFieldManager;
import com.soldara.raven.service.RavenFieldService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.RavenTestRunWikiRendererService;
import com.soldara.raven.service.ScenarioTypeManager;
import com.soldara.raven.service.TestPlanTestsSortHelper;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.TestRunService;
import com.soldara.raven.service.TestStepManager;
import com.soldara.raven.service.TestStepResultManager;
import com.soldara.raven.service.TestStepResultService;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.service.impl.TestStatusHelper;
import com.soldara.raven.service.testdefinition.CucumberDefinitionService;
import com.soldara.raven.service.testdefinition.GenericDefinitionService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.service.testversion.TestVersionService;
import com.soldara.raven.statuses.TestStatusManager;

/**
 * No constructor argument is checked for null. A null passed in is stored and later returned by
 * its getter, so the failure appears only in the caller that uses that collaborator, not when this
 * object is built.
 */
@RavenComponent
public class MappingManagerServiceImpl implements MappingManagerService {

	/**
	 * The fields from here down to fieldTypeHelper are final, so each is assigned exactly once, in
	 * the constructor. The compiler rejects any constructor that leaves one of them unset.
	 */
	private final CommentManager commentManager;
	private final TestStepService testStepService;
	private final TestVersionService testVersionService;
	private final CucumberDefinitionService cucumberDefinitionService;
	private final GenericDefinitionService genericDefinitionService;
	private final TestRunService testRunService;
	private final TestRunExportService testRunExportService;
	private final TestRunRepository testRunRepository;
	private final RavenIssueLinkManager ravenIssueLinkManager;
	private final RavenCustomFieldValueProvider ravenCustomFieldValueProvider;
	private final RavenIssueTypeService ravenIssueTypeService;
	private final XporterIntegrationService xporterIntegrationService;
	/**
	 * The fields from issueManager through customFieldManager hold Jira's own managers and
	 * services. They are kept and returned exactly as passed, with no wrapping or caching layer in
	 * between.
	 */
	private final IssueManager issueManager;
	private final GroupManager groupManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final TimeZoneManager timeZoneManager;
	private final IssueLinkManager issueLinkManager;
	private final IssueSecurityLevelManager issueSecurityLevelManager;
	private final ChangeHistoryManager changeHistoryManager;
	private final WatcherManager watcherManager;
	private final RemoteIssueLinkService remoteIssueLinkService;
	private final WorklogManager worklogManager;
	private final ThumbnailManager thumbnailManager;
	private final RemoteIssueLinkManager remoteIssueLinkManager;
	private final CustomFieldManager customFieldManager;
	/**
	 * The bean factory is kept next to the single i18nHelper below. The stored helper is fixed at
	 * construction, while the factory lets a caller obtain a helper for a different locale or
	 * user.
	 */
	private final I18nHelper.BeanFactory i18nHelperBeanFactory;
	/**
	 * This is one helper instance chosen at construction time. Any text it produces uses whatever
	 * locale that instance carries, not the locale of the user running a later export.
	 */
	private final I18nHelper i18nHelper;
	private final CustomFieldService customFieldService;
	private final ExecutionStatusBeanFactory executionStatusBeanFactory;
	private final UserManager userManager;
	private final TestStatusHelper testStatusHelper;
	private final SimpleFieldService simpleFieldService;
	private final ProjectRoleManager projectRoleManager;
	private final AttachmentBeanFactory attachmentBeanFactory;
	private final RavenFieldService ravenFieldService;
	private final FieldTypeHelper fieldTypeHelper;
	/**
	 * Only this field is not set by the constructor. Its value stays null until setBasicAuth is
	 * called. Each thread holds its own value, so a value set for one export is not seen by an
	 * export running on another thread.
	 */
	private final ThreadLocal<String> basicAuth = new ThreadLocal<>();
	/**
	 * These fields are not final, but in this class only the constructor writes them. After
	 * construction they therefore behave like the final fields above. Unlike those, a parameter
	 * left unassigned here would stay null without a compile error.
	 */
	private TestBeanFactory testBeanFactory;
	private RavenFieldManager ravenFieldManager;
	private TestRunActivityManager activityManager;
	private TransportBeanFactory transportBeanFactory;
	private TestPlanTestsSortHelper testPlanTestsSortHelper;
	private LocaleManager localeManager;
	private TranslationManager translationManager;
	private TestStepResultManager testStepResultManager;
	private RavenTestRunWikiRendererService testRunWikiRendererService;
	private TestRepositoryManager testRepositoryManager;
	private DatasetMementoManager datasetMementoManager;
	private TestRunIterationBeanFactory testRunIterationBeanFactory;
	private DatasetManager datasetManager;
	private TestStatusManager testStatusManager;
	private TestStepResultService testStepResultService;
	private DatasetMementoService datasetMementoService;
	private MementoManager mementoManager;
	/**
	 * valueProvider has the same type as ravenCustomFieldValueProvider but comes from its own
	 * constructor argument. getValueProvider and getRavenCustomFieldValueProvider return the same
	 * object only if the same instance was passed for both.
	 */
	private RavenCustomFieldValueProvider valueProvider;
	private TestStepRepository testStepRepository;
	private FolderRepository folderRepository;
	private ExportProgressManager exportProgressManager;
	private ScenarioTypeManager scenarioTypeManager;
	private TestVersionManager testVersionManager;
    private TestStepManager testStepManager;
	private TestRunManager testRunManager;

	public MappingManagerServiceImpl(CommentManager commentManager,
			TestStepService testStepService,
            TestStepManager testStepManager,
			TestRunService testRunService,
			TestRunExportService testRunExportService, TestRunRepository testRunRepository, RavenIssueLinkManager ravenIssueLinkManager,
			RavenCustomFieldValueProvider ravenCustomFieldValueProvider, RavenIssueTypeService ravenIssueTypeService,
			XporterIntegrationService xporterIntegrationService, IssueManager issueManager, GroupManager groupManager,
			JiraAuthenticationContext jiraAuthenticationContext, TimeZoneManager timeZoneManager,
			IssueLinkManager issueLinkManager, IssueSecurityLevelManager issueSecurityLevelManager,
			ChangeHistoryManager changeHistoryManager, WatcherManager watcherManager,
			RemoteIssueLinkService remoteIssueLinkService, WorklogManager worklogManager,
			ThumbnailManager thumbnailManager, RemoteIssueLinkManager remoteIssueLinkManager,
			CustomFieldManager customFieldManager, I18nHelper.BeanFactory i18nHelperBeanFactory,
			I18nHelper i18nHelper, CustomFieldService customFieldService,
			ExecutionStatusBeanFactory executionStatusBeanFactory, UserManager userManager,
			TestStatusHelper testStatusHelper, SimpleFieldService simpleFieldService,
			ProjectRoleManager projectRoleManager, AttachmentBeanFactory attachmentBeanFactory,
			RavenFieldService ravenFieldService, FieldTypeHelper fieldTypeHelper, TestBeanFactory testBeanFactory,
			RavenFieldManager ravenFieldManager, TestRunActivityManager activityManager,
			TransportBeanFactory transportBeanFactory, TestPlanTestsSortHelper testPlanTestsSortHelper,
			LocaleManager localeManager, TranslationManager translationManager,
			TestStepResultManager testStepResultManager, RavenTestRunWikiRendererService testRunWikiRendererService,
			TestRepositoryManager testRepositoryManager, DatasetMementoManager datasetMementoManager,
			TestRunIterationBeanFactory testRunIterationBeanFactory, DatasetManager datasetManager,
			TestStatusManager testStatusManager, TestStepResultService testStepResultService,
			DatasetMementoService datasetMementoService, MementoManager mementoManager,
			RavenCustomFieldValueProvider valueProvider, TestStepRepository testStepRepository,
			FolderRepository folderRepository, ScenarioTypeManager scenarioTypeManager,
			ExportProgressManager exportProgressManager, TestVersionService testVersionService,
			CucumberDefinitionService cucumberDefinitionService, GenericDefinitionService genericDefinitionService,
			TestVersionManager testVersionManager, TestRunManager testRunManager) {

		// The assignments follow the parameter list rather than the field declarations. Their
		// order does not matter, because no assignment reads another field.
		this.commentManager = commentManager;
		this.testStepService = testStepService;
        this.testStepManager = testStepManager;
		this.testRunService = testRunService;
		this.testRunExportService = testRunExportService;
		this.testRunRepository = testRunRepository;
		this.ravenIssueLinkManager = ravenIssueLinkManager;
		this.ravenCustomFieldValueProvider = ravenCustomFieldValueProvider;
		this.ravenIssueTypeService = ravenIssueTypeService;
		this.xporterIntegrationService = xporterIntegrationService;
		this.issueManager = issueManager;
		this.groupManager = groupManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.timeZoneManager = timeZoneManager;
		this.issueLinkManager = issueLinkManager;
		this.issueSecurityLevelManager = issueSecurityLevelManager;
		this.changeHistoryManager = changeHistoryManager;
		this.watcherManager = watcherManager;
		this.remoteIssueLinkService = remoteIssueLinkService;
		this.worklogManager = worklogManager;
		this.thumbnailManager = thumbnailManager;
		this.remoteIssueLinkManager = remoteIssueLinkManager;
		this.customFieldManager = customFieldManager;
		this.i18nHelperBeanFactory = i18nHelperBeanFactory;
		this.i18nHelper = i18nHelper;
		this.customFieldService = customFieldService;
		this.executionStatusBeanFactory = executionStatusBeanFactory;
		this.userManager = userManager;
		this.testStatusHelper = testStatusHelper;
		this.simpleFieldService = simpleFieldService;
		this.projectRoleManager = projectRoleManager;
		this.attachmentBeanFactory = attachmentBeanFactory;
		this.ravenFieldService = ravenFieldService;
		this.fieldTypeHelper = fieldTypeHelper;
		this.testBeanFactory = testBeanFactory;
		this.ravenFieldManager = ravenFieldManager;
		this.activityManager = activityManager;
		this.transportBeanFactory = transportBeanFactory;
		this.testPlanTestsSortHelper = testPlanTestsSortHelper;
		this.localeManager = localeManager;
		this.translationManager = translationManager;
		this.testStepResultManager = testStepResultManager;
		this.testRunWikiRendererService = testRunWikiRendererService;
		this.testRepositoryManager = testRepositoryManager;
		this.datasetMementoManager = datasetMementoManager;
		this.testRunIterationBeanFactory = testRunIterationBeanFactory;
		this.datasetManager = datasetManager;
		this.testStatusManager = testStatusManager;
		this.testStepResultService = testStepResultService;
		this.datasetMementoService = datasetMementoService;
		this.mementoManager = mementoManager;
		// folderRepository is assigned before valueProvider and testStepRepository, out of
		// parameter order. Each assignment stands alone, so this changes nothing.
		this.folderRepository = folderRepository;
		this.valueProvider = valueProvider;
		this.testStepRepository = testStepRepository;
		this.exportProgressManager = exportProgressManager;
		this.scenarioTypeManager = scenarioTypeManager;
		// testVersionService, cucumberDefinitionService and genericDefinitionService are final
		// fields declared near the top but assigned here, near the end. They must still be set
		// before the constructor returns.
		this.testVersionService = testVersionService;
		this.cucumberDefinitionService = cucumberDefinitionService;
		this.genericDefinitionService = genericDefinitionService;
		this.testVersionManager = testVersionManager;
		// testRunManager is the last parameter and a non-final field. If this assignment were
		// dropped, getTestRunManager would return null with no compile error.
		this.testRunManager =testRunManager;
	}

	/**
	 * The methods below are plain accessors for the MappingManagerService interface. Each returns
	 * the object stored by the constructor, the same instance on every call, except getBaseUrl,
	 * which looks it up, and getBasicAuth, which reads the value set on the calling thread.
	 */
	@Override
	public CommentManager getCommentManager() {
		// Returns the shared manager itself. Nothing here is scoped to a user or request, so
		// permission checks are left to the caller.
		return commentManager;
	}

	@Override
	public TestStepService getTestStepService() {
		return testStepService;
	}

    @Override
    public TestStepManager getTestStepManager() {
        // TestStepService and TestStepManager arrive as separate constructor arguments and are
        // exposed separately. The caller decides which of the two to use for each task.
        return testStepManager;
    }

    @Override
	public TestVersionService getTestVersionService() {
		return testVersionService;
	}

	@Override
	public TestVersionManager getTestVersionManager() { return testVersionManager; }

	@Override
	public CucumberDefinitionService getCucumberDefinitionService() {
		return cucumberDefinitionService;
	}

	@Override
	public GenericDefinitionService getGenericDefinitionService() {
		return genericDefinitionService;
	}

	@Override
	public RavenIssueLinkManager getRavenIssueLinkManager() {
		return ravenIssueLinkManager;
	}

	@Override
	public RavenCustomFieldValueProvider getRavenCustomFieldValueProvider() {
		return ravenCustomFieldValueProvider;
	}

	@Override
	public TestRunService getTestRunService() {
		return testRunService;
	}

	@Override
	public TestRunManager getTestRunManager() {
		// Returns the non-final field that is set last in the constructor.
		return testRunManager;
	}

	@Override
	public TestRunExportService getTestRunExportService() { return testRunExportService; }

    @Override
    public XporterIntegrationService getXporterIntegrationService() {
        return xporterIntegrationService;
    }

    @Override
    public RavenIssueTypeService getRavenIssueTypeService() {
        return ravenIssueTypeService;
    }

    @Override
    public IssueManager getIssueManager() {
        return issueManager;
    }

	@Override
	public TestRunRepository getTestRunRepository() {
		return testRunRepository;
	}

	@Override
	public JiraAuthenticationContext getJiraAuthenticationContext() {
		// The context object itself is shared. The user it reports is resolved by Jira for the
		// current request, not fixed in this class.
		return jiraAuthenticationContext;
	}

	@Override
	public GroupManager getGroupManager() {
		return groupManager;
	}

	@Override
	public TimeZoneManager getTimeZoneManager() {
		return timeZoneManager;
	}

	@Override
	public IssueLinkManager getIssueLinkManager() {
		return issueLinkManager;
	}

	@Override
	public IssueSecurityLevelManager getIssueSecurityLevelManager() {
		return issueSecurityLevelManager;
	}

	@Override
	public ChangeHistoryManager getChangeHistoryManager() {
		return changeHistoryManager;
	}

	@Override
	public WatcherManager getWatcherManager() {
		return watcherManager;
	}

	@Override
	public BaseUrl getBaseUrl() {
		// Looked up through ComponentAccessor on every call instead of being stored, so each call
		// returns whatever component is registered at that moment. A caller that needs the base
		// URL many times in a loop can keep the returned object rather than repeat the lookup.
		return ComponentAccessor.getComponentOfType(BaseUrl.class);
	}

	@Override
	public RemoteIssueLinkService getRemoteIssueLinkService() {
		return remoteIssueLinkService;
	}

	@Override
	public WorklogManager getWorklogManager() {
		return worklogManager;
	}

	@Override
	public ThumbnailManager getThumbnailManager() {
		return thumbnailManager;
	}

	@Override
	public RemoteIssueLinkManager getRemoteIssueLinkManager() {
		return remoteIssueLinkManager;
	}

	/**
	 * Returns null until setBasicAuth has been called on this thread. Callers that build request
	 * headers from it must handle the unset case.
	 */
	@Override
	public String getBasicAuth() {
		// ThreadLocal.get returns only the calling thread's value. On a thread that is reused for
		// later work, it returns whatever an earlier task left there, unless that task reset it to
		// null.
		return basicAuth.get();
	}

	/**
	 * Overwrites any earlier value of this thread without a check. Passing null puts the value back
	 * in its unset state.
	 */
	@Override
	public void setBasicAuth(String basicAuth) {
		// ThreadLocal.set replaces only the calling thread's entry. Values held by other threads
		// stay untouched, and so does the shared ThreadLocal instance.
		this.basicAuth.set(basicAuth);
	}

	@Override
	public CustomFieldManager getCustomFieldManager() {
		return customFieldManager;
	}

	@Override
	public I18nHelper.BeanFactory getI18nHelperBeanFactory() {
		// Returns the factory rather than a helper, so the caller chooses the locale or user that
		// the resulting helper uses.
		return i18nHelperBeanFactory;
	}

	@Override
	public I18nHelper getI18nHelper() {
		// Returns the same helper on every call, regardless of which user or thread asks.
		return i18nHelper;
	}

	@Override
	public CustomFieldService getCustomFieldService() {
		return customFieldService;
	}

	@Override
	public ExecutionStatusBeanFactory getExecutionStatusBeanFactory() {
		return executionStatusBeanFactory;
	}

	@Override
	public UserManager getUserManager() {
		return userManager;
	}

	@Override
	public TestStatusHelper getTestStatusHelper() {
		return testStatusHelper;
	}

	@Override
	public SimpleFieldService getSimpleFieldService() {
		return simpleFieldService;
	}

	@Override
	public ProjectRoleManager getProjectRoleManager() {
		return projectRoleManager;
	}

	@Override
	public AttachmentBeanFactory getAttachmentBeanFactory() {
		return attachmentBeanFactory;
	}

	@Override
	public RavenFieldService getRavenFieldService() {
		return ravenFieldService;
	}

	@Override
	public FieldTypeHelper getFieldTypeHelper() {
		return fieldTypeHelper;
	}

	@Override
	public TestBeanFactory getTestBeanFactory() {
		return testBeanFactory;
	}

	@Override
	public RavenFieldManager getRavenFieldManager() {
		return ravenFieldManager;
	}

	@Override
	public TestRunActivityManager getTestRunActivityManager() {
		// The getter name and the field name differ: getTestRunActivityManager returns the field
		// named activityManager.
		return activityManager;
	}

	@Override
	public TransportBeanFactory getTransportBeanFactory() {
		return transportBeanFactory;
	}

	@Override
	public TestPlanTestsSortHelper getTestPlanTestsSortHelper() {
		return testPlanTestsSortHelper;
	}

	@Override
	public LocaleManager getLocaleManager() {
		return localeManager;
	}

	@Override
	public TranslationManager getTranslationManager() {
		return translationManager;
	}

	@Override
	public TestStepResultManager getTestStepResultManager() {
		return testStepResultManager;
	}

	@Override
	public RavenTestRunWikiRendererService getTestRunWikiRendererService() {
		// The getter name drops the Raven prefix of the type. It returns the
		// RavenTestRunWikiRendererService passed to the constructor as testRunWikiRendererService.
		return testRunWikiRendererService;
	}

	@Override
	public TestRepositoryManager getTestRepositoryManager() {
		return testRepositoryManager;
	}

	@Override
	public DatasetMementoManager getDatasetMementoManager() {
		return datasetMementoManager;
	}

	@Override
	public TestRunIterationBeanFactory getTestRunIterationBeanFactory() {
		return testRunIterationBeanFactory;
	}

	@Override
	public DatasetManager getDatasetManager() {
		return datasetManager;
	}

	@Override
	public TestStatusManager getTestStatusManager() {
		return testStatusManager;
	}

	@Override
	public TestStepResultService getTestStepResultService() {
		return testStepResultService;
	}

	@Override
	public DatasetMementoService getDatasetMementoService() {
		return datasetMementoService;
	}

	@Override
	public MementoManager getMementoManager() {
		return mementoManager;
	}

	@Override
	public FolderRepository getFolderRepository() {
		return folderRepository;
	}

	@Override
	public RavenCustomFieldValueProvider getValueProvider() {
		// Returns the second RavenCustomFieldValueProvider, the one from the valueProvider
		// argument. It is not necessarily the object that getRavenCustomFieldValueProvider
		// returns.
		return valueProvider;
	}

	@Override
	public TestStepRepository getTestStepRepository() {
		return testStepRepository;
	}

	@Override
	public ExportProgressManager getExportProgressManager() {
		// Returns the progress manager from the commons document builder package. This class only
		// passes it along and never reports progress itself.
		return exportProgressManager;
	}

	@Override
	public ScenarioTypeManager getScenarioTypeManager() {
		// The getters do not follow field order. Java matches each @Override by signature, so the
		// interface may declare these methods in any order.
		return scenarioTypeManager;
	}
}
