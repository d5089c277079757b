/*
 * Configuration step of the HP QC import wizard where an administrator sets a label, an optional
 * ALM folder, a root folder id and whether to import into the test repository. Form values arrive
 * through the setters; doValidation checks the chosen folder exists via the client held in the
 * session's HPQCConfigBean. doExecute then normalizes the label and copies the choices onto that
 * config bean before handing over to the base step. Test repository import is stored as enabled
 * only when the box is ticked and the user can both edit and move issues in the target project.
 */
package com.soldara.raven.hpqcimport.web;

import com.atlassian.jira.plugins.importer.extensions.ImporterController;
import com.atlassian.jira.plugins.importer.imports.importer.AbstractConfigBean;
import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.hpqcimport.HPQCConfigBean;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.util.ImporterConstants;
import com.soldara.raven.service.TestRepositoryPermissionHelper;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of import taken from HP QC.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class HPQCImportConfiguration extends ImporterProcessSupport.Database {

    private static final Logger LOG = LoggerFactory.getLogger(HPQCImportConfiguration.class);

    // Bound from the form and normalized in doExecute before it is stored.
    private String label;
    // Starts from the global setting for the first form display and is overwritten from the
    // checkbox on submit.
    private boolean importTestRepository;
    // Raw checkbox value; only the exact string "on" counts as ticked.
    private String importTestRepositoryOption;
    private String projectKey;
    private Integer folderId;
    private String hpqcFolder;
    private final I18nHelper i18n;
    private final RavenConfigurationService ravenConfigurationService;
    private final TestRepositoryPermissionHelper testRepositoryPermissionHelper;

    public HPQCImportConfiguration(UsageTrackingService usageTrackingService,
                                   @ComponentImport WebInterfaceManager webInterfaceManager,
                                   @ComponentImport PluginAccessor pluginAccessor,
                                   I18nHelper i18n,
                                   RavenConfigurationService ravenConfigurationService,
                                   TestRepositoryPermissionHelper testRepositoryPermissionHelper) {
        super(usageTrackingService, webInterfaceManager, pluginAccessor);
        this.i18n = i18n;
        this.ravenConfigurationService = ravenConfigurationService;
        this.testRepositoryPermissionHelper = testRepositoryPermissionHelper;
        this.importTestRepository = ravenConfigurationService.isTestRepositoryEnabled();
    }

    @RuntimeMethodFlag
    @Override
    public String doDefault() throws Exception {
        // Cleared on each form display, so the label field always starts empty.
        label = "";
        if (!isAdministrator()) {
            return ImporterConstants.DENIED;
        }
        if (null == getController()) {
            return "restartimporterneeded";
        }
        return "input";
    }

    @Nullable
    public String getFormTitle() {
        return getText("xray.hpqcimport.step.hpqcImportConfiguration");
    }

    @RequiresXsrfCheck
    @Override
    protected String doExecute() throws Exception {
        if (getController() == null) {
            return "restartimporterneeded";
        }

        normalizeLabel();

        // A null config bean raises ImportException; a config bean of another type would fail on
        // the cast.
        final HPQCConfigBean bean = Optional.ofNullable(super.getConfigBean()).map(HPQCConfigBean.class::cast)
                .orElseThrow(() -> new ImportException("Cannot store label"));
        bean.setLabel(label);
        // A checkbox left unticked is not submitted, leaving the option null, which gives false
        // here.
        importTestRepository = "on".equals(importTestRepositoryOption);
        // Both permissions on the project key are required; ticking the box without move
        // permission still stores false.
        boolean canManageTestRepository = testRepositoryPermissionHelper.canEditKey(getProjectKey())
                && testRepositoryPermissionHelper.canMoveIssuesByKey(getProjectKey());
        bean.setImportTestRepository(importTestRepository && canManageTestRepository);
        // A blank folder is stored as is, and the confirmation step then counts all tests instead
        // of one folder's.
        bean.setHpqcFolder(hpqcFolder);
        // May be null when no folder id was submitted.
        bean.setRootFolderId(folderId);

        LOG.info("--------------------------------------------------------------");
        if (!StringUtils.isBlank(label)) {
            LOG.info("Label \"{}\" will be associated to new issues created.", label);
        } else {
            LOG.info("No label will be associated to new issues created.");
        }
        LOG.info("--------------------------------------------------------------");

        return super.doExecute();
    }

    // Trims the ends and turns each inner space into "_": "  Release 2 QA " becomes
    // "Release_2_QA", and null becomes "". Tabs and other inner whitespace are left unchanged.
    private void normalizeLabel() {
        label = Optional.ofNullable(label)
                .map(StringUtils::stripToEmpty)
                .map(s -> StringUtils.replace(s, " ", "_"))
                .orElse("");
    }

    // Reads the key stored under "project" in the HPQC config bean, throwing ImportException when
    // that bean is absent.
    private String getProject() throws ImportException {
        return Optional.ofNullable(super.getConfigBean())
                .filter(HPQCConfigBean.class::isInstance)
                .map(HPQCConfigBean.class::cast)
                .map(bean -> bean.getProjectKey("project"))
                .orElseThrow(ImportException::new);
    }

    // The placeholder keeps callers such as the permission checks from receiving null; only a
    // short message is logged, without the exception.
    private String getProjectKeyFromClient() {
        try {
            return getProject();
        } catch (Exception e) {
            LOG.error("Project is not set");
            return "undefined-invalid-project";
        }
    }
    
    @RuntimeMethodFlag
    @Override
    protected void doValidation() {
        if (isPreviousClicked()) {
            return;
        }

        // The folder check runs before base validation so its field error is collected together
        // with the others.
        validateFolder();

        super.doValidation();
    }

    private void validateFolder() {
        // A blank folder means no folder restriction, so there is nothing to verify.
        if (StringUtils.isBlank(hpqcFolder)) {
            return;
        }

        // Each missing link in the chain of controller, process bean and config bean yields the
        // same restart-required error on the folder field.
        final ImporterController importerController = getController();
        if (importerController == null) {
            LOG.error("Received null Import Controller");
            addError("hpqcFolder", i18n.getText("xray.hpqcimport.configuration.error.restart-required"));
            return;
        }

        final ImportProcessBean importProcessBeanFromSession = importerController.getImportProcessBeanFromSession();
        if (importProcessBeanFromSession == null) {
            LOG.error("Received null Import Process Bean");
            addError("hpqcFolder", i18n.getText("xray.hpqcimport.configuration.error.restart-required"));
            return;
        }

        final AbstractConfigBean configBean = importProcessBeanFromSession.getConfigBean();
        if (!(configBean instanceof HPQCConfigBean)) {
            LOG.error("The received config bean type does not match HPQCConfigBean");
            addError("hpqcFolder", i18n.getText("xray.hpqcimport.configuration.error.restart-required"));
            return;
        }

        // Existence is decided by the import data bean of the client held in the session's config
        // bean.
        if (!((HPQCConfigBean) configBean).getHpqcClient().getHpqcImportDataBean().hpqcFolderExists(hpqcFolder)) {
            addError("hpqcFolder", i18n.getText("xray.hpqcimport.configuration.error.folder-not-found"));
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    // Reads the current global setting each time, not the importTestRepository field.
    public boolean isTestRepositoryEnabled() {
        return ravenConfigurationService.isTestRepositoryEnabled();
    }

    // Combines the global feature setting with the same edit and move permission pair that
    // doExecute requires.
    public boolean canCreateFoldersAndMoveIssuesOnTestRepository() {
        return ravenConfigurationService.isTestRepositoryEnabled()
                && testRepositoryPermissionHelper.canEditKey(getProjectKey())
                && testRepositoryPermissionHelper.canMoveIssuesByKey(getProjectKey());
    }

    public boolean isImportTestRepository() {
        return importTestRepository;
    }

    public void setImportTestRepository(boolean importTestRepository) {
        this.importTestRepository = importTestRepository;
    }

    // Resolved from the HPQC config bean on every call, falling back to the placeholder key when
    // it cannot be read.
    public String getProjectKey() {
        return getProjectKeyFromClient();
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

    public String getHpqcFolder() {
        return hpqcFolder;
    }

    public void setHpqcFolder(String hpqcFolder) {
        this.hpqcFolder = hpqcFolder;
    }

    public void setImportTestRepositoryOption(String importTestRepositoryOption) {
        this.importTestRepositoryOption = importTestRepositoryOption;
    }

    public String getImportTestRepositoryOption() {
        return importTestRepositoryOption;
    }
}
