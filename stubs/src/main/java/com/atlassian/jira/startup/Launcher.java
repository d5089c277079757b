// Stand-in for the Jira host's start-up: loads the plug-in from its descriptor and serves its REST modules, servlets, filters and web actions.
package com.atlassian.jira.startup;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.internal.EntityManagerActiveObjects;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bulkedit.BulkOperationManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.imports.project.ao.handler.PluggableImportAoEntityHandler;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.TemporaryAttachmentsMonitorLocator;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.changehistory.metadata.HistoryMetadataManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.ProjectImportLabelFieldParser;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.ProjectFieldScreenHelper;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.ProjectIssueTypeScreenSchemeHelper;
import com.atlassian.jira.issue.history.DateTimeFieldChangeLogHelper;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.profile.UserFormatManager;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.plugin.userformat.UserFormats;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.AbstractImporterController;
import com.atlassian.jira.plugins.importer.web.ConfigFileHandler;
import com.atlassian.jira.plugins.importer.web.ImporterLogsPage;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.projects.api.sidebar.ProjectSidebarRenderer;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.transaction.TransactionSupport;
import com.atlassian.jira.user.SecureUserTokenManager;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BaseUrl;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.DurationFormatterProvider;
import com.atlassian.jira.util.EmailFormatter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.mime.MimeManager;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.jira.web.action.issue.AttachTemporaryFile;
import com.atlassian.jira.web.bean.BulkEditBeanSessionHelper;
import com.atlassian.jira.web.util.FileIconUtil;
import com.atlassian.jira.web.util.OutlookDateManager;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.UnlicensedPluginLicenseManager;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import net.java.ao.RawEntity;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Does the host's part in starting the plug-in: reads {@code atlassian-plugin.xml}, registers the host
 * stand-ins, creates the plug-in's components with constructor injection (Spring calls
 * {@code afterPropertiesSet}) and exports them under their interfaces, creates its custom field types and
 * searchers and the controllers of its importer modules (found by their complete keys), creates the ActiveObjects tables, publishes the module enabled event of the ActiveObjects module and
 * the plug-in enabled event, calls {@link LifecycleAware#onStart()} and serves on Jetty, on 127.0.0.1 at the port of
 * the system property {@code raven.port} (default 2990): the REST modules at /rest/{path}/{version}, the servlets at
 * /plugins/servlet/{url-pattern}, the servlet filters at their url-patterns and the web actions at
 * /secure/{Alias}.jspa, with the user of a request from basic auth, beside the host's own temporary file upload
 * (AttachTemporaryFile) and importer progress page (ImporterLogsPage) that the plug-in's pages lead to.
 * A plug-in that disables itself gets the disabling and disabled events.
 */
public class Launcher implements Plugin, PluginAccessor {

    public static final String DESCRIPTOR = "atlassian-plugin.xml";
    /** The host's servlet filter locations, in the order it runs them. */
    private static final List<String> FILTER_LOCATIONS = List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");

    private final GenericApplicationContext context = new GenericApplicationContext();
    private final List<String> restPackages = new ArrayList<>();
    private final Map<String, List<String>> restModules = new LinkedHashMap<>();
    private final Map<String, Object> modules = new LinkedHashMap<>();
    private final InMemoryApplicationProperties applicationProperties = new InMemoryApplicationProperties(System.getProperties());
    private String key;
    private String name;
    private String version;
    private boolean enabled;
    private Element descriptor;
    private Server server;

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher();
        launcher.start();
        int port = launcher.serve(Integer.getInteger("raven.port", 2990));
        System.out.println("Plug-in " + launcher.getKey() + " started, serving http://127.0.0.1:" + port + "/");
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
    }

    public void start() throws Exception {
        Element root;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException(DESCRIPTOR + " is not on the class path");
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            root = document.getDocumentElement();
        }
        key = root.getAttribute("key");
        descriptor = root;
        name = root.getAttribute("name");
        for (Element info : children(root, "plugin-info")) {
            children(info, "version").forEach(v -> version = v.getTextContent().trim());
        }

        EntityManagerActiveObjects activeObjects = new EntityManagerActiveObjects();
        HostTables.create(activeObjects);
        registerHost(EventPublisher.class, new InMemoryEventPublisher());
        registerHost(ActiveObjects.class, activeObjects);
        registerHost(PluginLicenseManager.class, new UnlicensedPluginLicenseManager());
        registerHost(PluginAccessor.class, this);
        registerHost(PluginSettingsFactory.class, new InMemoryPluginSettingsFactory());
        registerHost(JiraPropertySetFactory.class, new InMemoryPropertySetFactory());
        registerHost(SchedulerService.class, new InMemorySchedulerService());
        registerHost(ClusterLockService.class, new InMemoryClusterLockService());
        IssueTypeManager issueTypeManager = new InMemoryIssueTypeManager();
        registerHost(IssueTypeManager.class, issueTypeManager);
        ConstantsManager constantsManager = new InMemoryConstantsManager(issueTypeManager);
        registerHost(ConstantsManager.class, constantsManager);
        IssueLinkTypeManager issueLinkTypeManager = new InMemoryIssueLinkTypeManager();
        registerHost(IssueLinkTypeManager.class, issueLinkTypeManager);
        InMemoryCustomFieldManager customFieldManager = new InMemoryCustomFieldManager();
        registerHost(CustomFieldManager.class, customFieldManager);
        registerHost(FieldScreenManager.class, new InMemoryFieldScreenManager());
        registerHost(FieldScreenSchemeManager.class, new InMemoryFieldScreenSchemeManager());
        IssueTypeScreenSchemeManager issueTypeScreenSchemeManager = new InMemoryIssueTypeScreenSchemeManager();
        registerHost(IssueTypeScreenSchemeManager.class, issueTypeScreenSchemeManager);
        registerHost(EventTypeManager.class, new InMemoryEventTypeManager());
        registerHost(NotificationSchemeManager.class, new InMemoryNotificationSchemeManager());
        FieldConfigSchemeManager fieldConfigSchemeManager = new InMemoryFieldConfigSchemeManager();
        registerHost(FieldConfigSchemeManager.class, fieldConfigSchemeManager);
        IssueTypeSchemeManager issueTypeSchemeManager = new InMemoryIssueTypeSchemeManager(fieldConfigSchemeManager, issueTypeManager);
        registerHost(IssueTypeSchemeManager.class, issueTypeSchemeManager);
        ProjectManager projectManager = new InMemoryProjectManager(issueTypeSchemeManager);
        registerHost(ProjectManager.class, projectManager);
        registerHost(VersionManager.class, new InMemoryVersionManager(projectManager));
        registerHost(ProjectFieldScreenHelper.class, new InMemoryProjectFieldScreenHelper(issueTypeScreenSchemeManager));
        registerHost(ProjectIssueTypeScreenSchemeHelper.class, new InMemoryProjectIssueTypeScreenSchemeHelper(issueTypeScreenSchemeManager));
        registerHost(ServiceManager.class, new InMemoryServiceManager());
        registerHost(BulkOperationManager.class, new InMemoryBulkOperationManager());
        InMemoryIssueManager issueManager = new InMemoryIssueManager();
        registerHost(IssueManager.class, issueManager);
        UserManager userManager = new InMemoryUserManager();
        registerHost(UserManager.class, userManager);
        registerHost(GroupManager.class, new InMemoryGroupManager());
        InMemoryPermissionManager permissionManager = new InMemoryPermissionManager(projectManager);
        registerHost(PermissionManager.class, permissionManager);
        registerHost(AttachmentService.class, new InMemoryAttachmentService(permissionManager));
        registerHost(ApplicationProperties.class, applicationProperties);
        JiraBaseUrls jiraBaseUrls = new InMemoryJiraBaseUrls(applicationProperties);
        registerHost(JiraBaseUrls.class, jiraBaseUrls);
        registerHost(BaseUrl.class, new InMemoryBaseUrl(jiraBaseUrls));
        JiraHome jiraHome = new InMemoryJiraHome();
        registerHost(JiraHome.class, jiraHome);
        registerHost(AttachmentPathManager.class, new InMemoryAttachmentPathManager(jiraHome, applicationProperties));
        registerHost(CacheManager.class, new InMemoryCacheManager());
        JqlStringSupport jqlStringSupport = new InMemoryJqlStringSupport();
        registerHost(JqlStringSupport.class, jqlStringSupport);
        registerHost(JiraLicenseManager.class, new InMemoryJiraLicenseManager());
        registerHost(ResolutionManager.class, new InMemoryResolutionManager());
        registerHost(StatusManager.class, new InMemoryStatusManager(constantsManager));
        ProjectRoleManager projectRoleManager = new InMemoryProjectRoleManager();
        registerHost(ProjectRoleManager.class, projectRoleManager);
        registerHost(FieldManager.class, new InMemoryFieldManager(customFieldManager));
        registerHost(FieldLayoutManager.class, new InMemoryFieldLayoutManager(customFieldManager));
        InMemorySearchRequestManager searchRequestManager = new InMemorySearchRequestManager();
        registerHost(SearchRequestManager.class, searchRequestManager);
        registerHost(SearchRequestService.class, new InMemorySearchRequestService(searchRequestManager));
        IssueLinkManager issueLinkManager = new InMemoryIssueLinkManager(issueManager, issueLinkTypeManager);
        registerHost(IssueLinkManager.class, issueLinkManager);
        registerHost(OptionsManager.class, new InMemoryOptionsManager());
        registerHost(CustomFieldValuePersister.class, new InMemoryCustomFieldValuePersister());
        registerHost(GenericConfigManager.class, new InMemoryGenericConfigManager());
        registerHost(DoubleConverter.class, new InMemoryDoubleConverter());
        registerHost(TextFieldCharacterLengthValidator.class, new InMemoryTextFieldCharacterLengthValidator(applicationProperties));
        LabelManager labelManager = new InMemoryLabelManager(issueManager);
        registerHost(LabelManager.class, labelManager);
        registerHost(LabelService.class, new InMemoryLabelService(issueManager, labelManager));
        registerHost(LabelUtil.class, new InMemoryLabelUtil());
        registerHost(ProjectImportLabelFieldParser.class, new InMemoryProjectImportLabelFieldParser());
        registerHost(DarkFeatureManager.class, new InMemoryDarkFeatureManager());
        registerHost(OutlookDateManager.class, new InMemoryOutlookDateManager(applicationProperties));
        TimeZoneManager timeZoneManager = new InMemoryTimeZoneManager(applicationProperties);
        registerHost(TimeZoneManager.class, timeZoneManager);
        registerHost(IssueLinkService.class, new InMemoryIssueLinkService(issueLinkManager, issueLinkTypeManager, permissionManager));
        registerHost(PriorityManager.class, new InMemoryPriorityManager(constantsManager));
        registerHost(JqlDateSupport.class, new InMemoryJqlDateSupport(timeZoneManager));
        registerHost(BuildUtilsInfo.class, new InMemoryBuildUtilsInfo(applicationProperties));
        registerHost(XsrfTokenGenerator.class, new InMemoryXsrfTokenGenerator());
        registerHost(GlobalPermissionManager.class, new InMemoryGlobalPermissionManager());
        registerHost(LocaleManager.class, new InMemoryLocaleManager(applicationProperties));
        registerHost(EmailFormatter.class, new InMemoryEmailFormatter(applicationProperties));
        JqlQueryParser jqlQueryParser = new InMemoryJqlQueryParser();
        registerHost(JqlQueryParser.class, jqlQueryParser);
        InMemorySearchProvider searchProvider = new InMemorySearchProvider(issueManager, projectManager, issueTypeManager,
                permissionManager, jqlQueryParser, searchRequestManager);
        registerHost(SearchProvider.class, searchProvider);
        registerHost(SearchService.class, new InMemorySearchService(searchProvider, jqlQueryParser, jqlStringSupport));
        registerHost(IssueIndexingService.class, new InMemoryIssueIndexingService(issueManager));
        registerHost(ReindexMessageManager.class, new InMemoryReindexMessageManager());
        InMemoryWorkflowManager workflowManager = new InMemoryWorkflowManager(constantsManager);
        InMemoryIssueService issueService = new InMemoryIssueService(issueManager, projectManager, issueTypeManager, constantsManager,
                customFieldManager, permissionManager, labelManager, issueLinkManager, workflowManager);
        registerHost(IssueService.class, issueService);
        registerHost(IssueFactory.class, issueService::getIssue);
        registerHost(CommentManager.class, new InMemoryCommentManager(issueManager, projectManager, permissionManager, projectRoleManager));
        registerHost(ChangeHistoryManager.class, new InMemoryChangeHistoryManager(permissionManager));
        registerHost(WatcherManager.class, new InMemoryWatcherManager());
        registerHost(WorklogManager.class, new InMemoryWorklogManager(issueManager));
        Properties texts = new Properties();
        for (Element resource : children(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                // Only the base properties file of each i18n resource is read, so every locale
                // gets the same texts; the host also loads the locale's own variants of the
                // bundle.
                String location = resource.getAttribute("location").replace('.', '/') + ".properties";
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(location)) {
                    if (in != null) {
                        texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            }
        }
        I18nHelper.BeanFactory i18nFactory = new InMemoryI18nBeanFactory(texts);
        registerHost(I18nHelper.BeanFactory.class, i18nFactory);
        registerHost(I18nHelper.class, i18nFactory.getInstance(Locale.getDefault()));
        JiraAuthenticationContext authenticationContext = new InMemoryJiraAuthenticationContext(i18nFactory);
        registerHost(JiraAuthenticationContext.class, authenticationContext);
        registerHost(JiraThreadLocalUtil.class, new InMemoryJiraThreadLocalUtil(authenticationContext));
        registerHost(I18nResolver.class, new InMemoryI18nResolver(authenticationContext));
        registerHost(com.atlassian.crowd.util.I18nHelper.class, new InMemoryCrowdI18nHelper(authenticationContext));
        registerHost(WorkflowManager.class, workflowManager);
        registerHost(IssueWorkflowManager.class, new InMemoryIssueWorkflowManager(workflowManager, permissionManager));
        registerHost(ThumbnailManager.class, new InMemoryThumbnailManager(jiraBaseUrls));
        registerHost(IssueSecurityLevelManager.class, new InMemoryIssueSecurityLevelManager());
        InMemoryRemoteIssueLinkManager remoteIssueLinkManager = new InMemoryRemoteIssueLinkManager();
        registerHost(RemoteIssueLinkManager.class, remoteIssueLinkManager);
        registerHost(RemoteIssueLinkService.class, new InMemoryRemoteIssueLinkService(issueManager, permissionManager, remoteIssueLinkManager));
        DateTimeFormatterFactory dateTimeFormatterFactory = new InMemoryDateTimeFormatterFactory(applicationProperties, timeZoneManager, authenticationContext);
        registerHost(DateTimeFormatterFactory.class, dateTimeFormatterFactory);
        registerHost(DateTimeFormatter.class, dateTimeFormatterFactory.formatter());
        registerHost(TimeZoneService.class, new InMemoryTimeZoneService(timeZoneManager));
        registerHost(TranslationManager.class, new InMemoryTranslationManager());
        registerHost(FileIconUtil.class, new InMemoryFileIconUtil());
        registerHost(MimeManager.class, new InMemoryMimeManager());
        registerHost(TimeTrackingConfiguration.class, new InMemoryTimeTrackingConfiguration(applicationProperties));
        registerHost(AvatarService.class, new InMemoryAvatarService(jiraBaseUrls, userManager));
        registerHost(TransactionSupport.class, new InMemoryTransactionSupport());
        registerHost(OfBizDelegator.class, new InMemoryOfBizDelegator());
        registerHost(TemplateRenderer.class, new VelocityTemplateRenderer(new InMemoryI18nResolver(authenticationContext)));
        registerHost(AttachmentManager.class, new InMemoryAttachmentManager(jiraHome));
        registerHost(DateTimeFieldChangeLogHelper.class, new InMemoryDateTimeFieldChangeLogHelper());
        registerHost(UserFormatManager.class, new InMemoryUserFormatManager());
        registerHost(UserFormats.class, new InMemoryUserFormats());
        registerHost(HistoryMetadataManager.class, new InMemoryHistoryMetadataManager());
        registerHost(DurationFormatterProvider.class, new InMemoryDurationFormatterProvider());
        registerHost(VelocityRequestContextFactory.class, new InMemoryVelocityRequestContextFactory());
        registerHost(ApplicationLinkService.class, new InMemoryApplicationLinkService());
        registerHost(MailQueue.class, new InMemoryMailQueue());
        registerHost(TaskManager.class, new InMemoryTaskManager());
        registerHost(PermissionSchemeManager.class, new InMemoryPermissionSchemeManager(permissionManager));
        registerHost(ProjectSidebarRenderer.class, new InMemoryProjectSidebarRenderer());
        registerHost(UsageTrackingService.class, new InMemoryUsageTrackingService());
        registerHost(GroupPickerSearchService.class,
                new InMemoryGroupPickerSearchService((InMemoryGroupManager) ComponentAccessor.getComponent(GroupManager.class)));
        registerHost(SecureUserTokenManager.class, new InMemorySecureUserTokenManager());
        registerHost(UserProjectHistoryManager.class, new InMemoryUserProjectHistoryManager(permissionManager));
        registerHost(FieldScreenRendererFactory.class, new InMemoryFieldScreenRendererFactory(issueTypeScreenSchemeManager,
                ComponentAccessor.getComponent(FieldLayoutManager.class)));
        InMemoryJqlOperandResolver jqlOperandResolver = new InMemoryJqlOperandResolver();
        registerHost(JqlOperandResolver.class, jqlOperandResolver);
        registerHost(CustomFieldInputHelper.class, new InMemoryCustomFieldInputHelper(customFieldManager));
        registerHost(FieldVisibilityManager.class, new InMemoryFieldVisibilityManager(ComponentAccessor.getComponent(FieldLayoutManager.class),
                customFieldManager, projectManager));
        registerHost(IssueLinkTypeService.class, new InMemoryIssueLinkTypeService(issueLinkTypeManager));
        registerHost(DateFieldFormat.class, new InMemoryDateFieldFormat(dateTimeFormatterFactory.formatter()));
        registerHost(ConfigFileHandler.class, new InMemoryConfigFileHandler());
        registerHost(JiraDataImporter.class, new InMemoryJiraDataImporter(issueService, projectManager, ComponentAccessor.getVersionManager(),
                issueTypeManager, constantsManager, customFieldManager, ComponentAccessor.getOptionsManager(), labelManager, issueLinkManager,
                issueLinkTypeManager, authenticationContext));
        registerHost(ProjectService.class, new InMemoryProjectService(permissionManager));
        registerHost(WebInterfaceManager.class, new InMemoryWebInterfaceManager());
        registerHost(TemporaryAttachmentsMonitorLocator.class, new InMemoryTemporaryAttachmentsMonitorLocator());
        registerHost(WorkflowSchemeManager.class, new InMemoryWorkflowSchemeManager());
        registerHost(BulkEditBeanSessionHelper.class, new BulkEditBeanSessionHelper());

        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element ao : children(root, "ao")) {
            for (Element entity : children(ao, "entity")) {
                entities.add(load(entity.getTextContent()));
            }
        }
        if (!entities.isEmpty()) {
            activeObjects.migrate(entities.toArray(new Class[0]));
        }
        Map<Class<?>, String> services = new HashMap<>();
        List<Class<?>> configurations = new ArrayList<>();
        for (Element component : children(root, "component")) {
            Class<?> componentClass = load(component.getAttribute("class"));
            if (componentClass.isAnnotationPresent(Configuration.class)) {
                // a Spring Java configuration: its beans are made in a context of their own under the plug-in's (below)
                configurations.add(componentClass);
                continue;
            }
            RootBeanDefinition definition = new RootBeanDefinition(componentClass);
            definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            // the project import's handlers read the plug-in's tables as they are made: made when an import asks for them
            definition.setLazyInit(PluggableImportAoEntityHandler.class.isAssignableFrom(definition.getBeanClass()));
            context.registerBeanDefinition(component.getAttribute("key"), definition);
            for (Element exported : children(component, "interface")) {
                services.put(load(exported.getTextContent()), component.getAttribute("key"));
            }
        }
        // the OSGi lookup finds an exported component while the others are made (created then, if not yet)
        ComponentAccessor.registerServices(type -> services.containsKey(type) ? context.getBean(services.get(type)) : null);
        for (Element rest : children(root, "rest")) {
            // Only the numbered version is mapped; the REST plugin also serves a module at
            // /rest/{path}/latest.
            String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
            for (Element restPackage : children(rest, "package")) {
                restPackages.add(restPackage.getTextContent().trim());
                restModules.computeIfAbsent(path, p -> new ArrayList<>()).add(restPackage.getTextContent().trim());
            }
        }
        context.refresh();
        for (Element component : children(root, "component")) {
            String componentKey = component.getAttribute("key");
            if (!context.containsBeanDefinition(componentKey) || context.getBeanDefinition(componentKey).isLazyInit()) {
                continue;
            }
            Object bean = context.getBean(componentKey);
            for (Element exported : children(component, "interface")) {
                ComponentAccessor.register(load(exported.getTextContent()), bean);
            }
        }
        if (!configurations.isEmpty()) {
            AnnotationConfigApplicationContext configured = new AnnotationConfigApplicationContext();
            configured.setParent(context);
            configurations.forEach(configured::register);
            configured.refresh();
            context.addApplicationListener(event -> {
                if (event instanceof ContextClosedEvent && ((ContextClosedEvent) event).getApplicationContext() == context) {
                    configured.close();
                }
            });
        }
        for (Element module : children(root, "customfield-type")) {
            String completeKey = key + ":" + module.getAttribute("key");
            CustomFieldType<?, ?> type = createModule(module);
            if (type == null) {
                continue;
            }
            if (type instanceof AbstractCustomFieldType) {
                ((AbstractCustomFieldType<?, ?>) type).init(new CustomFieldTypeModuleDescriptor() {
                    @Override
                    public String getCompleteKey() {
                        return completeKey;
                    }

                    @Override
                    public String getName() {
                        return module.getAttribute("name");
                    }

                    @Override
                    public String getDescription() {
                        return children(module, "description").stream().map(e -> e.getTextContent().trim()).findFirst().orElse(null);
                    }
                });
            }
            customFieldManager.addCustomFieldType(completeKey, type);
        }
        for (Element module : children(root, "customfield-searcher")) {
            String moduleKey = module.getAttribute("key");
            CustomFieldSearcher searcher = createModule(module);
            if (searcher == null) {
                continue;
            }
            searcher.init(new CustomFieldSearcherModuleDescriptor() {
                @Override
                public String getKey() {
                    return moduleKey;
                }

                @Override
                public String getCompleteKey() {
                    return key + ":" + moduleKey;
                }
            });
            for (Element valid : children(module, "valid-customfield-type")) {
                customFieldManager.addCustomFieldSearcher(valid.getAttribute("package") + ":" + valid.getAttribute("key"), searcher);
            }
        }
        for (Element module : children(root, "jql-function")) {
            JqlFunction function = createModule(module);
            if (function != null) {
                function.init(() -> ComponentAccessor.getJiraAuthenticationContext().getI18nHelper());
                jqlOperandResolver.addFunction(function);
            }
        }
        TemplateRenderer templateRenderer = ComponentAccessor.getComponent(TemplateRenderer.class);
        for (Element module : children(root, "web-panel")) {
            Element provider = children(module, "context-provider").stream().findFirst().orElse(null);
            ContextProvider contextProvider = provider == null ? null : createModule(provider);
            List<Condition> conditions = conditions(module);
            if ((provider != null && contextProvider == null) || conditions == null) {
                continue;
            }
            if (contextProvider != null) {
                contextProvider.init(params(provider));
            }
            modules.put(module.getAttribute("key"), new InMemoryWebPanel(module.getAttribute("key"), module.getAttribute("location"),
                    Integer.parseInt(attribute(module, "weight", "0")), conditions, contextProvider, resource(module, "view"), templateRenderer));
        }
        for (Element module : children(root, "issue-tabpanel")) {
            AbstractIssueTabPanel3 panel = createModule(module);
            if (panel != null) {
                panel.init(new IssueTabPanelModuleDescriptor() {
                    @Override
                    public I18nHelper getI18nBean() {
                        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
                    }

                    @Override
                    public String getHtml(String resourceName, Map<String, ?> startingParams) {
                        return render(templateRenderer, resource(module, resourceName), startingParams);
                    }
                });
                modules.put(module.getAttribute("key"), panel);
            }
        }
        for (Element module : children(root, "project-tabpanel")) {
            AbstractProjectTabPanel panel = createModule(module);
            if (panel != null) {
                panel.init((resourceName, startingParams) -> render(templateRenderer, resource(module, resourceName), startingParams));
                modules.put(module.getAttribute("key"), panel);
            }
        }
        for (Element module : children(root, "workflow-validator")) {
            WorkflowPluginValidatorFactory factory = createModule(module);
            Element validatorClass = children(module, "validator-class").stream().findFirst().orElse(null);
            if (factory != null && validatorClass != null) {
                modules.put(module.getAttribute("key"), context.getAutowireCapableBeanFactory()
                        .createBean(load(validatorClass.getTextContent()), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
            }
        }
        for (Element module : children(root, "external-system-importer")) {
            AbstractImporterController controller = createModule(module);
            if (controller != null) {
                AbstractImporterController.register(key + ":" + module.getAttribute("key"), controller);
            }
        }
        enabled = true;
        EventPublisher eventPublisher = context.getBean(EventPublisher.class);
        // Only ActiveObjects modules get a module enabled event here; the plugin system publishes
        // one for every module it enables.
        for (Element ao : children(root, "ao")) {
            eventPublisher.publish(new PluginModuleEnabledEvent(moduleDescriptor(ao.getAttribute("key"), activeObjects)));
        }
        eventPublisher.publish(new PluginEnabledEvent(this));
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
    }

    /**
     * Serves the REST modules under /rest/{path}/{version}, the servlets under /plugins/servlet, the servlet filters
     * in the order of their locations and weights (the basic auth login after the before-login ones) and the web
     * actions under /secure; answers the port it listens on.
     */
    public int serve(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        MultipartConfigElement multipart = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));

        List<Element> filters = children(descriptor, "servlet-filter");
        filters.sort(Comparator.comparingInt((Element f) -> FILTER_LOCATIONS.indexOf(attribute(f, "location", "before-dispatch")))
                .thenComparingInt(f -> Integer.parseInt(attribute(f, "weight", "100"))));
        FilterHolder login = new FilterHolder(new BasicAuthFilter(context.getBean(UserManager.class), context.getBean(JiraAuthenticationContext.class)));
        for (Element module : filters) {
            if (login != null && FILTER_LOCATIONS.indexOf(attribute(module, "location", "before-dispatch")) > FILTER_LOCATIONS.indexOf("before-login")) {
                handler.addFilter(login, "/*", EnumSet.of(DispatcherType.REQUEST));
                login = null;
            }
            Filter filter = createModule(module);
            if (filter == null) {
                continue;
            }
            EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
            children(module, "dispatcher").forEach(d -> dispatchers.add(DispatcherType.valueOf(d.getTextContent().trim())));
            // The module's init-param elements are not passed on, so the filter starts with no
            // init parameters from the descriptor; the servlet filter module hands them to the
            // filter's configuration.
            FilterHolder holder = new FilterHolder(filter);
            for (Element pattern : children(module, "url-pattern")) {
                handler.addFilter(holder, pattern.getTextContent().trim(),
                        dispatchers.isEmpty() ? EnumSet.of(DispatcherType.REQUEST) : dispatchers);
            }
        }
        if (login != null) {
            handler.addFilter(login, "/*", EnumSet.of(DispatcherType.REQUEST));
        }

        for (Map.Entry<String, List<String>> module : restModules.entrySet()) {
            DefaultResourceConfig config = new DefaultResourceConfig(annotatedClasses(module.getValue()));
            config.getClasses().add(JacksonJaxbJsonProvider.class);
            config.getClasses().add(MultipartFormParamProvider.class);
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            ServletHolder rest = new ServletHolder(new ServletContainer(config) {
                @Override
                protected void initiate(ResourceConfig resourceConfig, WebApplication application) {
                    application.initiate(resourceConfig, new SpringProviders());
                }
            });
            rest.getRegistration().setMultipartConfig(multipart);
            handler.addServlet(rest, module.getKey() + "/*");
        }
        for (Element module : children(descriptor, "servlet")) {
            HttpServlet servlet = createModule(module);
            if (servlet != null) {
                // The module's init-param elements are not passed on, so the servlet starts with
                // no init parameters from the descriptor; the servlet module hands them to the
                // servlet's configuration.
                ServletHolder holder = new ServletHolder(servlet);
                for (Element pattern : children(module, "url-pattern")) {
                    handler.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
                }
            }
        }
        WebActionServlet actions = new WebActionServlet(context.getAutowireCapableBeanFactory(),
                context.getBean(TemplateRenderer.class), context.getBean(JiraAuthenticationContext.class),
                context.getBean(GlobalPermissionManager.class));
        for (Element webwork : children(descriptor, "webwork1")) {
            for (Element actionsElement : children(webwork, "actions")) {
                for (Element action : children(actionsElement, "action")) {
                    Map<String, String> views = new HashMap<>();
                    children(action, "view").forEach(v -> views.put(v.getAttribute("name"), v.getTextContent().trim()));
                    actions.addAction(action.getAttribute("alias"), load(action.getAttribute("name")), views,
                            action.getAttribute("roles-required"));
                }
            }
        }
        // the host's own pages that the plug-in's pages lead to
        actions.addAction("AttachTemporaryFile", AttachTemporaryFile.class, Collections.emptyMap(), "");
        actions.addAction("ImporterLogsPage", ImporterLogsPage.class, Map.of("success", "/templates/jira/importer-logs-page.vm",
                "error", "/templates/jira/importer-logs-page.vm"), "");
        ServletHolder actionHolder = new ServletHolder(actions);
        actionHolder.getRegistration().setMultipartConfig(multipart);
        handler.addServlet(actionHolder, "*.jspa");

        server.setHandler(handler);
        server.start();
        int localPort = connector.getLocalPort();
        if (applicationProperties.getDefaultBackedString(InMemoryJiraBaseUrls.BASE_URL) == null) {
            applicationProperties.setString(InMemoryJiraBaseUrls.BASE_URL, "http://127.0.0.1:" + localPort);
        }
        return localPort;
    }

    public void stop() {
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                System.err.println("The server did not stop: " + e);
            }
        }
        if (context.isActive()) {
            context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStop);
            context.close();
        }
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    /**
     * The module of the key that the host created from the descriptor (web panel, issue or project tab panel, the
     * validator of a workflow validator); null when there is none or it stayed disabled.
     */
    public Object getModule(String moduleKey) {
        return modules.get(moduleKey);
    }

    /** The conditions of the module, each created and initialised with its parameters; null when one cannot be. */
    private List<Condition> conditions(Element module) throws ClassNotFoundException {
        List<Condition> conditions = new ArrayList<>();
        for (Element element : children(module, "condition")) {
            Condition condition = createModule(element);
            if (condition == null) {
                return null;
            }
            condition.init(params(element));
            conditions.add(condition);
        }
        return conditions;
    }

    private static Map<String, String> params(Element element) {
        Map<String, String> params = new LinkedHashMap<>();
        children(element, "param").forEach(p -> params.put(p.getAttribute("name"), p.getAttribute("value")));
        return params;
    }

    /** The location of the module's resource of the name. */
    private static String resource(Element module, String resourceName) {
        return children(module, "resource").stream().filter(r -> resourceName.equals(r.getAttribute("name")))
                .map(r -> r.getAttribute("location")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No resource " + resourceName + " in " + module.getAttribute("key")));
    }

    @SuppressWarnings("unchecked")
    private static String render(TemplateRenderer renderer, String template, Map<String, ?> params) {
        StringWriter writer = new StringWriter();
        try {
            renderer.render(template, new HashMap<>((Map<String, Object>) params), writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    private <T> void registerHost(Class<T> type, T instance) {
        ComponentAccessor.register(type, instance);
        context.registerBean(type, () -> instance);
    }

    /**
     * Creates the module's class with constructor injection; as on the host, a module that cannot be created stays
     * disabled (null) and the plug-in starts without it.
     */
    @SuppressWarnings("unchecked")
    private <T> T createModule(Element module) throws ClassNotFoundException {
        Class<?> moduleClass = load(module.getAttribute("class"));
        try {
            return (T) context.getAutowireCapableBeanFactory().createBean(moduleClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        } catch (BeansException e) {
            System.err.println("Module " + key + ":" + module.getAttribute("key") + " is disabled: " + e.getMostSpecificCause());
            return null;
        }
    }

    /**
     * The root resources and providers of the packages (and their sub-packages), found by reflection: Jersey's own
     * scanner cannot read the class files of this Java version.
     */
    private static Set<Class<?>> annotatedClasses(List<String> packages) throws IOException, URISyntaxException {
        Set<Class<?>> found = new LinkedHashSet<>();
        ClassLoader loader = Launcher.class.getClassLoader();
        for (String restPackage : packages) {
            String folder = restPackage.replace('.', '/');
            for (URL url : Collections.list(loader.getResources(folder))) {
                List<String> names = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().map(JarEntry::getName).filter(n -> n.startsWith(folder + "/")).forEach(names::add);
                    }
                } else {
                    Path base = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        files.map(f -> folder + "/" + base.relativize(f).toString().replace('\\', '/')).forEach(names::add);
                    }
                }
                for (String name : names) {
                    if (name.endsWith(".class") && !name.contains("$")) {
                        try {
                            Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                            if (type.isAnnotationPresent(javax.ws.rs.Path.class) || type.isAnnotationPresent(Provider.class)) {
                                found.add(type);
                            }
                        } catch (ClassNotFoundException | LinkageError e) {
                            System.err.println("REST: " + name + " cannot be loaded: " + e);
                        }
                    }
                }
            }
        }
        return found;
    }

    private static String attribute(Element element, String name, String fallback) {
        return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(String className) throws ClassNotFoundException {
        // loaded, not initialised: as on the host, a class's static parts run when it is first used
        return (Class<T>) Class.forName(className.trim(), false, Launcher.class.getClassLoader());
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && tag.equals(nodes.item(i).getNodeName())) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    /** Creates the REST resources of the plug-in's packages through Spring, with constructor injection. */
    private class SpringProviders implements IoCComponentProviderFactory {

        @Override
        public IoCComponentProvider getComponentProvider(Class<?> type) {
            return getComponentProvider(null, type);
        }

        @Override
        public IoCComponentProvider getComponentProvider(ComponentContext componentContext, Class<?> type) {
            if (restPackages.stream().noneMatch(p -> type.getName().startsWith(p + "."))) {
                return null;
            }
            return new IoCInstantiatedComponentProvider() {
                @Override
                public Object getInstance() {
                    return context.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                }

                @Override
                public Object getInjectableInstance(Object instance) {
                    return instance;
                }
            };
        }
    }

    // Plugin: the plug-in this launcher loaded.

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return () -> version;
    }

    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
        // Only beans of the context are looked up, so the descriptor's other modules (web panels,
        // tab panels, custom field types) give null, unlike the plugin system, which has a
        // descriptor for every module.
        return context.containsBean(moduleKey) ? moduleDescriptor(moduleKey, context.getBean(moduleKey)) : null;
    }

    private <T> ModuleDescriptor<T> moduleDescriptor(String moduleKey, T module) {
        return new ModuleDescriptor<T>() {
            @Override
            public String getKey() {
                return moduleKey;
            }

            @Override
            public Plugin getPlugin() {
                return Launcher.this;
            }

            @Override
            public T getModule() {
                return module;
            }
        };
    }

    @Override
    public void disable() {
        EventPublisher eventPublisher = context.getBean(EventPublisher.class);
        eventPublisher.publish(new PluginDisablingEvent(this));
        // Only the flag changes and the events go out; servlets, filters, REST resources and
        // components keep running, while the plugin system disables every module of a plug-in it
        // disables.
        enabled = false;
        eventPublisher.publish(new PluginDisabledEvent(this));
    }

    public boolean isEnabled() {
        return enabled;
    }

    // PluginAccessor: the host holds this one plug-in.

    @Override
    public Plugin getPlugin(String pluginKey) {
        return key.equals(pluginKey) ? this : null;
    }

    @Override
    public Plugin getEnabledPlugin(String pluginKey) {
        return enabled ? getPlugin(pluginKey) : null;
    }

    @Override
    public boolean isPluginEnabled(String pluginKey) {
        return getEnabledPlugin(pluginKey) != null;
    }

    @Override
    public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass) {
        return new ArrayList<>(context.getBeansOfType(moduleClass).values());
    }

    @Override
    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        // Always empty in this stub, unlike the plugin system, which lists the enabled module
        // descriptors of the class.
        return Collections.emptyList();
    }
}
