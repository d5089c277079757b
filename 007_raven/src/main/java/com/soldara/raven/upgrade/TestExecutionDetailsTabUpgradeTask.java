/*
 * Moves the test execution custom fields into a details tab on test execution create and edit
 * screens. doUpgrade gathers the fixed default test execution screen and, per project, the create
 * and edit screens returned by getCreateAndEditScreens into one set. It then calls
 * RavenScreenManager.moveExecutionFieldsToDetailsTab for each non-null entry. Collecting first and
 * acting afterwards lets the set collapse duplicate screens, so a screen shared by several
 * projects, or used for both create and edit, is handled once.
 */
package com.soldara.raven.upgrade;

import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.screen.RavenScreenManager;
import com.soldara.raven.util.IssueTypeUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class TestExecutionDetailsTabUpgradeTask implements PluginUpgradeTask {

    private final ProjectManager projectManager;
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final FieldScreenManager fieldScreenManager;
    private final RavenScreenManager ravenScreenManager;

    private static final Logger log = LoggerFactory.getLogger(TestExecutionDetailsTabUpgradeTask.class);

    /**
     * Assigns null to every dependency because each final field must be set in every constructor.
     */
    private TestExecutionDetailsTabUpgradeTask() {
        this.projectManager = null;
        this.issueTypeScreenSchemeManager = null;
        this.issueTypeSchemeManager = null;
        this.fieldScreenManager = null;
        this.ravenScreenManager = null;
    }

    public TestExecutionDetailsTabUpgradeTask(ProjectManager projectManager, IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
        IssueTypeSchemeManager issueTypeSchemeManager, FieldScreenManager fieldScreenManager,
        RavenScreenManager ravenScreenManager) {
        this.projectManager = projectManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.fieldScreenManager = fieldScreenManager;
        this.ravenScreenManager = ravenScreenManager;
    }

    /**
     * Build number the SAL upgrade framework uses to order this task among the plugin's upgrade
     * tasks.
     */
    @Override
    public int getBuildNumber() {
        return 1001200001;
    }

    @Override
    public String getShortDescription() {
        return "Custom fields provided by Xray in a Test Execution will be moved to a new Test Execution Details tab";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Upgrade task started: create Test Execution details tab");

        try {
            // default Test Execution screen
            FieldScreen fieldScreen = fieldScreenManager.getFieldScreen(6543212L);

            Set<FieldScreen> uniqueFieldScreens = new HashSet<>();

            // A missing default screen is only logged; project screens are still collected and
            // processed.
            if (fieldScreen != null) {
                uniqueFieldScreens.add(fieldScreen);
            } else {
                log.info("Upgrade task: create Test Execution TESTEXEC_DEFAULT_SCREEN is null. Nothing else to be done.");
            }

            for (Project project : projectManager.getProjects()) {
                // Null stands for any failed lookup in getCreateAndEditScreens, and the project is
                // then skipped.
                FieldScreen[] fieldScreens = getCreateAndEditScreens(project);

                if (fieldScreens == null) {
                    log.info("Upgrade task: No create screen was found for Test Execution of project {}", project.getName());
                    continue;
                }

                // Array elements are not null-checked, and a HashSet accepts null, so nulls are
                // filtered out below. For example, a create screen S with no edit screen adds S
                // and null to the set.
                uniqueFieldScreens.addAll(Arrays.asList(fieldScreens));
            }

            // Runs only after every project has been scanned, so an exception during the lookups
            // stops the task before any screen is changed.
            uniqueFieldScreens.stream()
                    .filter(Objects::nonNull)
                    .forEach(ravenScreenManager::moveExecutionFieldsToDetailsTab);
        } catch (Exception e) {
            // Logged with its stack trace and rethrown to the caller of doUpgrade.
            log.error("Upgrade task failed: create Test Execution details tab", e);
            throw e;
        }

        return null;
    }

    /**
     * Returns a two-element array holding the create screen and then the edit screen of the
     * project's test execution field screen scheme, without checking either for null. Returns null
     * instead when the issue type is missing, when the project's issue type scheme lacks it, when
     * the project has no issue type screen scheme, or when no field screen scheme is found.
     */
    private FieldScreen[] getCreateAndEditScreens(Project project) {
        IssueType issueType = IssueTypeUtil.findIssueType(RavenIssueType.TESTEXECUTION);

        if (issueType == null) {
            return null;
        }

        final Collection<IssueType> managedIssueTypes =
                issueTypeSchemeManager.getIssueTypesForProject(project);

        if (!managedIssueTypes.contains(issueType)) {
            return null;
        }

        IssueTypeScreenScheme issueTypeScreenScheme = issueTypeScreenSchemeManager.getIssueTypeScreenScheme(project);

        if(issueTypeScreenScheme == null)
            return null;

        FieldScreenScheme fieldScreenScheme = ravenScreenManager.findFieldScreenScheme(project, issueTypeScreenScheme, issueType).orElse(null);

        if (fieldScreenScheme == null) {
            return null;
        }

        FieldScreen createScreen = fieldScreenScheme.getFieldScreen(IssueOperations.CREATE_ISSUE_OPERATION);
        FieldScreen editScreen = fieldScreenScheme.getFieldScreen(IssueOperations.EDIT_ISSUE_OPERATION);

        return new FieldScreen[] { createScreen, editScreen };
    }

    /**
     * Plugin key the SAL upgrade framework uses to attach this task to its plugin.
     */
    @Override
    public String getPluginKey() {
        return "com.soldara.plugins.xray";
    }
}
