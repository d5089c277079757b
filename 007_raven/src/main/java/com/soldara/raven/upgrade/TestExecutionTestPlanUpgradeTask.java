/*
 * Adds the test plan custom field to test execution screens. Create and edit screens go to
 * RavenScreenManager.addTestPlanFieldToExecutionDetails, and view screens go to
 * addTestPlanFieldToExecutionGeneral. doUpgrade seeds two sets with the fixed default execution
 * screen and default view screen, then adds each project's create, edit and view screens found
 * through getFieldScreenScheme. All create and edit screens are processed before any view screen.
 * A screen used both for editing and for viewing lands in both sets and receives both calls.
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
import com.soldara.raven.RavenComponent;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.screen.RavenScreenManager;
import com.soldara.raven.util.IssueTypeUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenComponent
public class TestExecutionTestPlanUpgradeTask implements XrayPluginUpgradeTask {

    private final ProjectManager projectManager;
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final IssueTypeSchemeManager issueTypeSchemeManager;
    private final RavenScreenManager ravenScreenManager;
    private final FieldScreenManager fieldScreenManager;

    private static final Logger log = LoggerFactory.getLogger(TestExecutionTestPlanUpgradeTask.class);

    public TestExecutionTestPlanUpgradeTask(ProjectManager projectManager, IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
                                            IssueTypeSchemeManager issueTypeSchemeManager, RavenScreenManager ravenScreenManager,
                                            FieldScreenManager fieldScreenManager) {
        this.projectManager = projectManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.ravenScreenManager = ravenScreenManager;
        this.fieldScreenManager = fieldScreenManager;
    }

    /**
     * Assigns null to every dependency because each final field must be set in every constructor.
     */
    private TestExecutionTestPlanUpgradeTask() {
        this.projectManager = null;
        this.issueTypeScreenSchemeManager = null;
        this.issueTypeSchemeManager = null;
        this.ravenScreenManager = null;
        this.fieldScreenManager = null;
    }

    /**
     * Fixed build number identifying this task; it is not derived from anything in this class.
     */
    @Override
    public int getBuildNumber() {
        return 2000000003;
    }

    @Override
    public String getShortDescription() {
        return "Upgrades all Xray Projects to have Test Plan custom field in the Test Execution screens";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Upgrade Task Started: Adding Test Plan custom field to Test Execution Screens");

        try {
            // Separate sets keep each distinct screen from being processed twice within its group,
            // even when many projects share one scheme.
            Set<FieldScreen> uniqueFieldScreensToView = new HashSet<>();
            Set<FieldScreen> uniqueFieldScreensToCreateAndEdit = new HashSet<>();

            // default Test Execution screen and default Test Execution view screen
            FieldScreen fieldScreen = fieldScreenManager.getFieldScreen(6543212L);
            FieldScreen fieldScreenToView = fieldScreenManager.getFieldScreen(6543216L);

            // Added without a null check; a HashSet holds null and the filters below drop it.
            uniqueFieldScreensToCreateAndEdit.add(fieldScreen);
            uniqueFieldScreensToView.add(fieldScreenToView);

            for (Project project : projectManager.getProjects()) {
                // Null for projects that do not use the test execution issue type or lack a
                // matching scheme; such projects are logged and skipped.
                FieldScreenScheme fieldScreenScheme = getFieldScreenScheme(project);
                if (fieldScreenScheme != null) {
                    // Any of the three may be null; all are added, and nulls are filtered when the
                    // sets are processed.
                    FieldScreen createScreen = fieldScreenScheme.getFieldScreen(IssueOperations.CREATE_ISSUE_OPERATION);
                    FieldScreen editScreen = fieldScreenScheme.getFieldScreen(IssueOperations.EDIT_ISSUE_OPERATION);
                    FieldScreen viewScreen = fieldScreenScheme.getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);

                    uniqueFieldScreensToCreateAndEdit.add(createScreen);
                    uniqueFieldScreensToCreateAndEdit.add(editScreen);
                    uniqueFieldScreensToView.add(viewScreen);
                } else {
                    log.info("Upgrade task: No create screen was found for Test Execution of project {}", project.getName());
                }
            }

            // Runs only after every project has been scanned, so an exception during the lookups
            // stops the task before any screen is changed.
            uniqueFieldScreensToCreateAndEdit.stream()
                    .filter(Objects::nonNull)
                    .forEach(ravenScreenManager::addTestPlanFieldToExecutionDetails);

            uniqueFieldScreensToView.stream()
                    .filter(Objects::nonNull)
                    .forEach(ravenScreenManager::addTestPlanFieldToExecutionGeneral);
        } catch (Exception e) {
            // Logged with its stack trace and rethrown to the caller of doUpgrade.
            log.error("Upgrade task failed: create Test Execution details tab", e);
            throw e;
        }

        // Returns null; failures surface only through the rethrown exception.
        return null;
    }

    /**
     * Returns null when the test execution issue type cannot be found, when the project's issue
     * type scheme does not list it, when the project has no issue type screen scheme, or when
     * RavenScreenManager finds no field screen scheme for it.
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
}
