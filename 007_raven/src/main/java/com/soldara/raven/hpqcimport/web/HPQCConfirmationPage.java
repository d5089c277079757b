/*
 * Confirmation step of the HP QC import wizard, showing how many tests and folders will be
 * imported from the configured ALM project. doDefault takes the client and target folder from the
 * session's HPQCConfigBean, counts tests (under the folder when one is set, otherwise all) and
 * folders, and stores a localized summary or records a page error. The administrator and
 * controller checks come after the counting. doExecute and doValidation defer to the base importer
 * step, except that validation is skipped when the user goes back.
 */
package com.soldara.raven.hpqcimport.web;

import com.atlassian.jira.plugins.importer.tracking.UsageTrackingService;
import com.atlassian.jira.plugins.importer.web.ImporterProcessSupport;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.hpqcimport.HPQCConfigBean;
import com.soldara.raven.hpqcimport.connector.HPQCClient;
import com.soldara.raven.hpqcimport.connector.HPQCImportDataBean;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.util.ImporterConstants;
import com.soldara.raven.rest.internal.ResponseHelper;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confirmation page of the HP QC import wizard.
 * <p>
 * It shows a summary of the HP QC tests and folders that are about to be imported.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class HPQCConfirmationPage extends ImporterProcessSupport.Database {

    // Count value treated as "not obtained"; any other value, including 0, is shown as the number
    // of tests.
    private static final int TESTS_NOT_OBTAINED = -1;
    private static final Logger LOG = LoggerFactory.getLogger(HPQCConfirmationPage.class);

    private final I18nHelper i18n;
    // Summary read by the page through getConfirmationText; null until doDefault runs, then either
    // the localized message or "" on failure.
    private String confirmationText;


    public HPQCConfirmationPage(UsageTrackingService usageTrackingService,
                                @ComponentImport WebInterfaceManager webInterfaceManager,
                                @ComponentImport PluginAccessor pluginAccessor,
                                I18nHelper i18n) {
        super(usageTrackingService, webInterfaceManager, pluginAccessor);
        this.i18n = i18n;
    }

    @RuntimeMethodFlag
    @Override
    public String doDefault() {
        try {
            // getHPQCClient throws when there is no HPQC config bean or its client is not an
            // HPQCClient, which lands in the catch below.
            final HPQCClient hpqcClient = getHPQCClient();
            final HPQCImportDataBean hpqcImportDataBean = hpqcClient.getHpqcImportDataBean();
            // Both counts use the same folder path; getHpqcFolderPath throws ImportException when
            // the config bean is missing.
            int tests = getNumberOfTests(hpqcImportDataBean, getHpqcFolderPath());
            int folders = hpqcImportDataBean.getNumberOfFolders(getHpqcFolderPath());

            if (tests != TESTS_NOT_OBTAINED) {
                LOG.info("Exists {} potential HP QC/ALM tests to be imported.", tests);
                // Arguments are passed as folders, tests, project name and project domain, the
                // order the message's placeholders are filled in.
                confirmationText = i18n.getText("xray.hpqcimport.testsToImport",
                                                folders,
                                                tests,
                                                hpqcClient.getProjectName(),
                                                hpqcClient.getProjectDomain());
            } else {
                confirmationText = "";
                LOG.error("Failed to get number of tests to import.");
                addError("hpqcTestsError", i18n.getText("xray.hpqcimport.errorImportingNumberOfTests"));
            }
        } catch (Exception e) {
            LOG.error("Failed to get number of tests to import.", e);
            // The built response is not returned; a field error is shown on the page instead.
            ResponseHelper.errorResponse(Response.Status.BAD_REQUEST, i18n.getText("xray.hpqcimport.errorImportingNumberOfTests"));
            // Clearing the text keeps the page from showing a summary next to the error.
            confirmationText = "";
            addError("hpqcTestsError", i18n.getText("xray.hpqcimport.errorImportingNumberOfTests"));
        }
        // These checks run after the counting, so the counting is still attempted for a request
        // that then returns "denied".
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
        return getText("xray.hpqcimport.step.hpqcImportConfirmation");
    }

    @RequiresXsrfCheck
    @Override
    protected String doExecute() throws Exception {
        // Without an importer controller the step cannot continue, so the user is sent to restart
        // before the base class runs.
        if (getController() == null) {
            return "restartimporterneeded";
        }
        return super.doExecute();
    }

    @RuntimeMethodFlag
    @Override
    protected void doValidation() {
        // Going back skips validation, so the user can leave this step even with invalid input.
        if (isPreviousClicked()) {
            return;
        }
        super.doValidation();
    }

    // Failing with a plain Exception lets doDefault's catch turn a missing or foreign config into
    // the page error.
    private HPQCClient getHPQCClient() throws Exception {
        return getHpqcConfigBean()
                .map(HPQCConfigBean::getHpqcClient)
                .filter(HPQCClient.class::isInstance)
                .map(HPQCClient.class::cast)
                .orElseThrow(Exception::new);
    }

    private String getHpqcFolderPath() throws ImportException {
        return getHpqcConfigBean()
                .map(HPQCConfigBean::getHpqcFolder)
                .orElseThrow(ImportException::new);
    }

    // Filtering by type makes a config bean from another importer yield empty instead of failing
    // on the cast.
    private Optional<HPQCConfigBean> getHpqcConfigBean() {
        return Optional.ofNullable(super.getConfigBean())
                .filter(HPQCConfigBean.class::isInstance)
                .map(HPQCConfigBean.class::cast);
    }

    // A null or blank path counts every test; otherwise only tests under that folder path are
    // counted.
    private int getNumberOfTests(final HPQCImportDataBean hpqcImportDataBean, final String folderPath) throws ImportException {
        if (StringUtils.isNotBlank(folderPath)) {
            return hpqcImportDataBean.getNumberOfTests(folderPath);
        } 
        return hpqcImportDataBean.getNumberOfTests();
    }

    public String getConfirmationText() {
        return confirmationText;
    }
}
