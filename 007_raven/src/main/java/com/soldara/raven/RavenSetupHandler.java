/*
 * Drives the add-on's setup and teardown from Spring bean callbacks, plugin framework events and
 * the SAL lifecycle. Once Spring wires the bean, it registers with the event publisher so its
 * listener methods fire. Enabling the main plugin runs setup, which loads configuration, runs
 * upgrade tasks, creates Jira issue types, link types, fields, screens and notification schemes,
 * then registers jobs and bulk operations. Disabling reverses the runtime parts and removes the
 * dynamic test plan service, keeping its cron in configuration so an enterprise onStart can
 * recreate it on the same schedule. The export queue starts when the plugin's ao-module is enabled
 * and stops in onStop.
 */
package com.soldara.raven;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceException;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.google.common.collect.Lists;
import com.soldara.jiraxporter.commons.document.builder.api.license.AsposeLicenseLoader;
import com.soldara.raven.analytics.AnalyticsJobService;
import com.soldara.raven.bulk.ResetRequirementStatusCustomFieldsBulkOperation;
import com.soldara.raven.bulk.ResetTestRunStatusCustomFieldsBulkOperation;
import com.soldara.raven.bulk.XporterExportBulkOperation;
import com.soldara.raven.configuration.ConnectionProviderService;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.customfield.RavenCustomFieldManager;
import com.soldara.raven.document.generator.scheduler.ScheduleManager;
import com.soldara.raven.dynamictestplan.DynamicTestPlanUpdaterService;
import com.soldara.raven.issue.link.RavenIssueLinkTypeManager;
import com.soldara.raven.issuetype.RavenIssueTypeManager;
import com.soldara.raven.notification.RavenNotificationSchemeManager;
import com.soldara.raven.queue.ExportQueueLauncher;
import com.soldara.raven.requirement.CachedRequirementCoverageService;
import com.soldara.raven.requirement.storage.ReqStatusUpgradeManager;
import com.soldara.raven.screen.RavenScreenManager;
import com.soldara.raven.service.IntegrityService;
import com.soldara.raven.service.TestRunRequirementStatusService;
import com.soldara.raven.service.document.generator.ProcessDeletionService;
import com.soldara.raven.service.enterprise.EnterpriseService;
import com.soldara.raven.upgrade.CustomFieldStoreIdUpdateTask;
import com.soldara.raven.upgrade.EnterpriseXrayUpgrader;
import com.soldara.raven.upgrade.IssueLinkTypeStoreUpgradeTask;
import com.soldara.raven.upgrade.IssueTypeStoreIdUpdateTask;
import com.soldara.raven.upgrade.JIRAPluginUpgrader;
import com.soldara.raven.upgrade.StandardXrayUpgrader;
import com.soldara.raven.upgrade.UpgradeException;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class RavenSetupHandler implements LifecycleAware, DisposableBean, InitializingBean {

    private static final Logger LOG = LoggerFactory.getLogger(RavenSetupHandler.class);

    /**
     * Source of the plugin events handled below. Registration happens in afterPropertiesSet, not
     * in the constructor.
     */
    private final EventPublisher eventPublisher;
    /**
     * Holds the settings loaded in setup, and the dynamic test plan cron expression that is kept
     * across removal and recreation of that service.
     */
    private final RavenConfiguration config;
    private final RavenIssueTypeManager issueTypesManager;
    private final RavenCustomFieldManager customFieldsManager;
    private final RavenScreenManager screensManager;
    private final RavenIssueLinkTypeManager ravenIssueLinkTypeManager;
    private final RavenNotificationSchemeManager ravenNotificationSchemeManager;
    private final JIRAPluginUpgrader jiraPluginUpgrader;
    private final IssueTypeStoreIdUpdateTask issueTypeIdUpgradeTask;
    private final CustomFieldStoreIdUpdateTask customFieldIdUpgradeTask;
    private final IssueLinkTypeStoreUpgradeTask issueLinkTypeStoreUpgradeTask;
    private final TestRunRequirementStatusService testRunRequirementStatusService;
    private final CachedRequirementCoverageService cachedRequirementCoverageService;
    private final ConnectionProviderService connectionProviderService;
    private final AnalyticsJobService analyticsJobService;
    private final ReqStatusUpgradeManager reqStatusUpgradeManager;
    private final IntegrityService integrityService;
    private final PluginAccessor pluginAccessor;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ServiceManager serviceManager;
    /**
     * Started on the ao-module enable event and stopped only in onStop, not when the plugin is
     * disabling.
     */
    private final ExportQueueLauncher exportQueueLauncher;
    private final ClusterLockService clusterLockService;
    private final ProcessDeletionService processService;
    private final ScheduleManager scheduleManager;
    private final EnterpriseService enterpriseService;

    /**
     * Only stores the injected collaborators, and no work is done until Spring calls
     * afterPropertiesSet and plugin events arrive. The customFieldStoreIdUpdateTask parameter is
     * kept as customFieldIdUpgradeTask.
     */
    public RavenSetupHandler(final EventPublisher eventPublisher, final RavenConfiguration config, final RavenIssueTypeManager issueTypesManager,
    		                final RavenCustomFieldManager customFieldsManager, final RavenScreenManager screensManager,
		                    final RavenIssueLinkTypeManager ravenIssueLinkTypeManager, final RavenNotificationSchemeManager ravenNotificationSchemeManager,
		                    final JIRAPluginUpgrader jiraPluginUpgrader, final IssueTypeStoreIdUpdateTask issueTypeIdUpgradeTask, 
		                    final CustomFieldStoreIdUpdateTask customFieldStoreIdUpdateTask, final IssueLinkTypeStoreUpgradeTask issueLinkTypeStoreUpgradeTask,
		                    final TestRunRequirementStatusService testRunRequirementStatusService, final CachedRequirementCoverageService cachedRequirementCoverageService,
		                    final ConnectionProviderService connectionProviderService, final AnalyticsJobService analyticsJobService,
		                    final ReqStatusUpgradeManager reqStatusUpgradeManager, final IntegrityService integrityService, final PluginAccessor pluginAccessor, 
		                    final PluginSettingsFactory pluginSettingsFactory, final ServiceManager serviceManager, final ExportQueueLauncher exportQueueLauncher,
		                    final ClusterLockService clusterLockService, final ProcessDeletionService processService, final ScheduleManager scheduleManager, 
		                    final EnterpriseService enterpriseService) {

        this.eventPublisher = eventPublisher;
        this.config = config;
        this.issueTypesManager = issueTypesManager;
        this.customFieldsManager = customFieldsManager;
        this.screensManager = screensManager;
        this.ravenIssueLinkTypeManager = ravenIssueLinkTypeManager;
        this.ravenNotificationSchemeManager = ravenNotificationSchemeManager;
        this.jiraPluginUpgrader = jiraPluginUpgrader;
        this.issueTypeIdUpgradeTask = issueTypeIdUpgradeTask;
        this.customFieldIdUpgradeTask = customFieldStoreIdUpdateTask;
        this.issueLinkTypeStoreUpgradeTask = issueLinkTypeStoreUpgradeTask;
        this.testRunRequirementStatusService = testRunRequirementStatusService;
        this.cachedRequirementCoverageService = cachedRequirementCoverageService;
        this.connectionProviderService = connectionProviderService;
        this.analyticsJobService = analyticsJobService;
        this.reqStatusUpgradeManager = reqStatusUpgradeManager;
        this.integrityService = integrityService;
        this.pluginAccessor = pluginAccessor;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.serviceManager = serviceManager;
        this.exportQueueLauncher = exportQueueLauncher;
        this.clusterLockService = clusterLockService;
        this.processService = processService;
        this.scheduleManager = scheduleManager;
        this.enterpriseService = enterpriseService;
    }

    /**
     * Registering is what lets the PluginEventListener methods receive events; without it none of
     * the setup or teardown below would run.
     */
    @Override
    public void afterPropertiesSet() {
        // register ourselves with the EventPublisher
        eventPublisher.register(this);
    }

    /**
     * Spring calls this when the bean is discarded, and unregistering stops events from reaching
     * an instance that is being thrown away.
     */
    @Override
    public void destroy() {
        // unregister ourselves with the EventPublisher
        eventPublisher.unregister(this);
    }
    
    // Plugin Events

    @PluginEventListener
    public void onPluginEnabled(final PluginEnabledEvent event) throws CreateException, UpgradeException {
        // Enable events for every plugin arrive here, but only the main plugin key triggers the
        // full setup. That setup also runs the enterprise upgrade when the enterprise check
        // passes.
        if ("com.soldara.plugins.xray".equals(event.getPlugin().getKey())) {
            LOG.debug("    ### Xray add-on enabled.");
            LOG.debug("    ### Initializing Xray upon plugin enabled!");
            setup();
        }

        // Enabling the enterprise plugin runs only its upgrader, not setup. An UpgradeException
        // from it propagates out of this listener.
        if ("com.xblend.plugins.xray-enterprise".equals(event.getPlugin().getKey())) {
            LOG.debug("    ### Xray Enterprise add-on enabled.");
            LOG.debug("    ### Initializing Xray Enterprise upon plugin enabled!");
            upgradeXrayEnterpriseTasks();
        }
    }

    @PluginEventListener
    public void onPluginDisabled(final PluginDisabledEvent event) throws RemoveException {
        // Only logs; teardown is done in onPluginDisabling, which handles the earlier disabling
        // event.
        if ("com.soldara.plugins.xray".equals(event.getPlugin().getKey())) {
            LOG.info("Xray add-on disabled");
        }
    }

    @PluginEventListener
    public void onPluginDisabling(final PluginDisablingEvent event) throws RemoveException {
        // Teardown order: stop the requirement status upgrade with a reason, shut down the
        // coverage cache, unschedule the scheduler's jobs and the analytics job, then remove the
        // dynamic test plan service.
        if ("com.soldara.plugins.xray".equals(event.getPlugin().getKey())) {
        	LOG.debug("Xray add-on is disabling");
            reqStatusUpgradeManager.stopUpgrade("Xray was disabled");
            cachedRequirementCoverageService.shutdown();
            scheduleManager.unscheduleJobs();
            analyticsJobService.unregisterJob();
            // The service's current cron is saved before removal, so a later onStart restores the
            // same schedule.
            deleteDynamicTestPlanService();
        }
    }

    @PluginEventListener
    public void onActiveObjectsEnabled(final PluginModuleEnabledEvent event) {
        // Both the plugin key and the module key must match, so enabling any other module of the
        // plugin leaves the queue untouched.
        if ("com.soldara.plugins.xray".equals(event.getModule().getPlugin().getKey()) &&
                "ao-module".equals(event.getModule().getKey())) {
            exportQueueLauncher.start();
        }
    }

    // LifecycleAware
    @Override
    public void onStart() {
        // Licenses are loaded on every start, before and regardless of the dynamic test plan
        // service step.
        AsposeLicenseLoader.loadAsposeWordsLicense();
        AsposeLicenseLoader.loadAsposeCellsLicense();
        try {
            createDynamicTestPlanService();
        } catch (ServiceException e) {
            LOG.debug(e.getMessage());

            // Wrapping in RuntimeException lets the checked ServiceException leave onStart, whose
            // signature declares none; only its message is logged first, at debug level.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onStop()
    {
        // Only the export queue is stopped here, since jobs and the dynamic test plan service are
        // torn down in onPluginDisabling.
        exportQueueLauncher.stop();
    }

    /**
     * The whole initialization sits in one try block, so the first failing step skips every later
     * one. An IOException is only logged and leaves the plugin enabled, while any other exception
     * is logged and the main plugin is disabled.
     */
    private void setup() {
        try {
            config.loadSettings();
            config.initDefaults();
            // The three store-id upgrade tasks run through the plugin upgrader before any issue
            // types, link types or custom fields are created.
            jiraPluginUpgrader.runUpgradeTasks(Lists.newArrayList(new PluginUpgradeTask[]{
                    issueTypeIdUpgradeTask,
                    customFieldIdUpgradeTask,
                    issueLinkTypeStoreUpgradeTask}));
            connectionProviderService.initialize();
            issueTypesManager.createIssueTypes();
            ravenIssueLinkTypeManager.createIssueLinkTypes();
            customFieldsManager.createCustomFields();
            screensManager.createTestScreens();
            screensManager.createPreConditionScreens();
            screensManager.createTestSetScreens();
            screensManager.createTestExecutionScreens();
            screensManager.createTestPlanScreens();
            screensManager.createSubTaskTestExecutionScreens();
            screensManager.addRequirementFieldsToDefaultScreen();
            ravenNotificationSchemeManager.createNotificationSchemes();
            // The standard upgrade always runs. The enterprise upgrade follows only when the
            // enterprise check passes, and it is the same upgrader that enabling the enterprise
            // plugin triggers.
            upgradeXrayTasks();
            if (enterpriseService.isXrayEnterprise()) {
                upgradeXrayEnterpriseTasks();
            }
            testRunRequirementStatusService.initStatuses();
            integrityService.checkIntegrity();
            LOG.debug("Delete processes is started.");
            processService.deleteProcesses();
            LOG.debug("Delete processes completed.");
            // Jobs and bulk operations are registered last, so they exist only after every earlier
            // step succeeded.
            analyticsJobService.registerJob();
            scheduleManager.scheduleJobs();
            initBulkOperations();
            LOG.info("Xray add-on initialized successfully.");
        } catch (final IOException e) {
            LOG.error(e.getMessage(), e);
        } catch (Exception e) {

            LOG.error("Xray add-on initialization failed! Disabling Xray add-on...", e);

            // The plugin is looked up through ComponentAccessor rather than the injected accessor.
            // The null check skips disabling when no enabled plugin has that key.
            final Plugin plugin = ComponentAccessor.getPluginAccessor().getEnabledPlugin("com.soldara.plugins.xray");
            if (plugin != null) {
                plugin.disable();
            }
        }
    }

    private void upgradeXrayTasks() throws UpgradeException {
        // A new upgrader is built on each call from the shared plugin accessor, settings factory
        // and cluster lock service. When called from setup, its UpgradeException lands in the
        // generic catch and disables the plugin.
        StandardXrayUpgrader standardXrayUpgrader = new StandardXrayUpgrader(pluginAccessor, pluginSettingsFactory, clusterLockService);
        standardXrayUpgrader.upgrade();
    }

    private void upgradeXrayEnterpriseTasks() throws UpgradeException {
        // Called both from the enterprise enable event and from setup, so it can run more than
        // once; each call builds a fresh upgrader.
        EnterpriseXrayUpgrader enterpriseXrayUpgrader = new EnterpriseXrayUpgrader(pluginAccessor, pluginSettingsFactory, clusterLockService);
        enterpriseXrayUpgrader.upgrade();
    }

    /**
     * Does nothing unless the enterprise check passes.
     */
    private void createDynamicTestPlanService() throws ServiceException {
        LOG.info("Jira has started. Creating Dynamic Test Plan Services.");
        if (!enterpriseService.isXrayEnterprise()) {
            LOG.info("Xray service Dynamic Test Plan was not created because it does not have Xray Enterprise.");
            return;
        }
        // Scans all registered Jira services by class name so that a restart does not add a second
        // copy of the updater.
        boolean isServiceCreated = serviceManager.getServices().stream()
                .map(JiraServiceContainer::getServiceClass)
                .filter(s -> s.equals(DynamicTestPlanUpdaterService.class.getName()))
                .findFirst()
                .isPresent();

        if (!isServiceCreated) {
            // When no cron is stored (null), this Quartz expression is used, which fires at minute
            // zero of every second hour. A cron saved earlier by deleteDynamicTestPlanService is
            // reused instead.
            String schedule = Optional.ofNullable(config.getDynamicTestPlanCronExpression()).orElse("0 0 0/2 1/1 * ? *");
            serviceManager.addService("Dynamic Test Plans Updater", DynamicTestPlanUpdaterService.class, schedule);
            LOG.info("Xray service Dynamic Test Plan Updater created");
        }
    }

    private void deleteDynamicTestPlanService() {
        // Only the first service whose class matches the updater is removed.
        Optional<JiraServiceContainer> service = serviceManager.getServices().stream()
                .filter(s -> s.getServiceClass().equals(DynamicTestPlanUpdaterService.class.getName()))
                .findFirst();

        if (service.isPresent()) {
            // The cron is stored before removal, even if the removal then fails, so
            // createDynamicTestPlanService can recreate the service on the same schedule.
            config.setDynamicTestPlanCronExpression(service.get().getCronExpression());
            try {
                serviceManager.removeService(service.get().getId());
            } catch (Exception e) {
                LOG.error("Xray service Dynamic Test Plan Updater could not be deleted");
            }
            LOG.info("Xray service Dynamic Test Plan Updater was deleted");
        }
    }

    /**
     * Registers the custom bulk operations with Jira's bulk operation manager.
     */
    private void initBulkOperations() {
        LOG.debug("Initializing custom bulk operations...");
        // One plain bulk operation and two progress-aware ones are registered, each under a
        // message-key style name.
        ComponentAccessor.getBulkOperationManager().addBulkOperation(
                "raven.bulk.operation.export.name", XporterExportBulkOperation.class);
        ComponentAccessor.getBulkOperationManager().addProgressAwareBulkOperation(
                "bulk.reset.testrunstatus.operation.name",
                ResetTestRunStatusCustomFieldsBulkOperation.class);
        ComponentAccessor.getBulkOperationManager().addProgressAwareBulkOperation(
                "bulk.reset.requirementstatus.operation.name",
                ResetRequirementStatusCustomFieldsBulkOperation.class);
        LOG.debug("Bulk operations initialized.");
    }

}
