/*
 * Validates test run defect rows from a backup before import. Each row names a defect issue and a
 * test run. The test run id is looked up in the instance-wide OverviewHandler to find its test
 * issue and its other issue, and each of the three issues is mapped to a project. Projects that
 * are absent or empty are stored under TestRunDefectValidation's key for the warning. For each
 * other project that already holds issues, the test run id or the other issue id is queued in the
 * import entity types, depending on which role that project plays.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.OptionalUtils;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.soldara.raven.imports.project.ImportEntityTypes.EntityType;

@RavenComponent
public class TestRunDefectPreImport extends AbstractProjectPreImport {

    private final TestStepService testStepService;

    public TestRunDefectPreImport(final ProjectManager projectManager,
                                  final IssueManager issueManager,
                                  final TestStepService testStepService) {
        super(TestRunDefect.class, projectManager, issueManager);
        this.testStepService = testStepService;
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> entityData) {
        // The DEFECT_ISSUE value is a numeric issue id, which getProjectKeyForIssueId resolves
        // like any other id.
        final Long defectIssueKey = ClassUtil.safeCast(entityData.get("DEFECT_ISSUE"), Long.class).orElse(null);
        final Long testRunId = ClassUtil.safeCast(entityData.get("TEST_RUN_ID"), Long.class).orElse(null);
        final Long testStepResultId = ClassUtil.safeCast(entityData.get("TEST_STEP_RESULT_ID"), Long.class).orElse(null);
        // The test step result id may be null; it only decides whether the other issue is recorded
        // as a TEST_RUN entity.
        if (defectIssueKey == null || testRunId == null) return;

        final Optional<String> defectProjectKey = getProjectKeyForIssueId(defectIssueKey);
        final Optional<String> testRunProjectKey = OverviewHandler.forInstance().findTestIssueId(testRunId)
                .flatMap(this::getProjectKeyForIssueId);
        final Optional<Long> otherIssueId = OverviewHandler.forInstance().findOtherIssueId(testRunId);
        final Optional<String> otherProjectKey = otherIssueId.flatMap(this::getProjectKeyForIssueId);

        // All four values are required; if any issue is unknown to the resolver or the test run is
        // not found in OverviewHandler, the row is skipped without validation.
        if (!OptionalUtils.allPresent(defectProjectKey, testRunProjectKey, otherIssueId, otherProjectKey)) return;

        final String testRunProjectKeyValue = testRunProjectKey.get();
        final String otherProjectKeyValue = otherProjectKey.get();
        final long otherIssueIdValue = otherIssueId.get();

        final String[] projectKeys = {defectProjectKey.get(), testRunProjectKeyValue, otherProjectKeyValue};
        // All three projects are checked, so a defect in a missing or empty project is reported
        // even though only the test run and other issue are recorded below.
        storeEmptyProjects(TestRunDefectValidation.testRunDefectsKey, projectKeys);

        final Set<String> projectsWithIssues = getProjectsWithIssues(projectKeys);
        // Example: backup ABC, defect in DEF, test run in ABC, other issue in XYZ with issues:
        // only XYZ is returned, and it matches the other project. If DEF alone held issues,
        // recordDefect would run with both flags false and record nothing.
        projectsWithIssues.stream().distinct().forEach(projectKey ->
                recordDefect(
                        StringUtils.equals(projectKey, testRunProjectKeyValue),
                        StringUtils.equals(projectKey, otherProjectKeyValue),
                        testStepResultId != null, testRunId, otherIssueIdValue)
        );
    }

    private void recordDefect(final boolean sameAsTestRun,
                              final boolean sameAsOther,
                              final boolean hasTestStepResult,
                              final long testRunIssueId,
                              final long otherIssueId) {
        // What is added is the test run id passed from handleEntity, not an issue id of the test.
        if (sameAsTestRun) {
            getEntityTypes().addIssue(testRunIssueId);
        }

        final String issueKey = issueKeyResolver.getIssueKeyForId(String.valueOf(otherIssueId));
        // The TEST_RUN entity is added only when the other project holds issues, the row has a
        // step result, and the resolved issue is a manual test that has steps.
        if (sameAsOther && hasTestStepResult && testStepService.manualTestHasSteps(issueKey)) {
            getEntityTypes().addEntity(EntityType.TEST_RUN, otherIssueId);
        }
    }
}
