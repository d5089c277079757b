/*
 * Builds the confirmation step of the Zephyr import wizard. On a GET it reads the import context
 * from the importer session and asks ZephyrImporterService for test, test execution and test plan
 * counts. It renders those counts into a localized confirmation sentence that the view reads
 * through getters. The counts are computed before the administrator and controller checks choose
 * the view result. Submission goes through doExecute, which requires an XSRF check and sends the
 * user back to restart the wizard when no importer controller exists; validation is skipped when
 * the user goes back a step.
 */
package com.soldara.raven.zephyrimport.web;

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
import com.soldara.raven.util.UserUtil;
import com.soldara.raven.zephyrimport.ImportContext;
import com.soldara.raven.zephyrimport.service.ZephyrImporterService;

import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * confirmation step of the zephyr importer, showing what is going to be imported
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class XrayZephyrImporterConfirmationPage extends ImporterProcessSupport.Database {
    private static final Logger logger = LoggerFactory.getLogger(XrayZephyrImporterConfirmationPage.class);

    private final I18nHelper i18n;
    private final ZephyrImporterService zephyrImporterService;

    // Set only by doDefault, so it stays null until that method has run.
    private String confirmationText;

    // Shown by getNumberOfTests; it remains 0 when the session holds no usable import context.
    private long zephyrTestCount = 0;


    public XrayZephyrImporterConfirmationPage(final UsageTrackingService usageTrackingService,
                                              final @ComponentImport WebInterfaceManager webInterfaceManager,
                                              final @ComponentImport PluginAccessor pluginAccessor,
                                              final I18nHelper i18n,
                                              final ZephyrImporterService zephyrImporterService) {
        super(usageTrackingService, webInterfaceManager, pluginAccessor);
        this.i18n = i18n;
        this.zephyrImporterService = zephyrImporterService;
    }

    @Override
    @RuntimeMethodFlag
    public String doDefault() {
        Optional<ImportContext> configBean = getConfigBeanFromSession();

        if (configBean.isPresent()) {
            String projectKey =  configBean.get().getExternalProject().getKey();

            // Tests are counted per logged-in user and project key, while executions and plans are
            // counted from the whole import context.
            zephyrTestCount = zephyrImporterService.countTests(UserUtil.getLoggedInUser(), projectKey);

            long zephyrTestExecutionCount = zephyrImporterService.countTestExecutions(configBean.get());
            long zephyrTestPlanCount = zephyrImporterService.countTestPlans(configBean.get());

            confirmationText = generateConfirmationText(zephyrTestCount, zephyrTestExecutionCount, zephyrTestPlanCount);
        } else {
            // Without a usable import context the message templates are still filled, with empty
            // strings in place of every count.
            confirmationText = generateConfirmationText();
        }

        if (!isAdministrator())
        {
            return "denied";
        }

        // Restart the importer if the user reached this page directly
        if (getController() == null)
        {
            return "restartimporterneeded";
        }

        return "input";
    }

    @Nullable
    public String getFormTitle() {
        return getText("xray.hpqcimport.step.hpqcImportConfirmation");
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        if (getController() == null){
            return "restartimporterneeded";
        }

        // With a controller present, the base importer class carries out the step's normal
        // submission.
        return super.doExecute();
    }

    @Override
    @RuntimeMethodFlag
    protected void doValidation() {
        if (isPreviousClicked()) {
            return; //previous clicked - no need for validation
        }

        super.doValidation();
    }


    public String getConfirmationText() {
        return confirmationText;
    }

    public long getNumberOfTests(){
        return zephyrTestCount;
    }


    // Yields empty both when no config bean is stored and when the stored bean is not an
    // ImportContext, so doDefault never casts a foreign bean type.
    private Optional<ImportContext> getConfigBeanFromSession() {
        return Optional.ofNullable(super.getConfigBean())
                .filter(ImportContext.class::isInstance)
                .map(ImportContext.class::cast);
    }

    private String generateConfirmationText() {
        return generateConfirmationText("", "", "");
    }

    // Reached by boxing the long counts from doDefault. A null count becomes an empty string, so
    // 12 tests, 3 executions and a null plan count give "12", "3" and "".
    private String generateConfirmationText(Long testCount, Long testExecutionCount, Long testPlanCount) {
        String testCountText = Optional.ofNullable(testCount).map(Object::toString).orElse("");
        String testExecutionCountText = Optional.ofNullable(testExecutionCount).map(Object::toString).orElse("");
        String testPlanCountText = Optional.ofNullable(testPlanCount).map(Object::toString).orElse("");

        return generateConfirmationText(testCountText, testExecutionCountText, testPlanCountText);
    }

    // Joins two localized messages with a single space: the first takes the test count, and the
    // second takes the execution and plan counts as its two arguments.
    private String generateConfirmationText(String testCount, String testExecutionCount, String testPlanCount) {
        StringBuilder confirmationText = new StringBuilder();

        confirmationText.append(i18n.getText("xray.zephyrimport.text.test-confirmation", testCount));
        confirmationText.append(' ');
        confirmationText.append(i18n.getText("xray.zephyrimport.text.test-exec-confirmation",
                testExecutionCount, testPlanCount));

        return confirmationText.toString();
    }
}
