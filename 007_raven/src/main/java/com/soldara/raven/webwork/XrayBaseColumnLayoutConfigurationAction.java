/*
 * Base for configuration actions that show and save the default column layouts of thirteen
 * test-related tables. initGeneralContext fills the ColumnLayout fields for display, each from its
 * own layout manager. The column id strings arrive through their setters, and saveGeneralContext
 * hands each one to its matching RavenConfigurationService save call under the same ActiveContext.
 * Layouts and id strings are separate state: loading never fills the id strings, and saving never
 * reads the layouts. Feedback after a save goes through a ServletMessageDismissalHelper that
 * tracks every FeedbackParams key, and subclasses supply only getActionAlias.
 */
package com.soldara.raven.webwork;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.soldara.raven.configuration.RavenConfigurationService;
import com.soldara.raven.configuration.activecontextware.ActiveContext;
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

import java.util.Arrays;
import java.util.stream.Collectors;

public abstract class XrayBaseColumnLayoutConfigurationAction extends JiraWebActionSupport {

    /**
     * Display state: each field is set by initGeneralContext or by its setter, and stays null
     * until one of them runs.
     */
    private ColumnLayout defaultTestExecTestColumnLayout;
    private ColumnLayout defaultTestTestExecColumnLayout;
    private ColumnLayout defaultTestTestSetColumnLayout;
    private ColumnLayout defaultTestTestPlanColumnLayout;
    private ColumnLayout defaultTestSetTestColumnLayout;
    private ColumnLayout defaultTestPlanTestColumnLayout;
    private ColumnLayout defaultTestPlanTestExecColumnLayout;
    private ColumnLayout defaultProjectTestColumnLayout;
    private ColumnLayout defaultProjectTestExecColumnLayout;
    private ColumnLayout defaultProjectTestSetColumnLayout;
    private ColumnLayout defaultProjectTestPlanColumnLayout;
    private ColumnLayout defaultTestPreConditionColumnLayout;
    private ColumnLayout defaultTestCoverageColumnLayout;

    /**
     * Strings to persist: saveGeneralContext passes each one as it stands, null if its setter was
     * never called.
     */
    private String defaultTestExecTestColumnIds;
    private String defaultTestTestExecColumnIds;
    private String defaultTestPreConditionColumnIds;
    private String defaultTestTestSetColumnIds;
    private String defaultTestTestPlanColumnIds;
    private String defaultTestSetTestColumnIds;
    private String defaultTestPlanTestColumnIds;
    private String defaultTestPlanTestExecColumnIds;
    private String defaultTestCoverageColumnIds;
    private String defaultProjectTestColumnIds;
    private String defaultProjectTestSetColumnIds;
    private String defaultProjectTestExecColumnIds;
    private String defaultProjectTestPlanColumnIds;

    /**
     * One manager per table, and each feeds exactly one layout field in initGeneralContext.
     */
    private final RavenConfigurationService configService;
    private final TestRunColumnLayoutManager testRunColumnLayoutManager;
    /**
     * Holds the TestTestRunColumnLayoutManager; it fills defaultTestTestExecColumnLayout.
     */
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

    private final XrayEventPublisherService publisherService;

    /**
     * Built once in the constructor and shared with subclasses.
     */
    protected final ServletMessageDismissalHelper messageDismissalHelper;

    /**
     * Defaults to false; only its setter and subclasses change it.
     */
    protected boolean dismissFeedback = false;

    /**
     * The parameter order differs from the assignment order; for example,
     * testTestPlanColumnLayoutManager comes after testPreConditionColumnLayoutManager. Every
     * manager has its own type, so a swapped argument fails to compile instead of miswiring a
     * table.
     */
    public XrayBaseColumnLayoutConfigurationAction(RavenConfigurationService configService,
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
                                                   XrayEventPublisherService publisherService) {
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
        this.publisherService = publisherService;
        // Captures getHttpSession() and the inherited request as they are at construction, and the
        // helper accepts either being null. The tracked keys are all FeedbackParams keys, so a new
        // constant is tracked without touching this line.
        this.messageDismissalHelper = new ServletMessageDismissalHelper(getHttpSession(), request,
                Arrays.stream(FeedbackParams.values()).map(FeedbackParams::getKey).collect(Collectors.toList()));
    }

    /**
     * Left to subclasses; nothing in this base class calls it.
     */
    public abstract String getActionAlias();

