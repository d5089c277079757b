/*
 * Plugs the HPQC import into Jira's importer wizard. After the setup page, createImportProcessBean
 * rejects invalid input, builds an HPQCClient from the page and three services, wraps it in a new
 * HPQCConfigBean and stores that in the session. Later, createDataBean reads the config bean back
 * from the session and wraps it in an HPQCDataBean. Setup therefore has to succeed before data is
 * requested, or createDataBean throws an ImportException.
 */
package com.soldara.raven.hpqcimport;

import com.atlassian.jira.plugins.importer.imports.importer.ImportDataBean;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.plugins.importer.web.AbstractImporterController;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.atlassian.jira.project.ProjectManager;
import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.hpqcimport.connector.HPQCClient;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.web.HPQCConfirmationPage;
import com.soldara.raven.hpqcimport.web.HPQCImportConfiguration;
import com.soldara.raven.hpqcimport.web.HPQCImportResultsPage;
import com.soldara.raven.hpqcimport.web.HPQCProjectMappingPage;
import com.soldara.raven.hpqcimport.web.HPQCSetupPage;
import com.soldara.raven.service.TestRepositoryManager;
import com.soldara.raven.service.TestRepositoryPermissionService;

import java.util.List;
import java.util.Optional;

@DoNotObfuscate
public class HPQCImporterController extends AbstractImporterController {

    private static final String IMPORT_ID = "HPQCImporter";
    /**
     * Passed to the superclass together with IMPORT_ID and used there as the config bean name.
     */
    private static final String IMPORT_CONFIG_BEAN = "com.soldara.raven.hpqcimport.config";
    private final TestRepositoryManager testRepositoryManager;
    private final TestRepositoryPermissionService testRepositoryPermissionService;
    private final ProjectManager projectManager;

    // constructors
    public HPQCImporterController(final JiraDataImporter importer,
                                  final TestRepositoryManager testRepositoryManager,
                                  final TestRepositoryPermissionService testRepositoryPermissionService,
                                  final ProjectManager projectManager) {
        super(importer, IMPORT_CONFIG_BEAN, IMPORT_ID);
        this.testRepositoryManager = testRepositoryManager;
        this.testRepositoryPermissionService = testRepositoryPermissionService;
        this.projectManager = projectManager;
    }

    @Override
    public boolean createImportProcessBean(AbstractSetupPage abstractSetupPage) {

        // The cast expects the framework to pass an HPQCSetupPage and throws ClassCastException
        // for any other page type.
        HPQCSetupPage setupPage = (HPQCSetupPage) abstractSetupPage;
        if (setupPage.invalidInput()) {
            // Returning before anything is stored leaves the session as it was, so no new config
            // bean exists for this attempt.
            return false;
        }

        // The client is given the whole setup page along with the repository, permission and
        // project services.
        HPQCClient hpqcClient = new HPQCClient(setupPage, testRepositoryManager, testRepositoryPermissionService, projectManager);

        HPQCConfigBean configBean = new HPQCConfigBean();
        configBean.setHpqcClient(hpqcClient);

        ImportProcessBean importProcessBean = new ImportProcessBean();
        importProcessBean.setConfigBean(configBean);
        // Later steps reach the config only through the session, as createDataBean shows, so this
        // store is what connects setup to the rest of the import.
        storeImportProcessBeanInSession(importProcessBean);

        return true;
    }

    @Override
    public ImportDataBean createDataBean() throws ImportException {
        // A missing process bean, a missing config bean, or a config bean of another type all
        // leave the Optional empty and end in the ImportException.
        return Optional.ofNullable(getImportProcessBeanFromSession())
                .map(ImportProcessBean::getConfigBean)
                .filter(HPQCConfigBean.class::isInstance).map(HPQCConfigBean.class::cast)
                .map(HPQCDataBean::new)
                .orElseThrow(() -> new ImportException("Was not able to obtain ConfigBean from session."));
    }

    @Override
    public List<String> getSteps() {
        // The order of this list is the wizard's page order, from setup through project mapping,
        // configuration and confirmation to results.
        return Lists.newArrayList(HPQCSetupPage.class.getSimpleName(), HPQCProjectMappingPage.class.getSimpleName(),
                HPQCImportConfiguration.class.getSimpleName(),HPQCConfirmationPage.class.getSimpleName(),
                HPQCImportResultsPage.class.getSimpleName());
    }

    @Override
    public List<String> getStepNameKeys() {
        // Message keys for the step titles, in the same order as getSteps.
        return Lists.newArrayList("xray.hpqcimport.step.hpqcSetup","xray.hpqcimport.step.hpqcProjectMapping",
                "xray.hpqcimport.step.hpqcImportConfiguration","xray.hpqcimport.step.hpqcImportConfirmation");
    }

    @Override
    public boolean isUsingConfiguration() {
        return false;
    }
}
