/*
 * Drives a four-step Jira importer wizard that loads tests from CSV. createImportProcessBean turns
 * a valid setup page into a CsvImportConfig, lets the config file handler fill it, prepares the
 * attachment helper and stores the result in the session; createDataBean later reads that config
 * back and wraps it, with the injected services, in a TestCaseCsvImporter. The two calls must run
 * in that order, and both use one attachment helper and one date format config created in the
 * constructor.
 */
package com.soldara.raven.csvimport;

import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugins.importer.imports.importer.ImportDataBean;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.plugins.importer.web.AbstractImporterController;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.jira.plugins.importer.web.ConfigFileHandler;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.csvimport.attachment.AttachmentImportHelper;
import com.soldara.raven.csvimport.web.XrayCSVSetupPage;
import com.soldara.raven.csvimport.web.XrayFieldMappingsPage;
import com.soldara.raven.csvimport.web.XrayProjectMappingPage;
import com.soldara.raven.csvimport.web.XrayValueMappingsPage;
import com.soldara.raven.service.NumberValueFormatter;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionService;
import com.soldara.raven.service.analytics.XrayEventPublisherService;
import com.soldara.raven.service.project.PriorityService;

import java.util.List;

@DoNotObfuscate
public class XrayCSVImporterController extends AbstractImporterController {

    /**
     * Default importer id handed to the superclass; the second constructor replaces it with a
     * caller-supplied id.
     */
    private static final String IMPORT_ID = "XrayCSVImporter";
    /**
     * Config bean name passed to the superclass alongside the importer id.
     */
    private static final String IMPORT_CONFIG_BEAN = "com.soldara.raven.csvimport.config";

    private final ConfigFileHandler configFileHandler;
    private final IssueLinkTypeService issueLinkTypeService;
    private final CustomFieldManager customFieldManager;
    /**
     * Built once from the time zone service and user context and reused by every CsvImportConfig
     * this controller creates.
     */
    private final DateFormatConfig simpleCSVDateParser;
    /**
     * Single helper created in the constructor, prepared after a successful setup step and later
     * passed to each TestCaseCsvImporter.
     */
    private final AttachmentImportHelper attachmentImportHelper;
    private final I18nHelper i18n;
    private final FieldManager fieldManager;
    private final DateFieldFormat dateFormatter;
    private final DateTimeFormatter dateTimeFormatter;
    private final TestRepositoryManager testRepositoryManager;
    private final RavenIssueTypeService issueTypeService;
    private final XrayEventPublisherService publisherService;
    private final OptionsManager optionsManager;
    private final PriorityService priorityService;
    private final TimeZoneService timeZoneService;
    private final JiraAuthenticationContext authenticationContext;
    private final NumberValueFormatter numberValueFormatter;
    private final PermissionService permissionService;
    private final TestRepositoryPermissionService testRepositoryPermissionService;
    private final ProjectManager projectManager;

    /**
     * Wires the importer under IMPORT_ID; apart from that id it does the same work as the
     * constructor below.
     */
    public XrayCSVImporterController(
            JiraDataImporter jiraDataImporter,
            ConfigFileHandler configFileHandler,
            IssueLinkTypeService issueLinkTypeService,
            CustomFieldManager customFieldManager,
            TimeZoneService timeZoneService,
            JiraAuthenticationContext authenticationContext,
            AttachmentPathManager attachmentPathManager,
            JiraHome jiraHome,
            FieldManager fieldManager,
            I18nHelper i18n,
            DateFieldFormat dateFormatter,
            DateTimeFormatter dateTimeFormatter,
            TestRepositoryManager testRepositoryManager,
            RavenIssueTypeService issueTypeService,
            XrayEventPublisherService publisherService,
            OptionsManager optionsManager,
            PriorityService priorityService,
            NumberValueFormatter numberValueFormatter,
            PermissionService permissionService,
            TestRepositoryPermissionService testRepositoryPermissionService,
            ProjectManager projectManager) {
        // Hands the config bean name and IMPORT_ID to the importer base class before any field is
        // set, as Java requires.
        super(jiraDataImporter, IMPORT_CONFIG_BEAN, IMPORT_ID);
        this.configFileHandler = configFileHandler;
        this.issueLinkTypeService = issueLinkTypeService;
        this.customFieldManager = customFieldManager;
        this.dateFormatter = dateFormatter;
        this.dateTimeFormatter = dateTimeFormatter;
        this.testRepositoryManager = testRepositoryManager;
        this.publisherService = publisherService;
        this.permissionService = permissionService;
        this.testRepositoryPermissionService = testRepositoryPermissionService;
        // Reads this.permissionService, so it must stay after that field is assigned or the helper
        // would receive null.
        this.attachmentImportHelper = new AttachmentImportHelper(attachmentPathManager, jiraHome, this.permissionService);
        this.i18n = i18n;
        this.simpleCSVDateParser = new DateFormatConfig(timeZoneService, authenticationContext);
        this.fieldManager = fieldManager;
        this.issueTypeService = issueTypeService;
        this.optionsManager = optionsManager;
        this.priorityService = priorityService;
        this.timeZoneService = timeZoneService;
        this.authenticationContext = authenticationContext;
        this.numberValueFormatter = numberValueFormatter;
        this.projectManager = projectManager;
    }

