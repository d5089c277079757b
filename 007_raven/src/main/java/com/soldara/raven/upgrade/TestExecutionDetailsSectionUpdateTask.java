/*
 * Copies three test execution custom fields (start date, end date and revision) onto the first tab
 * of each project's test execution view screen. doUpgrade walks every project,
 * getFieldScreenScheme resolves the project's test execution field screen scheme, and getViewTab
 * picks the target tab. A field is added only when it is missing from that tab and is already on
 * the scheme's edit screen for the project and issue type context. This task therefore adds no
 * field to the view screen that the edit screen lacks. Projects are processed in the order
 * ProjectManager returns them.
 */
package com.soldara.raven.upgrade;

import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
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
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.customfield.CustomFieldKey;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.screen.RavenScreenManager;
import com.soldara.raven.util.CustomFieldUtil;
import com.soldara.raven.util.IssueTypeUtil;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class TestExecutionDetailsSectionUpdateTask implements PluginUpgradeTask {

    private final ProjectManager projectManager;
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final RavenScreenManager ravenScreenManager;

    private static final Logger log = LoggerFactory.getLogger(TestExecutionDetailsSectionUpdateTask.class);

    /**
     * Assigns null to every dependency because each final field must be set in every constructor.
     */
    private TestExecutionDetailsSectionUpdateTask() {
        this.projectManager = null;
        this.issueTypeScreenSchemeManager = null;
        this.issueTypeSchemeManager = null;
        this.ravenScreenManager = null;
    }

    public TestExecutionDetailsSectionUpdateTask(ProjectManager projectManager, IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
        IssueTypeSchemeManager issueTypeSchemeManager, RavenScreenManager ravenScreenManager) {
        this.projectManager = projectManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.ravenScreenManager = ravenScreenManager;
    }

    /**
     * Build number the SAL upgrade framework uses to order this task among the plugin's upgrade
     * tasks.
     */
    @Override
    public int getBuildNumber() {
        return 1001200000;
    }

    @Override
    public String getShortDescription() {
        return "After removing Test Execution Details Section we must add the fields individually to the View Screens already created";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Upgrade task started: add Test Executions Details Section's fields to general tab");
        try {
            Collection<Project> projects = projectManager.getProjects();
            for(Project project : projects) {
                // Null when the project does not use the test execution issue type or has no
                // matching scheme; such projects are skipped without any log entry.
                FieldScreenScheme fieldScreenScheme = getFieldScreenScheme(project);
                if (fieldScreenScheme != null) {
                    FieldScreenTab tab = getViewTab(fieldScreenScheme);
                    if (tab != null) {
                        // Looked up again for each project to build the issue context passed to
                        // isCustomFieldOnScreen.
                        IssueType issueType = IssueTypeUtil.findIssueType(RavenIssueType.TESTEXECUTION);
                        // A missing issue type ends the whole upgrade with a null result, skipping
                        // every remaining project rather than only this one.
                        if (issueType == null) return null;
                        // Fetched once per project and shared by the three field checks below;
                        // when it is null, no field is added to this project's tab.
                        FieldScreen editScreen = fieldScreenScheme.getFieldScreen(IssueOperations.EDIT_ISSUE_OPERATION);
                        // Each of the three blocks repeats the same steps for one field key. A
                        // field that getCustomField does not return (null) is skipped without a
                        // log entry.
                        CustomField customField = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_START_DATE);
                        if (customField != null) {
                            String cfId = customField.getId();

                            // The presence test runs first so that a field already placed on the
                            // view tab is not added a second time.
                            if (cfId != null && tab.getFieldScreenLayoutItem(cfId) == null) {
                                if (editScreen != null && CustomFieldUtil.isCustomFieldOnScreen(new IssueContextImpl(project, issueType), customField, editScreen)) {
                                    tab.addFieldScreenLayoutItem(cfId);
                                }
                            } else {
                                // Reached both when the field id is null and when the field
                                // already sits on the tab, so this entry also appears for fields
                                // that were found.
                                log.info("Upgrade task: No custom fields was found {} for Test Execution of project {}", CustomFieldKey.TESTEXEC_START_DATE.getFieldName(), project.getName());
                            }
                        }
                        customField = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_END_DATE);
                        if (customField != null) {
                            String cfId = customField.getId();

                            if (cfId != null && tab.getFieldScreenLayoutItem(cfId) == null) {
                                if (editScreen != null && CustomFieldUtil.isCustomFieldOnScreen(new IssueContextImpl(project, issueType), customField, editScreen)) {
                                    tab.addFieldScreenLayoutItem(cfId);
                                }
                            } else {
                                log.info("Upgrade task: No custom fields was found {} for Test Execution of project {}", CustomFieldKey.TESTEXEC_END_DATE.getFieldName(), project.getName());
                            }
                        }
                        customField = CustomFieldUtil.getCustomField(CustomFieldKey.TESTEXEC_REVISION);
                        if (customField != null) {
                            String cfId = customField.getId();

                            if (cfId != null && tab.getFieldScreenLayoutItem(cfId) == null) {
                                if (editScreen != null && CustomFieldUtil.isCustomFieldOnScreen(new IssueContextImpl(project, issueType), customField, editScreen)) {
                                    tab.addFieldScreenLayoutItem(cfId);
                                }
                            } else {
                                log.info("Upgrade task: No custom fields was found {} for Test Execution of project {}", CustomFieldKey.TESTEXEC_REVISION.getFieldName(), project.getName());
                            }
                        }
                    } else {
                        log.info("Upgrade task: No screen was found for Test Execution of project {}", project.getName());
                    }
                    // Logged for every project that has a scheme, including those where no view
                    // tab was found.
                    log.info("Upgrade task ended: add Test Executions Details Section's fields to general tab of project {}", project.getName());
                }
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from any step is logged with its message only, and the task
            // returns null without rethrowing. Projects not yet reached are left unchanged while
            // the task still ends normally.
            log.error("Upgrade task failed: add Test Executions Details Section's fields to general tab. Exception adding Custom fields to Screen: {}", e.getMessage());
            return null;
        } catch (Exception e) {
            // Any other exception is logged with its stack trace and rethrown to the caller of
            // doUpgrade.
            log.error("Upgrade task failed: add Test Executions Details Section's fields to general tab", e);
            throw e;
        }

        return null;
    }

    /**
     * Returns null, checked in this order, when the test execution issue type cannot be found,
     * when the project's issue type scheme does not include it, when the project has no issue type
     * screen scheme, or when RavenScreenManager finds no field screen scheme for it.
     */
    @Nullable
    private FieldScreenScheme getFieldScreenScheme(Project project) {
        IssueType issueType = IssueTypeUtil.findIssueType(RavenIssueType.TESTEXECUTION);

        if (issueType == null) return null;

        final Collection<IssueType> managedIssueTypes =
                issueTypeSchemeManager.getIssueTypesForProject(project);

        if (!managedIssueTypes.contains(issueType)) {
            return null;
        }

        IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project);

        if(issueTypeScreenScheme == null)
            return null;

        return ravenScreenManager.findFieldScreenScheme(project, issueTypeScreenScheme, issueType).orElse(null);
    }

    /**
     * Looks only at the item registered for the view operation, without falling back to the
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
     * Plugin key the SAL upgrade framework uses to attach this task to its plugin.
     */
    @Override
    public String getPluginKey() {
        return "com.soldara.plugins.xray";
    }
}
