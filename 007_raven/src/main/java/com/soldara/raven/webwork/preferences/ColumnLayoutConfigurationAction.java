/*
 * Serves the admin page for the default column layouts of thirteen issue tables. On a display
 * request, doDefault (also reached through doExecute) calls initGeneralContext, which asks each
 * layout manager for its current default layout and stores it in a field that the view reads
 * through the getters. On a save, the request parameters are bound to the *ColumnIds setters.
 * doSave then publishes an analytics event, hands each id string to the configuration service and
 * redirects back to this page. The layout fields and the id fields are filled on different
 * requests, so a save request never loads layouts and a display request never holds submitted ids.
 */
package com.soldara.raven.webwork.preferences;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.RuntimeMethodFlag;
import com.soldara.raven.beamer.BeamerCacheService;
import com.soldara.raven.beamer.BeamerXrayDto;
import com.soldara.raven.beamer.BeamerXrayPageEnum;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.event.analytics.AnalyticsEventType;
import com.soldara.raven.layout.columns.ColumnLayout;
import com.soldara.raven.layout.columns.project.test.ProjectTestColumnLayoutManager;
import com.soldara.raven.layout.columns.project.testexecution.ProjectTestExecColumnLayoutManager;
import com.soldara.raven.layout.columns.project.testplan.ProjectTestPlanColumnLayoutManager;
import com.soldara.raven.layout.columns.project.testset.ProjectTestSetColumnLayoutManager;
import com.soldara.raven.layout.columns.requirement.TestCoverageColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestPlanTestColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestPreConditionColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestTestPlanColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestTestRunColumnLayoutManager;
import com.soldara.raven.layout.columns.test.TestTestSetColumnLayoutManager;
import com.soldara.raven.layout.columns.testplan.TestPlanTestExecColumnLayoutManager;
import com.soldara.raven.layout.columns.testrun.TestRunColumnLayoutManager;
import com.soldara.raven.layout.columns.testset.TestSetTestColumnLayoutManager;
import com.soldara.raven.service.analytics.XrayEventPublisherService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira refuses request methods not listed here; doSave also demands a valid XSRF token through its
 * own annotation.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST, RequestMethod.DELETE})
public class ColumnLayoutConfigurationAction extends JiraWebActionSupport{

    // Written only when a configuration setter throws inside doSave.
    private static final Logger LOG = LoggerFactory.getLogger(ColumnLayoutConfigurationAction.class);

    /*
    Column Layout variables and its related Ids
     */

    private ColumnLayout defaultTestExecTestColumnLayout;
    // Each layout field stays null until initGeneralContext runs, which happens only on the
    // doDefault path; a save request leaves all thirteen null.
    private ColumnLayout defaultTestTestExecColumnLayout;
    private ColumnLayout defaultTestTestSetColumnLayout;
    private ColumnLayout defaultTestTestPlanColumnLayout;
    private ColumnLayout defaultTestSetTestColumnLayout;
    private ColumnLayout defaultTestPlanTestColumnLayout;
    private ColumnLayout defaultTestPlanTestExecColumnLayout;

    // The four project-level layouts are loaded after the nine table layouts above, each from its
    // own project manager.
    private ColumnLayout defaultProjectTestColumnLayout;
    private ColumnLayout defaultProjectTestExecColumnLayout;
    private ColumnLayout defaultProjectTestSetColumnLayout;
    private ColumnLayout defaultProjectTestPlanColumnLayout;
    private ColumnLayout defaultTestPreConditionColumnLayout;
    private ColumnLayout defaultTestCoverageColumnLayout;