    /**
     * Overwrites all thirteen layout fields, discarding any layout supplied through a setter. Only
     * testRunColumnLayoutManager takes the context alone; every other manager gets null first and
     * the context second.
     */
    public void initGeneralContext(ActiveContext context) {
        defaultTestExecTestColumnLayout = testRunColumnLayoutManager.getDefaultColumnLayout(context);
        defaultTestTestExecColumnLayout = testRunTestExecColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultTestPlanTestColumnLayout = testPlanTestColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultTestTestSetColumnLayout = testTestSetColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultTestTestPlanColumnLayout = testTestPlanColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultTestPlanTestExecColumnLayout = testPlanTestExecColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultTestSetTestColumnLayout = testSetTestColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultTestPreConditionColumnLayout = testPreConditionColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultTestCoverageColumnLayout = testCoverageColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultProjectTestColumnLayout = projectTestColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultProjectTestSetColumnLayout = projectTestSetColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultProjectTestExecColumnLayout = projectTestExecColumnLayoutManager.getDefaultColumnLayout(null, context);
        defaultProjectTestPlanColumnLayout = projectTestPlanColumnLayoutManager.getDefaultColumnLayout(null, context);
    }

    /**
     * The analytics event is published before any save, so it fires even if a later save call
     * throws and leaves the remaining strings unsaved. Each id string goes to its own save method
     * in a fixed order, and the two test plan strings go to savePlanTestColumnIds and
     * savePlanTestExecColumnIds.
     */
    public void saveGeneralContext(ActiveContext context) {
        publisherService.publish(AnalyticsEventType.CONFIGURATION_DEFAULT_COLUMN_LAYOUT_SAVED);
        configService.saveTestExecTestColumnIds(defaultTestExecTestColumnIds, context);
        configService.saveTestTestExecColumnIds(defaultTestTestExecColumnIds, context);
        configService.saveTestTestSetColumnIds(defaultTestTestSetColumnIds, context);
        configService.saveTestTestPlanColumnIds(defaultTestTestPlanColumnIds, context);
        configService.saveTestPreConditionColumnIds(defaultTestPreConditionColumnIds, context);
        configService.saveTestSetTestColumnIds(defaultTestSetTestColumnIds, context);
        configService.savePlanTestColumnIds(defaultTestPlanTestColumnIds, context);
        configService.savePlanTestExecColumnIds(defaultTestPlanTestExecColumnIds, context);
        configService.saveTestCoverageColumnIds(defaultTestCoverageColumnIds, context);
        configService.saveProjectTestColumnIds(defaultProjectTestColumnIds, context);
        configService.saveProjectTestSetColumnIds(defaultProjectTestSetColumnIds, context);
        configService.saveProjectTestExecColumnIds(defaultProjectTestExecColumnIds, context);
        configService.saveProjectTestPlanColumnIds(defaultProjectTestPlanColumnIds, context);
    }

    /**
     * Filled from testRunColumnLayoutManager, the one manager called with the context alone.
     */
    public ColumnLayout getDefaultTestExecTestColumnLayout() {
        return defaultTestExecTestColumnLayout;
    }

    /**
     * A layout set here lasts only until initGeneralContext runs again.
     */
    public void setDefaultTestExecTestColumnLayout(ColumnLayout defaultTestExecTestColumnLayout) {
        this.defaultTestExecTestColumnLayout = defaultTestExecTestColumnLayout;
    }

    /**
     * Filled from the TestTestRun manager held in testRunTestExecColumnLayoutManager.
     */
    public ColumnLayout getDefaultTestTestExecColumnLayout() {
        return defaultTestTestExecColumnLayout;
    }

    public void setDefaultTestTestExecColumnLayout(ColumnLayout defaultTestTestExecColumnLayout) {
        this.defaultTestTestExecColumnLayout = defaultTestTestExecColumnLayout;
    }

    /**
     * Filled from testTestSetColumnLayoutManager with a null first argument.
     */
    public ColumnLayout getDefaultTestTestSetColumnLayout() {
        return defaultTestTestSetColumnLayout;
    }

    public void setDefaultTestTestSetColumnLayout(ColumnLayout defaultTestTestSetColumnLayout) {
        this.defaultTestTestSetColumnLayout = defaultTestTestSetColumnLayout;
    }

    /**
     * Filled from testTestPlanColumnLayoutManager with a null first argument.
     */
    public ColumnLayout getDefaultTestTestPlanColumnLayout() {
        return defaultTestTestPlanColumnLayout;
    }

    public void setDefaultTestTestPlanColumnLayout(ColumnLayout defaultTestTestPlanColumnLayout) {
        this.defaultTestTestPlanColumnLayout = defaultTestTestPlanColumnLayout;
    }

    /**
     * Filled from testSetTestColumnLayoutManager; null before initGeneralContext unless a setter
     * supplied it.
     */
    public ColumnLayout getDefaultTestSetTestColumnLayout() {
        return defaultTestSetTestColumnLayout;
    }

