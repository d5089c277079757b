package com.soldara.raven.zephyrimport;

import com.atlassian.jira.plugins.importer.imports.importer.ImportDataBean;
import com.atlassian.jira.plugins.importer.imports.importer.JiraDataImporter;
import com.atlassian.jira.plugins.importer.web.AbstractImporterController;
import com.atlassian.jira.plugins.importer.web.AbstractSetupPage;
import com.atlassian.jira.plugins.importer.web.ImportProcessBean;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.statuses.steps.NativeTestStepStatus;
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
        // Invalid input stores nothing in the session and keeps the wizard on the setup page.
        if (setupPage.invalidInput()) {
            return false;
        }

        ImportContext importContext = new ImportContext();
        // Zephyr's execution and step statuses (-1 Unexecuted, 1 Pass, 2 Fail, 3 WIP) to the native
        // ones of the same meaning; Blocked (4), which has none, and statuses added in Zephyr are
        // imported as TODO.
        ImmutableMap.of(-1L, NativeTestStepStatus.TODO, 1L, NativeTestStepStatus.PASS,
                2L, NativeTestStepStatus.FAIL, 3L, NativeTestStepStatus.EXECUTING).forEach((zephyrId, status) -> {
            // Keys are long literals (-1L, 1L, ...), as the maps are keyed by Long; the int ids of
            // the native statuses are widened to match.
            importContext.getStepStatuses().put(zephyrId, (long) status.getId());
            // A schedule gets the test run status that belongs to the step status of the same
            // Zephyr id.
            importContext.getScheduleStatuses().put(zephyrId, (long) status.getTestRunStatus().getId());
        });
        ImportProcessBean importProcessBean = new ImportProcessBean();
        importProcessBean.setConfigBean(importContext);
        // The later pages read the context from this session entry, so it must be stored before
        // they run.
        storeImportProcessBeanInSession(importProcessBean);

        return true;
    }

    /**
     * The Zephyr import hands no data to the host's importer: its results page converts Zephyr's
     * data itself.
     */
    @Override
    public ImportDataBean createDataBean() {
        // Always throws; the host's import flow must not reach this.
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