    /**
     * Same wiring, but registers the importer under the given importId instead of IMPORT_ID.
     */
    public XrayCSVImporterController(
            JiraDataImporter jiraDataImporter,
            ConfigFileHandler configFileHandler,
            IssueLinkTypeService issueLinkTypeService,
            CustomFieldManager customFieldManager,
            TimeZoneService timeZoneService,
            JiraAuthenticationContext authenticationContext,
            AttachmentPathManager attachmentPathManager,
            JiraHome jiraHome,
            FieldManager fieldManager,
            I18nHelper i18n,
            DateFieldFormat dateFormatter,
            DateTimeFormatter dateTimeFormatter,
            String importId,
            TestRepositoryManager testRepositoryManager,
            RavenIssueTypeService issueTypeService,
            XrayEventPublisherService publisherService,
            OptionsManager optionsManager,
            PriorityService priorityService,
            NumberValueFormatter numberValueFormatter,
            PermissionService permissionService,
            TestRepositoryPermissionService testRepositoryPermissionService,
            ProjectManager projectManager) {
        super(jiraDataImporter, IMPORT_CONFIG_BEAN, importId);
        this.configFileHandler = configFileHandler;
        this.issueLinkTypeService = issueLinkTypeService;
        this.customFieldManager = customFieldManager;
        this.dateFormatter = dateFormatter;
        this.dateTimeFormatter = dateTimeFormatter;
        this.publisherService = publisherService;
        this.timeZoneService = timeZoneService;
        this.permissionService = permissionService;
        this.testRepositoryPermissionService = testRepositoryPermissionService;
        // As in the first constructor, depends on permissionService having been assigned just
        // above.
        this.attachmentImportHelper = new AttachmentImportHelper(attachmentPathManager, jiraHome, this.permissionService);
        this.i18n = i18n;
        this.simpleCSVDateParser = new DateFormatConfig(timeZoneService, authenticationContext);
        this.fieldManager = fieldManager;
        this.testRepositoryManager = testRepositoryManager;
        this.issueTypeService = issueTypeService;
        this.optionsManager = optionsManager;
        this.priorityService = priorityService;
        this.authenticationContext=authenticationContext;
        this.numberValueFormatter = numberValueFormatter;
        this.projectManager = projectManager;
    }

    @Override
    public boolean createImportProcessBean(AbstractSetupPage setupPage) {
        // Rejected input returns false before anything is built or stored, so the session keeps
        // whatever bean it already had.
        if (setupPage.invalidInput()) {
            return false;
        } else {
            // The cast assumes the wizard passes its XrayCSVSetupPage; any other setup page type
            // would throw ClassCastException here.
            XrayCSVSetupPage xrayCSVSetupPage=(XrayCSVSetupPage)setupPage;
            // A new importer and config are built on every call, so each setup attempt starts from
            // fresh objects.
            CsvImporter importer = new CsvImporter(i18n, timeZoneService, authenticationContext, numberValueFormatter);
            CsvImportConfig config = new CsvImportConfig(importer, xrayCSVSetupPage, customFieldManager, fieldManager, testRepositoryManager, simpleCSVDateParser, issueTypeService);
            ImportProcessBean configBean = new ImportProcessBean();

            // populateFromConfigFile decides whether setup can proceed; on false the helper stays
            // unprepared and nothing is stored in the session.
            if (configFileHandler.populateFromConfigFile(xrayCSVSetupPage, config)) {
                attachmentImportHelper.prepare();
                configBean.setConfigBean(config);
                // Storing the bean is what lets createDataBean find the config in a later wizard
                // step.
                this.storeImportProcessBeanInSession(configBean);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public ImportDataBean createDataBean() throws Exception {
        // Null when no process bean is in the session, for example if setup never succeeded; the
        // mapping flag below then evaluates to false.
        CsvImportConfig config = getConfigBeanFromSession();
        // Each call creates a new import data bean around the session config and the controller's
        // shared services.
        return new TestCaseCsvImporter(
                        config,
                        this.issueLinkTypeService,
                        this.customFieldManager,
                        this.attachmentImportHelper,
                        this.dateFormatter,
                        this.dateTimeFormatter,
                        this.i18n,
                        this.publisherService,
                        this.optionsManager,
                        this.priorityService,
                        this.issueTypeService,
                        this.testRepositoryPermissionService,
                        config != null && config.isMappingEnabled(),
                        projectManager);
    }

    @Override
    public List<String> getSteps() {
        // Wizard pages in the order shown, named by their simple class names; this list pairs by
        // index with getStepNameKeys.
        return Lists.newArrayList(XrayCSVSetupPage.class.getSimpleName(),
                XrayProjectMappingPage.class.getSimpleName(),
                XrayFieldMappingsPage.class.getSimpleName(),
                XrayValueMappingsPage.class.getSimpleName());
    }

    @Override
    public List<String> getStepNameKeys() {
        // Display-name keys for the steps above, one per step in the same order, so both lists
        // must change together.
        return Lists.newArrayList("xray.csvimport.step.csvSetup",
                "xray.csvimport.step.projectMapping",
                "xray.csvimport.step.fieldMapping",
                "common.label.values");
    }

    private CsvImportConfig getConfigBeanFromSession() {
        ImportProcessBean bean = getImportProcessBeanFromSession();
        // The cast expects the CsvImportConfig stored by createImportProcessBean; a missing bean
        // yields null instead.
        return (bean != null) ? (CsvImportConfig) bean.getConfigBean() : null;
    }

}