    /*
        Column ids submitted for saving
     */
    private String defaultTestExecTestColumnIds;
    // Each id string is bound from the request parameter of the same name. doSave passes it
    // unchanged to the matching configService setter, so a parameter that was not sent arrives
    // there as null.
    private String defaultTestTestExecColumnIds;
    private String defaultTestPreConditionColumnIds;
    private String defaultTestTestSetColumnIds;
    private String defaultTestTestPlanColumnIds;
    private String defaultTestSetTestColumnIds;
    private String defaultTestPlanTestColumnIds;
    private String defaultTestPlanTestExecColumnIds;
    private String defaultTestCoverageColumnIds;
    
    // The four project id strings are written last in doSave, after the nine above.
    private String defaultProjectTestColumnIds;
    private String defaultProjectTestSetColumnIds;
    private String defaultProjectTestExecColumnIds;
    private String defaultProjectTestPlanColumnIds;

    // Only written to, in doSave; the layouts shown on the page come from the managers, not from
    // this service.
    private final RavenConfigurationService configService;
    // Unlike every other manager here, its getDefaultColumnLayout is called with no argument.
    private final TestRunColumnLayoutManager testRunColumnLayoutManager;
    // Its field name differs from its type; it supplies defaultTestTestExecColumnLayout in
    // initGeneralContext.
    private final TestTestRunColumnLayoutManager testRunTestExecColumnLayoutManager;
    private final TestTestSetColumnLayoutManager testTestSetColumnLayoutManager;
    private final TestTestPlanColumnLayoutManager testTestPlanColumnLayoutManager;
    private final TestSetTestColumnLayoutManager testSetTestColumnLayoutManager;
    private final TestPlanTestColumnLayoutManager testPlanTestColumnLayoutManager;
    private final TestPlanTestExecColumnLayoutManager testPlanTestExecColumnLayoutManager;
    private final ProjectTestColumnLayoutManager projectTestColumnLayoutManager;
    private final ProjectTestSetColumnLayoutManager projectTestSetColumnLayoutManager;
    private final ProjectTestExecColumnLayoutManager projectTestExecColumnLayoutManager;
    private final ProjectTestPlanColumnLayoutManager projectTestPlanColumnLayoutManager;
    private final TestPreConditionColumnLayoutManager testPreConditionColumnLayoutManager;
    private final TestCoverageColumnLayoutManager testCoverageColumnLayoutManager;

    // Receives one CONFIGURATION_DEFAULT_COLUMN_LAYOUT_SAVED event per doSave call, sent before
    // any setting is written.
    private final XrayEventPublisherService publisherService;
    // Used only by getBeamerConfiguration.
    private final BeamerCacheService beamerCacheService;

    // Null until all thirteen setters in doSave have returned, then true; it is never set to
    // false, because a failing save returns "error" instead.
    private Boolean success = null;

    // Formats the save error message, with the exception's message as its argument.
    private final I18nHelper i18n;