    public void setDefaultTestSetTestColumnLayout(ColumnLayout defaultTestSetTestColumnLayout) {
        this.defaultTestSetTestColumnLayout = defaultTestSetTestColumnLayout;
    }

    /**
     * Filled from testPlanTestColumnLayoutManager.
     */
    public ColumnLayout getDefaultTestPlanTestColumnLayout() {
        return defaultTestPlanTestColumnLayout;
    }

    public void setDefaultTestPlanTestColumnLayout(ColumnLayout defaultTestPlanTestColumnLayout) {
        this.defaultTestPlanTestColumnLayout = defaultTestPlanTestColumnLayout;
    }

    /**
     * Filled from testPlanTestExecColumnLayoutManager.
     */
    public ColumnLayout getDefaultTestPlanTestExecColumnLayout() {
        return defaultTestPlanTestExecColumnLayout;
    }

    public void setDefaultTestPlanTestExecColumnLayout(ColumnLayout defaultTestPlanTestExecColumnLayout) {
        this.defaultTestPlanTestExecColumnLayout = defaultTestPlanTestExecColumnLayout;
    }

    /**
     * Filled from projectTestColumnLayoutManager; like every layout here, saveGeneralContext never
     * persists it.
     */
    public ColumnLayout getDefaultProjectTestColumnLayout() {
        return defaultProjectTestColumnLayout;
    }

    public void setDefaultProjectTestColumnLayout(ColumnLayout defaultProjectTestColumnLayout) {
        this.defaultProjectTestColumnLayout = defaultProjectTestColumnLayout;
    }

    /**
     * Filled from projectTestExecColumnLayoutManager.
     */
    public ColumnLayout getDefaultProjectTestExecColumnLayout() {
        return defaultProjectTestExecColumnLayout;
    }

    public void setDefaultProjectTestExecColumnLayout(ColumnLayout defaultProjectTestExecColumnLayout) {
        this.defaultProjectTestExecColumnLayout = defaultProjectTestExecColumnLayout;
    }

    /**
     * Filled from projectTestSetColumnLayoutManager; its setter sits after the project test plan
     * pair.
     */
    public ColumnLayout getDefaultProjectTestSetColumnLayout() {
        return defaultProjectTestSetColumnLayout;
    }

    /**
     * Filled from projectTestPlanColumnLayoutManager.
     */
    public ColumnLayout getDefaultProjectTestPlanColumnLayout() {
        return defaultProjectTestPlanColumnLayout;
    }

    public void setDefaultProjectTestPlanColumnLayout(ColumnLayout defaultProjectTestPlanColumnLayout) {
        this.defaultProjectTestPlanColumnLayout = defaultProjectTestPlanColumnLayout;
    }

    public void setDefaultProjectTestSetColumnLayout(ColumnLayout defaultProjectTestSetColumnLayout) {
        this.defaultProjectTestSetColumnLayout = defaultProjectTestSetColumnLayout;
    }

    /**
     * Filled from testPreConditionColumnLayoutManager.
     */
    public ColumnLayout getDefaultTestPreConditionColumnLayout() {
        return defaultTestPreConditionColumnLayout;
    }

    public void setDefaultTestPreConditionColumnLayout(ColumnLayout defaultTestPreConditionColumnLayout) {
        this.defaultTestPreConditionColumnLayout = defaultTestPreConditionColumnLayout;
    }

    /**
     * Filled from testCoverageColumnLayoutManager, the last manager called in initGeneralContext.
     */
    public ColumnLayout getDefaultTestCoverageColumnLayout() {
        return defaultTestCoverageColumnLayout;
    }

    public void setDefaultTestCoverageColumnLayout(ColumnLayout defaultTestCoverageColumnLayout) {
        this.defaultTestCoverageColumnLayout = defaultTestCoverageColumnLayout;
    }

    /**
     * Saved unchanged through saveTestExecTestColumnIds; this class neither parses nor validates
     * the string, so its format is whatever the caller sends.
     */
    public String getDefaultTestExecTestColumnIds() {
        return defaultTestExecTestColumnIds;
    }

    /**
     * The only writer of this field, so saveGeneralContext persists exactly what was last passed
     * here.
     */
    public void setDefaultTestExecTestColumnIds(String defaultTestExecTestColumnIds) {
        this.defaultTestExecTestColumnIds = defaultTestExecTestColumnIds;
    }

    /**
     * Saved through saveTestTestExecColumnIds.
     */
    public String getDefaultTestTestExecColumnIds() {
        return defaultTestTestExecColumnIds;
    }

    public void setDefaultTestTestExecColumnIds(String defaultTestTestExecColumnIds) {
        this.defaultTestTestExecColumnIds = defaultTestTestExecColumnIds;
    }

