package com.soldara.raven.zephyrimport;

import com.atlassian.jira.plugins.importer.imports.importer.ImportDataBean;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.plugins.importer.web.AbstractImporterController;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.zephyrimport.exception.ImportException2;
import com.soldara.raven.zephyrimport.web.XrayZephyrImportResultsPage;
import com.soldara.raven.zephyrimport.web.XrayZephyrImporterConfirmationPage;
import com.soldara.raven.zephyrimport.web.XrayZephyrImporterProjectPage;
import com.soldara.raven.zephyrimport.web.XrayZephyrImporterSetupPage;

import java.util.List;

/**
 * Drives the Zephyr import wizard; the import context it builds is kept in the session, where the
 * project, confirmation and results pages read it. The results page runs the import itself.
 */
@DoNotObfuscate
public class XrayZephyrImporterController extends AbstractImporterController {

    private static final String IMPORT_ID = "XrayZephyrImporter";
    private static final String IMPORT_CONFIG_BEAN = "com.soldara.raven.zephyrimport.config";

    public XrayZephyrImporterController(final JiraDataImporter importer) {
        super(importer, IMPORT_CONFIG_BEAN, IMPORT_ID);
    }

    @Override
    public boolean createImportProcessBean(AbstractSetupPage setupPage) {
        if (setupPage.invalidInput()) {
            return false;
        }

        ImportProcessBean importProcessBean = new ImportProcessBean();
        importProcessBean.setConfigBean(new ImportContext());
        storeImportProcessBeanInSession(importProcessBean);

        return true;
    }

    /**
     * The Zephyr import hands no data to the host's importer: its results page converts Zephyr's
     * data itself.
     */
    @Override
    public ImportDataBean createDataBean() {
        throw new ImportException2("The Zephyr import is run by its results page, not by the host's importer.");
    }

    @Override
    public List<String> getSteps() {
        return Lists.newArrayList(XrayZephyrImporterSetupPage.class.getSimpleName(),
                XrayZephyrImporterProjectPage.class.getSimpleName(),
                XrayZephyrImporterConfirmationPage.class.getSimpleName(),
                XrayZephyrImportResultsPage.class.getSimpleName());
    }

    @Override
    public List<String> getStepNameKeys() {
        // Three name keys for four steps; the results page has no key, as in the HPQC importer.
        return Lists.newArrayList("xray.zephyrimport.step.welcome.form-title",
                "jira-importer-plugin.wizard.projectmappings.title",
                "xray.hpqcimport.step.hpqcImportConfirmation");
    }

    @Override
    public boolean isUsingConfiguration() {
        return false;
    }
}