    // Stores every argument as given and calls no manager, so nothing is loaded until doDefault
    // runs. The parameter order is not the field order (testTestPlanColumnLayoutManager comes
    // after testPreConditionColumnLayoutManager), so code that builds this by hand must follow the
    // signature.
    public ColumnLayoutConfigurationAction(
            RavenConfigurationService configService,
            TestRunColumnLayoutManager testRunColumnLayoutManager,
            TestTestRunColumnLayoutManager testRunTestExecColumnLayoutManager,
            TestTestSetColumnLayoutManager testTestSetColumnLayoutManager,
            TestSetTestColumnLayoutManager testSetTestColumnLayoutManager,
            TestPlanTestColumnLayoutManager testPlanTestColumnLayoutManager,
            TestPlanTestExecColumnLayoutManager testPlanTestExecColumnLayoutManager,
            ProjectTestColumnLayoutManager projectTestColumnLayoutManager,
            ProjectTestSetColumnLayoutManager projectTestSetColumnLayoutManager,
            ProjectTestExecColumnLayoutManager projectTestExecColumnLayoutManager,
            ProjectTestPlanColumnLayoutManager projectTestPlanColumnLayoutManager,
            TestPreConditionColumnLayoutManager testPreConditionColumnLayoutManager,
            TestTestPlanColumnLayoutManager testTestPlanColumnLayoutManager,
            TestCoverageColumnLayoutManager testCoverageColumnLayoutManager,
            I18nHelper i18n, XrayEventPublisherService publisherService, BeamerCacheService beamerCacheService) {
        
        this.configService = configService;
        this.testRunColumnLayoutManager = testRunColumnLayoutManager;
        this.testRunTestExecColumnLayoutManager = testRunTestExecColumnLayoutManager;
        this.testPlanTestColumnLayoutManager = testPlanTestColumnLayoutManager;
        this.testTestSetColumnLayoutManager = testTestSetColumnLayoutManager;
        this.testSetTestColumnLayoutManager = testSetTestColumnLayoutManager;
        this.testPlanTestExecColumnLayoutManager = testPlanTestExecColumnLayoutManager;
        this.projectTestColumnLayoutManager = projectTestColumnLayoutManager;
        this.projectTestSetColumnLayoutManager = projectTestSetColumnLayoutManager;
        this.projectTestExecColumnLayoutManager = projectTestExecColumnLayoutManager;
        this.projectTestPlanColumnLayoutManager = projectTestPlanColumnLayoutManager;
        this.testPreConditionColumnLayoutManager = testPreConditionColumnLayoutManager;
        this.testTestPlanColumnLayoutManager = testTestPlanColumnLayoutManager;
        this.testCoverageColumnLayoutManager = testCoverageColumnLayoutManager;
        this.i18n = i18n;
        this.publisherService = publisherService;
        this.beamerCacheService = beamerCacheService;
    }

    // Loads all layouts and always returns "success", which selects the view; it reads neither the
    // submitted id strings nor the success flag.
    @Override
    @RuntimeMethodFlag
    public String doDefault() {
        initGeneralContext();
        return "success";
    }



    // Reads each manager's current default on every call and overwrites the matching field, so any
    // layout set earlier through a setter is replaced. All managers but testRunColumnLayoutManager
    // receive null as their single argument. Each call writes a separate field, so their order has
    // no effect inside this class.
    private void initGeneralContext() {

        defaultTestExecTestColumnLayout = testRunColumnLayoutManager.getDefaultColumnLayout();
        defaultTestTestExecColumnLayout = testRunTestExecColumnLayoutManager.getDefaultColumnLayout(null);
        defaultTestPlanTestColumnLayout = testPlanTestColumnLayoutManager.getDefaultColumnLayout(null);
        defaultTestTestSetColumnLayout = testTestSetColumnLayoutManager.getDefaultColumnLayout(null);
        defaultTestTestPlanColumnLayout = testTestPlanColumnLayoutManager.getDefaultColumnLayout(null);
        defaultTestPlanTestExecColumnLayout = testPlanTestExecColumnLayoutManager.getDefaultColumnLayout(null);
        defaultTestSetTestColumnLayout = testSetTestColumnLayoutManager.getDefaultColumnLayout(null);
        defaultTestPreConditionColumnLayout = testPreConditionColumnLayoutManager.getDefaultColumnLayout(null);
        defaultTestCoverageColumnLayout = testCoverageColumnLayoutManager.getDefaultColumnLayout(null);



        defaultProjectTestColumnLayout = projectTestColumnLayoutManager.getDefaultColumnLayout(null);
        defaultProjectTestSetColumnLayout = projectTestSetColumnLayoutManager.getDefaultColumnLayout(null);
        defaultProjectTestExecColumnLayout = projectTestExecColumnLayoutManager.getDefaultColumnLayout(null);
        defaultProjectTestPlanColumnLayout = projectTestPlanColumnLayoutManager.getDefaultColumnLayout(null);
    }

