/*
 * Declares one contract that hands document-generation mapping code both Jira platform services
 * and Raven test-management services, so a mapping needs only this one object rather than each
 * dependency. Apart from setBasicAuth, every method takes no arguments and returns one
 * collaborator or value. The interface sets no call order, and it leaves to each implementation
 * which instances are returned and whether they are shared.
 */
package com.soldara.raven.document.generator.mapping.service;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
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
 * <p>Interface that gives access to the services used by the document
 * generation mappings.
 * </p>
 */
public interface MappingManagerService {
	
	/**
	 * Steps and test versions each come as a Service type and a Manager type. The interface does
	 * not say how the two relate, so check the implementation before swapping one for the other in
	 * a mapping.
	 */
	CommentManager getCommentManager();
	TestStepService getTestStepService();
	TestStepManager getTestStepManager();
	TestVersionService getTestVersionService();
	TestVersionManager getTestVersionManager();
    CucumberDefinitionService getCucumberDefinitionService();
    GenericDefinitionService getGenericDefinitionService();
    RavenIssueLinkManager getRavenIssueLinkManager();
    /**
     * Returns the same type as getValueProvider further down. Whether both give the same instance
     * is up to the implementation.
     */
    RavenCustomFieldValueProvider getRavenCustomFieldValueProvider();
    TestRunService getTestRunService();
    /**
     * Written with its fully qualified name, so this type needs no entry among the imports above.
     */
    com.soldara.raven.service.TestRunManager getTestRunManager();
    TestRunExportService getTestRunExportService();
    XporterIntegrationService getXporterIntegrationService();	
    RavenIssueTypeService getRavenIssueTypeService();
    /**
     * From here to getRemoteIssueLinkManager the getters return Jira platform types, except
     * TestRunRepository, which is a Raven repository.
     */
    IssueManager getIssueManager();
    TestRunRepository getTestRunRepository();
    JiraAuthenticationContext getJiraAuthenticationContext();
    GroupManager getGroupManager();
    TimeZoneManager getTimeZoneManager();
    IssueLinkManager getIssueLinkManager();
    IssueSecurityLevelManager getIssueSecurityLevelManager();
    ChangeHistoryManager getChangeHistoryManager();
    WatcherManager getWatcherManager();
    BaseUrl getBaseUrl();
    /**
     * Both the service and the manager for remote issue links are exposed. In Jira the service
     * form takes the acting user and returns validated result objects, while the manager works on
     * links directly.
     */
    RemoteIssueLinkService getRemoteIssueLinkService();
    WorklogManager getWorklogManager();
    ThumbnailManager getThumbnailManager();
    RemoteIssueLinkManager getRemoteIssueLinkManager();
    /**
     * Returns the value last stored through setBasicAuth on the calling thread.
     */
    String getBasicAuth();
    /**
     * The only setter in this interface, so implementations hold a mutable credential value as
     * well as the services. Callers that set it change what every later getBasicAuth call returns
     * on the same thread.
     */
    void setBasicAuth(String basicAuth);
    CustomFieldManager getCustomFieldManager();
    /**
     * The bean factory builds an I18nHelper for a given locale or user. getI18nHelper returns a
     * single helper whose locale this interface does not state, so use the factory when text must
     * follow a specific locale.
     */
    I18nHelper.BeanFactory getI18nHelperBeanFactory();
    I18nHelper getI18nHelper();
    CustomFieldService getCustomFieldService();
    ExecutionStatusBeanFactory getExecutionStatusBeanFactory();
    UserManager getUserManager();
    TestStatusHelper getTestStatusHelper();
    SimpleFieldService getSimpleFieldService();
    ProjectRoleManager getProjectRoleManager();
    AttachmentBeanFactory getAttachmentBeanFactory();
	/**
	 * Field access is spread across this getter, the two below it, and getCustomFieldService and
	 * getSimpleFieldService above. Pick the type whose operations the mapping needs, since none of
	 * these is reachable through another here.
	 */
	RavenFieldService getRavenFieldService();
	FieldTypeHelper getFieldTypeHelper();
	TestBeanFactory getTestBeanFactory();
	RavenFieldManager getRavenFieldManager();
	TestRunActivityManager getTestRunActivityManager();
	TransportBeanFactory getTransportBeanFactory();
	TestPlanTestsSortHelper getTestPlanTestsSortHelper();
	TestStepResultManager getTestStepResultManager();
	RavenTestRunWikiRendererService getTestRunWikiRendererService();
	LocaleManager getLocaleManager();
	TranslationManager getTranslationManager();
	TestRepositoryManager getTestRepositoryManager();
	/**
	 * Dataset access is likewise split between DatasetMementoManager, DatasetManager and, further
	 * down, DatasetMementoService and MementoManager. Each has to be fetched on its own.
	 */
	DatasetMementoManager getDatasetMementoManager();
	DatasetManager getDatasetManager();
	TestRunIterationBeanFactory getTestRunIterationBeanFactory();

	/**
	 * Status handling is spread too: TestStatusManager here, with TestStatusHelper and
	 * ExecutionStatusBeanFactory above.
	 */
	TestStatusManager getTestStatusManager();

	TestStepResultService getTestStepResultService();

	DatasetMementoService getDatasetMementoService();

	MementoManager getMementoManager();

	/**
	 * Same return type as getRavenCustomFieldValueProvider. An implementation can back both with
	 * one field, but the contract does not require it.
	 */
	RavenCustomFieldValueProvider getValueProvider();

	TestStepRepository getTestStepRepository();

	FolderRepository getFolderRepository();

	/**
	 * The only getter whose type comes from outside the com.soldara.raven and com.atlassian
	 * packages, from the shared jiraxporter commons builder API.
	 */
	ExportProgressManager getExportProgressManager();

	/**
	 * None of these methods has a default body, so any getter added here must also be added to
	 * every implementation of this interface.
	 */
	ScenarioTypeManager getScenarioTypeManager();
}
