/*
 * Adds the test environment field to test execution screens by handing tabs to
 * RavenScreenManager.addTestEnvironmentField. doUpgrade first handles two fixed default screens,
 * where it picks tabs by name. It then walks every project: getFieldScreenSchemes resolves the
 * field screen schemes for the test execution and sub-task test execution issue types. For each
 * scheme, getViewTab supplies the first tab of the view screen and getDetailsTab the matching tab
 * of the default screen. Nothing here removes duplicates, so one tab can be passed to
 * addTestEnvironmentField several times when screens or schemes are shared.
 */
package com.soldara.raven.upgrade;

import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.Message;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.screen.RavenScreenManager;
import com.soldara.raven.util.IssueTypeUtil;
import com.soldara.raven.util.RavenProperties;
import com.soldara.raven.util.RavenScreenConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class TestEnvironmentScreensUpgradeTask implements XrayPluginUpgradeTask {

    private final ProjectManager projectManager;
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final RavenScreenManager ravenScreenManager;
    private final FieldScreenManager fieldScreenManager;

    private static final Logger log = LoggerFactory.getLogger(TestEnvironmentScreensUpgradeTask.class);

    /**
     * Assigns null to every dependency because each final field must be set in every constructor.
     */
    private TestEnvironmentScreensUpgradeTask() {
        this.projectManager = null;
        this.issueTypeScreenSchemeManager = null;
        this.ravenScreenManager = null;
        this.fieldScreenManager = null;
    }

    public TestEnvironmentScreensUpgradeTask(ProjectManager projectManager, IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
        RavenScreenManager ravenScreenManager, FieldScreenManager fieldScreenManager) {
        this.projectManager = projectManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.ravenScreenManager = ravenScreenManager;
        this.fieldScreenManager = fieldScreenManager;
    }

    /**
     * Fixed build number identifying this task; it is not derived from anything in this class.
     */
    @Override
    public int getBuildNumber() {
        return 2000000005;
    }

    @Override
    public String getShortDescription() {
        return "Upgrades all Xray Test Execution Screens to have Test Environment field";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Upgrade task started: add Test environment CF to all TEst Executions and SubTaskTestExecution general tabs");

        try {
            // default Test Execution screen
            FieldScreen fieldScreen = fieldScreenManager.getFieldScreen(6543212L);

            // A missing default screen is skipped without a log entry, and the per-project pass
            // below still runs.
            if (fieldScreen != null) {
                // Every tab whose name equals the details tab name gets the field, not only the
                // first match.
                for (FieldScreenTab tab : fieldScreen.getTabs()) {
                    if (RavenScreenConstants.TESTEXEC_DETAILS_TAB_NAME.equals(tab.getName())) {
                        ravenScreenManager.addTestEnvironmentField(tab);
                    }
                }
            }

            // default Sub Test Execution screen
            FieldScreen subtaskFieldScreen = fieldScreenManager.getFieldScreen(6543220L);

            if (subtaskFieldScreen != null) {
                for (FieldScreenTab tab : subtaskFieldScreen.getTabs()) {
                    if (RavenScreenConstants.SUBTASK_TESTEXEC_DETAILS_TAB_NAME.equals(tab.getName())) {
                        ravenScreenManager.addTestEnvironmentField(tab);
                    }
                }
            }

            // Each project contributes zero to two schemes. A scheme shared by both issue types
            // appears twice in the list, so its tabs are handed over twice.
            for (Project project : projectManager.getProjects()) {
                for (FieldScreenScheme fieldScreenScheme : getFieldScreenSchemes(project)) {
                    if (fieldScreenScheme != null) {
                        FieldScreenTab tab;

                        // The view tab and the details tab are looked up independently; either may
                        // be null and is then skipped on its own.
                        tab = getViewTab(fieldScreenScheme);

                        if (tab != null) {
                            ravenScreenManager.addTestEnvironmentField(tab);
                        }

                        tab = getDetailsTab(fieldScreenScheme);

                        if (tab != null) {
                            ravenScreenManager.addTestEnvironmentField(tab);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs with the stack trace and rethrows, so the failure reaches the caller of
            // doUpgrade.
            log.error("Upgrade task failed: add Test Environments CF fields to Test Executions " +
                "and SubTestExecution Screens", e);
            throw e;
        }

        // Returns null rather than a message collection; errors surface only through the rethrown
        // exception.
        return null;
    }

    /**
     * Resolves both issue types again on every call, so once per project. A project without an
     * issue type screen scheme yields an empty list. Otherwise each issue type whose lookup gives
     * an empty Optional is dropped, so the result holds zero, one or two schemes.
     */
    private List<FieldScreenScheme> getFieldScreenSchemes(Project project) {
        List<IssueType> issueTypes = new ArrayList<>();
        issueTypes.add(IssueTypeUtil.findIssueType(RavenIssueType.TESTEXECUTION));
        issueTypes.add(IssueTypeUtil.findIssueType(RavenIssueType.SUBTASKTESTEXECUTION));

        IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project);
        if (issueTypeScreenScheme == null) {
            return Collections.emptyList();
        }

        return issueTypes.stream()
                .map(issueType -> ravenScreenManager.findFieldScreenScheme(project, issueTypeScreenScheme, issueType))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Looks only at the scheme item registered for the view operation, with no fallback to the
     * default item, and returns the first tab of its screen. Returns null when the item, its
     * screen or any tab is missing.
     */
    private FieldScreenTab getViewTab(FieldScreenScheme fieldScreenScheme) {
        if (fieldScreenScheme != null) {
            FieldScreenSchemeItem fieldScreenSchemeItem = fieldScreenScheme.getFieldScreenSchemeItem(IssueOperations.VIEW_ISSUE_OPERATION);
            if (fieldScreenSchemeItem != null) {
                FieldScreen fieldScreen = fieldScreenSchemeItem.getFieldScreen();
                if (fieldScreen != null) {
                    List<FieldScreenTab> tabs = fieldScreen.getTabs();
                    if (!tabs.isEmpty()) {
                        return tabs.get(0);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the default scheme item, reached with a null operation. Returns the first tab, in
     * screen order, whose id equals the tab id stored under TESTEXEC_DETAILS_CODE_LABEL_TAB or
     * whose name equals the details tab name. When that property holds no value only the name test
     * applies, and with no match the result is null.
     */
    private FieldScreenTab getDetailsTab(FieldScreenScheme fieldScreenScheme) {
        if (fieldScreenScheme != null) {
            FieldScreenSchemeItem fieldScreenSchemeItem = fieldScreenScheme.getFieldScreenSchemeItem(null);
            if (fieldScreenSchemeItem != null) {
                FieldScreen fieldScreen = fieldScreenSchemeItem.getFieldScreen();
                if (fieldScreen != null) {
                    List<FieldScreenTab> tabs = fieldScreen.getTabs();
                    Long codeLabelTabId = RavenProperties.getLong(RavenScreenConstants.TESTEXEC_DETAILS_CODE_LABEL_TAB);
                    return tabs.stream()
                            .filter(tab -> (codeLabelTabId != null && codeLabelTabId.equals(tab.getId()))
                                    || tab.getName().equals(RavenScreenConstants.TESTEXEC_DETAILS_TAB_NAME))
                            .findFirst()
                            .orElse(null);
                }
            }
        }
        return null;
    }

}