    // Writes the thirteen id strings in a fixed order. If any setter throws, the remaining setters
    // are skipped and the ones already called are not undone here. The error is logged, added as
    // an action error message and "error" is returned. On success the method redirects rather than
    // rendering, so the browser ends on a GET of the page and a refresh does not repeat the POST.
    @RequiresXsrfCheck
    public String doSave() throws Exception {
        // Sits outside the try block, so the event is published even when a later setter fails.
        publisherService.publish(AnalyticsEventType.CONFIGURATION_DEFAULT_COLUMN_LAYOUT_SAVED);
        try {
            configService.setDefaultTestExecTestColumnIds(defaultTestExecTestColumnIds);
            configService.setDefaultTestTestExecColumnIds(defaultTestTestExecColumnIds);
            configService.setDefaultTestTestSetColumnIds(defaultTestTestSetColumnIds);
            configService.setDefaultTestTestPlanColumnIds(defaultTestTestPlanColumnIds);
            configService.setDefaultTestPreConditionColumnIds(defaultTestPreConditionColumnIds);
            configService.setDefaultTestSetTestColumnIds(defaultTestSetTestColumnIds);
            configService.setDefaultTestPlanTestColumnIds(defaultTestPlanTestColumnIds);
            configService.setDefaultTestPlanTestExecColumnIds(defaultTestPlanTestExecColumnIds);
            configService.setDefaultTestCoverageColumnIds(defaultTestCoverageColumnIds);
            configService.setDefaultProjectTestColumnIds(defaultProjectTestColumnIds);
            configService.setDefaultProjectTestSetColumnIds(defaultProjectTestSetColumnIds);
            configService.setDefaultProjectTestExecColumnIds(defaultProjectTestExecColumnIds);
            configService.setDefaultProjectTestPlanColumnIds(defaultProjectTestPlanColumnIds);

            // The redirect below starts a new request, so the page that shows the outcome learns
            // it from saveSuccess=true in the URL rather than from this field.
            success = true;
        } catch (Exception e) {
            LOG.error("Error saving general settings", e);
            // The exception's message is passed into the i18n text, so the admin sees the
            // underlying cause next to the generic saving error.
            addErrorMessage(i18n.getText("general-action-config.error.saving-general-settings", e.getMessage()));
            return "error";
        }
        // Sends the browser back to the column layout page with saveSuccess=true; layouts are
        // reloaded there through doDefault.
        return getRedirect("/secure/admin/views/XrayColumnLayoutConfiguration.jspa?saveSuccess=true");
    }


    // Routes a plain execute to doDefault, so both entry points load the layouts the same way and
    // return "success".
    @RuntimeMethodFlag
    protected String doExecute() throws Exception {
        return doDefault();
    }