    /**
     * Saved through saveTestPreConditionColumnIds, fifth in the save order.
     */
    public String getDefaultTestPreConditionColumnIds() {
        return defaultTestPreConditionColumnIds;
    }

    public void setDefaultTestPreConditionColumnIds(String defaultTestPreConditionColumnIds) {
        this.defaultTestPreConditionColumnIds = defaultTestPreConditionColumnIds;
    }

    /**
     * Saved through saveTestTestSetColumnIds, third in the save order.
     */
    public String getDefaultTestTestSetColumnIds() {
        return defaultTestTestSetColumnIds;
    }

    public void setDefaultTestTestSetColumnIds(String defaultTestTestSetColumnIds) {
        this.defaultTestTestSetColumnIds = defaultTestTestSetColumnIds;
    }

    /**
     * Saved through saveTestTestPlanColumnIds.
     */
    public String getDefaultTestTestPlanColumnIds() {
        return defaultTestTestPlanColumnIds;
    }

    public void setDefaultTestTestPlanColumnIds(String defaultTestTestPlanColumnIds) {
        this.defaultTestTestPlanColumnIds = defaultTestTestPlanColumnIds;
    }

    /**
     * Saved through saveTestSetTestColumnIds.
     */
    public String getDefaultTestSetTestColumnIds() {
        return defaultTestSetTestColumnIds;
    }

    public void setDefaultTestSetTestColumnIds(String defaultTestSetTestColumnIds) {
        this.defaultTestSetTestColumnIds = defaultTestSetTestColumnIds;
    }

    /**
     * Saved through savePlanTestExecColumnIds, whose name drops the leading Test.
     */
    public String getDefaultTestPlanTestExecColumnIds() {
        return defaultTestPlanTestExecColumnIds;
    }

    public void setDefaultTestPlanTestExecColumnIds(String defaultTestPlanTestExecColumnIds) {
        this.defaultTestPlanTestExecColumnIds = defaultTestPlanTestExecColumnIds;
    }

    /**
     * Saved through savePlanTestColumnIds.
     */
    public String getDefaultTestPlanTestColumnIds() {
        return defaultTestPlanTestColumnIds;
    }

    public void setDefaultTestPlanTestColumnIds(String defaultTestPlanTestColumnIds) {
        this.defaultTestPlanTestColumnIds = defaultTestPlanTestColumnIds;
    }

    /**
     * Saved through saveTestCoverageColumnIds.
     */
    public String getDefaultTestCoverageColumnIds() {
        return defaultTestCoverageColumnIds;
    }

    public void setDefaultTestCoverageColumnIds(String defaultTestCoverageColumnIds) {
        this.defaultTestCoverageColumnIds = defaultTestCoverageColumnIds;
    }

    /**
     * Saved through saveProjectTestColumnIds, the first of the four project-level saves.
     */
    public String getDefaultProjectTestColumnIds() {
        return defaultProjectTestColumnIds;
    }

    public void setDefaultProjectTestColumnIds(String defaultProjectTestColumnIds) {
        this.defaultProjectTestColumnIds = defaultProjectTestColumnIds;
    }

    /**
     * Saved through saveProjectTestSetColumnIds.
     */
    public String getDefaultProjectTestSetColumnIds() {
        return defaultProjectTestSetColumnIds;
    }

    public void setDefaultProjectTestSetColumnIds(String defaultProjectTestSetColumnIds) {
        this.defaultProjectTestSetColumnIds = defaultProjectTestSetColumnIds;
    }

    /**
     * Saved through saveProjectTestExecColumnIds.
     */
    public String getDefaultProjectTestExecColumnIds() {
        return defaultProjectTestExecColumnIds;
    }

    public void setDefaultProjectTestExecColumnIds(String defaultProjectTestExecColumnIds) {
        this.defaultProjectTestExecColumnIds = defaultProjectTestExecColumnIds;
    }

    /**
     * Saved through saveProjectTestPlanColumnIds, the last save call.
     */
    public String getDefaultProjectTestPlanColumnIds() {
        return defaultProjectTestPlanColumnIds;
    }

    /**
     * Left null if never called, and then null is what gets saved.
     */
    public void setDefaultProjectTestPlanColumnIds(String defaultProjectTestPlanColumnIds) {
        this.defaultProjectTestPlanColumnIds = defaultProjectTestPlanColumnIds;
    }

    /**
     * A plain flag that the message dismissal helper does not read; callers combine the two
     * themselves.
     */
    public boolean isDismissFeedback() {
        return dismissFeedback;
    }

    public void setDismissFeedback(final boolean dismissFeedback) {
        this.dismissFeedback = dismissFeedback;
    }
}
