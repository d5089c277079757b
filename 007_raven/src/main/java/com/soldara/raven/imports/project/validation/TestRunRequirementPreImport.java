/*
 * Validates rows linking a test run to a requirement issue. The requirement issue, the run's test
 * issue and the run's other issue (the last two from the instance-wide OverviewHandler) are mapped
 * to project keys. All three projects are checked for absence or emptiness under
 * TestRunRequirementValidation's key. Only the requirement and test projects decide whether the
 * test run id is queued for import.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

@RavenComponent
public class TestRunRequirementPreImport extends AbstractProjectPreImport {

    public TestRunRequirementPreImport(final ProjectManager projectManager,
                                       final IssueManager issueManager) {
        super(TestRunRequirement.class, projectManager, issueManager);
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> entityData) {
        final Long requirementIssueId = ClassUtil.safeCast(entityData.get("REQUIREMENT_ISSUE"), Long.class).orElse(null);
        final Long testRunId = ClassUtil.safeCast(entityData.get("TEST_RUN_ID"), Long.class).orElse(null);
        if (requirementIssueId == null || testRunId == null) return;

        final Optional<String> requirementIssueProjectKey = getProjectKeyForIssueId(requirementIssueId);
        final Optional<String> testRunIssueProjectKey = OverviewHandler.forInstance().findTestIssueId(testRunId)
                .flatMap(this::getProjectKeyForIssueId);
        final Optional<String> otherIssueProjectKey = OverviewHandler.forInstance().findOtherIssueId(testRunId)
                .flatMap(this::getProjectKeyForIssueId);

        // The other issue's project is required even though it only takes part in the
        // empty-project check.
        if (!requirementIssueProjectKey.isPresent()
                || !testRunIssueProjectKey.isPresent()
                || !otherIssueProjectKey.isPresent()) return;

        final String[] allProjectKeys = {
                requirementIssueProjectKey.get(),
                testRunIssueProjectKey.get(),
                otherIssueProjectKey.get()
        };
        // Absent or empty projects among all three are stored, including the other issue's
        // project.
        storeEmptyProjects(TestRunRequirementValidation.testRunRequirementsKey, allProjectKeys);

        final String[] testRunAndRequirementProjectKeys = {
                requirementIssueProjectKey.get(),
                testRunIssueProjectKey.get(),
        };
        // Only whether any populated project exists matters, not which. Example: backup ABC,
        // requirement in XYZ with issues and test in ABC queues the test run id once; with XYZ
        // empty nothing is queued.
        getProjectsWithIssues(testRunAndRequirementProjectKeys)
                .stream()
                .findFirst()
                .ifPresent(projectKey -> getEntityTypes().addIssue(testRunId));
    }

}