    // ----------------------------------------------------------------------------------------------------
    // --------------------------------------Getters and Setters-------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    public Boolean getSuccess() {
        return success;
    }

    public ColumnLayout getDefaultTestExecTestColumnLayout() {
        return defaultTestExecTestColumnLayout;
    }

    public String getDefaultTestExecTestColumnIds() {
        return defaultTestExecTestColumnIds;
    }

    // Bound from the request on save; doSave passes the value unchanged to
    // configService.setDefaultTestExecTestColumnIds.
    public void setDefaultTestExecTestColumnIds(String defaultTestExecTestColumnIds) {
        this.defaultTestExecTestColumnIds = defaultTestExecTestColumnIds;
    }

    public ColumnLayout getDefaultTestTestExecColumnLayout() {
        return defaultTestTestExecColumnLayout;
    }

    public String getDefaultTestTestExecColumnIds() {
        return defaultTestTestExecColumnIds;
    }

    public void setDefaultTestTestExecColumnIds(String defaultTestTestExecColumnIds) {
        this.defaultTestTestExecColumnIds = defaultTestTestExecColumnIds;
    }

    // Returns defaultTestPreConditionColumnIds under a name without "Test", so a view must use
    // this getter name to read it.
    public String getDefaultPreConditionColumnIds() {
        return defaultTestPreConditionColumnIds;
    }

    public void setDefaultTestPreConditionColumnIds(String defaultTestPreConditionColumnIds) {
        this.defaultTestPreConditionColumnIds = defaultTestPreConditionColumnIds;
    }

    public ColumnLayout getDefaultTestPlanTestColumnLayout() {
        return defaultTestPlanTestColumnLayout;
    }

    // Bound from the request on save; the value is passed to
    // configService.setDefaultTestPlanTestColumnIds without checks.
    public void setDefaultTestPlanTestColumnIds(String defaultTestPlanTestColumnIds) {
        this.defaultTestPlanTestColumnIds = defaultTestPlanTestColumnIds;
    }

    public String getDefaultTestPlanTestColumnIds() {
        return defaultTestPlanTestColumnIds;
    }

    public ColumnLayout getDefaultTestTestSetColumnLayout() {
        return defaultTestTestSetColumnLayout;
    }

    public String getDefaultTestTestSetColumnIds() {
        return defaultTestTestSetColumnIds;
    }

    public void setDefaultTestTestSetColumnIds(String defaultTestTestSetColumnIds) {
        this.defaultTestTestSetColumnIds = defaultTestTestSetColumnIds;
    }

    public ColumnLayout getDefaultTestTestPlanColumnLayout() {
        return defaultTestTestPlanColumnLayout;
    }

    public String getDefaultTestTestPlanColumnIds() {
        return defaultTestTestPlanColumnIds;
    }

    public void setDefaultTestTestPlanColumnIds(String defaultTestTestPlanColumnIds) {
        this.defaultTestTestPlanColumnIds = defaultTestTestPlanColumnIds;
    }

    public ColumnLayout getDefaultTestPlanTestExecColumnLayout() {
        return defaultTestPlanTestExecColumnLayout;
    }

    public void setDefaultTestPlanTestExecColumnIds(String defaultTestPlanTestExecColumnIds) {
        this.defaultTestPlanTestExecColumnIds = defaultTestPlanTestExecColumnIds;
    }

    public String getDefaultTestPlanTestExecColumnIds() {
        return defaultTestPlanTestExecColumnIds;
    }

    public ColumnLayout getDefaultTestSetTestColumnLayout() {
        return defaultTestSetTestColumnLayout;
    }

    public String getDefaultTestSetTestColumnIds() {
        return defaultTestSetTestColumnIds;
    }

    public void setDefaultTestSetTestColumnIds(String defaultTestSetTestColumnIds) {
        this.defaultTestSetTestColumnIds = defaultTestSetTestColumnIds;
    }

    public ColumnLayout getDefaultProjectTestColumnLayout() {
        return defaultProjectTestColumnLayout;
    }

    // Any layout set through this or the other layout setters is replaced when initGeneralContext
    // runs on doDefault.
    public void setDefaultProjectTestColumnLayout(ColumnLayout defaultProjectTestColumnLayout) {
        this.defaultProjectTestColumnLayout = defaultProjectTestColumnLayout;
    }

    public ColumnLayout getDefaultProjectTestExecColumnLayout() {
        return defaultProjectTestExecColumnLayout;
    }

    public void setDefaultProjectTestExecColumnLayout(ColumnLayout defaultProjectTestExecColumnLayout) {
        this.defaultProjectTestExecColumnLayout = defaultProjectTestExecColumnLayout;
    }

    public ColumnLayout getDefaultProjectTestSetColumnLayout() {
        return defaultProjectTestSetColumnLayout;
    }

    public void setDefaultProjectTestSetColumnLayout(ColumnLayout defaultProjectTestSetColumnLayout) {
        this.defaultProjectTestSetColumnLayout = defaultProjectTestSetColumnLayout;
    }

    public ColumnLayout getDefaultProjectTestPlanColumnLayout() {
        return defaultProjectTestPlanColumnLayout;
    }

    public void setDefaultProjectTestPlanColumnLayout(ColumnLayout defaultProjectTestPlanColumnLayout) {
        this.defaultProjectTestPlanColumnLayout = defaultProjectTestPlanColumnLayout;
    }

    public ColumnLayout getDefaultTestPreConditionColumnLayout() {
        return defaultTestPreConditionColumnLayout;
    }
    
    public void setDefaultTestPreConditionColumnLayout(ColumnLayout defaultTestPreConditionColumnLayout) {
        this.defaultTestPreConditionColumnLayout = defaultTestPreConditionColumnLayout;
    }

    public String getDefaultProjectTestColumnIds() {
        return defaultProjectTestColumnIds;
    }

    // Bound from the request; doSave writes it through
    // configService.setDefaultProjectTestColumnIds, the tenth of its thirteen setters.
    public void setDefaultProjectTestColumnIds(String defaultProjectTestColumnIds) {
        this.defaultProjectTestColumnIds = defaultProjectTestColumnIds;
    }

    public String getDefaultProjectTestSetColumnIds() {
        return defaultProjectTestSetColumnIds;
    }

    public void setDefaultProjectTestSetColumnIds(String defaultProjectTestSetColumnIds) {
        this.defaultProjectTestSetColumnIds = defaultProjectTestSetColumnIds;
    }

    public String getDefaultProjectTestExecColumnIds() {
        return defaultProjectTestExecColumnIds;
    }

    public void setDefaultProjectTestExecColumnIds(String defaultProjectTestExecColumnIds) {
        this.defaultProjectTestExecColumnIds = defaultProjectTestExecColumnIds;
    }

    public String getDefaultProjectTestPlanColumnIds() {
        return defaultProjectTestPlanColumnIds;
    }

    // Bound from the request; this is the last id string that doSave writes, so a failure in any
    // earlier setter leaves it unsaved.
    public void setDefaultProjectTestPlanColumnIds(String defaultProjectTestPlanColumnIds) {
        this.defaultProjectTestPlanColumnIds = defaultProjectTestPlanColumnIds;
    }

    public void setDefaultTestExecTestColumnLayout(ColumnLayout defaultTestExecTestColumnLayout) {
        this.defaultTestExecTestColumnLayout = defaultTestExecTestColumnLayout;
    }

    public void setDefaultTestTestExecColumnLayout(ColumnLayout defaultTestTestExecColumnLayout) {
        this.defaultTestTestExecColumnLayout = defaultTestTestExecColumnLayout;
    }

    public void setDefaultTestSetTestColumnLayout(ColumnLayout defaultTestSetTestColumnLayout) {
        this.defaultTestSetTestColumnLayout = defaultTestSetTestColumnLayout;
    }

    public void setDefaultTestPlanTestColumnLayout(ColumnLayout defaultTestPlanTestColumnLayout) {
        this.defaultTestPlanTestColumnLayout = defaultTestPlanTestColumnLayout;
    }

    public ColumnLayout getDefaultTestCoverageColumnLayout() {
        return defaultTestCoverageColumnLayout;
    }

    public void setDefaultTestCoverageColumnLayout(ColumnLayout defaultTestCoverageColumnLayout) {
        this.defaultTestCoverageColumnLayout = defaultTestCoverageColumnLayout;
    }

    // Bound from the request; doSave writes it as the ninth setting, after the nine table layouts'
    // other ids and before the project ids.
    public void setDefaultTestCoverageColumnIds(String defaultTestCoverageColumnIds) {
        this.defaultTestCoverageColumnIds = defaultTestCoverageColumnIds;
    }

    public String getDefaultTestCoverageColumnIds() {
        return defaultTestCoverageColumnIds;
    }

    // Looks up the cached configuration for the Admin_Column_Layouts page on every call; the
    // action keeps no copy of the result.
    public BeamerXrayDto getBeamerConfiguration() {
        return beamerCacheService.getBeamerConfiguration(BeamerXrayPageEnum.Admin_Column_Layouts);
    }
}
