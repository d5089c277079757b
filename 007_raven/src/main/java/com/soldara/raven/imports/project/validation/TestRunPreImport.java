/*
 * Validates test run rows, each linking a test execution issue to a test issue. Each valid row is
 * first recorded in the backup project's OverviewHandler, then checked as a link under
 * TestRunValidation's key. When the link crosses into a project that already has issues, a
 * TEST_RUN entity is queued in the import entity types, along with the far project as an outward
 * or inward project.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.service.TestStepService;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;

import com.soldara.raven.imports.project.ImportEntityTypes;
import com.soldara.raven.imports.project.OverviewHandler;
import com.soldara.raven.imports.project.ImportEntityTypes.EntityType;
import com.soldara.raven.imports.project.ImportEntityTypes.LinkDirection;

@RavenComponent
public class TestRunPreImport extends AbstractIssueLinkPreImport {

    private final TestStepService testStepService;

    public TestRunPreImport(final ProjectManager projectManager,
                            final IssueManager issueManager,
                            final TestStepService testStepService) {
        super(TestRun.class, projectManager, issueManager);
        this.testStepService = testStepService;
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> entityData) {
        final Long id = ClassUtil.safeCast(entityData.get("ID"), Long.class).orElse(null);
        final Long testExecIssueId = ClassUtil.safeCast(entityData.get("TEST_EXEC_ISSUE"), Long.class).orElse(null);
        final Long testIssueId = ClassUtil.safeCast(entityData.get("TEST_ISSUE_ID"), Long.class).orElse(null);
        // A row without its id or either issue id is skipped before anything is recorded.
        if (id == null || testExecIssueId == null || testIssueId == null) return;

        // Recording comes before checkLink, so the test run is kept even when its link is ignored
        // or nothing is reported.
        OverviewHandler.forProject(backupProject).recordTestRun(id, testExecIssueId, testIssueId);
        checkLink(TestRunValidation.testRunKey, id, testExecIssueId, testIssueId);

        getLinkDirection(testExecIssueId, testIssueId)
                .ifPresent(direction -> recordTestRunLink(direction, testExecIssueId, testIssueId));
    }

    /**
     * Called only when getLinkDirection found a direction, so both issue ids are known to the
     * resolver and the key lookups below return keys.
     */
    private void recordTestRunLink(final LinkDirection direction,
                                   final long testExecIssueId,
                                   final long testIssueId) {
        final ImportEntityTypes entityTypes = getEntityTypes();
        // OUTWARD means the execution is in the backup project and the test is in a populated
        // project. The test issue is queued only if it is a manual test with steps, but its
        // project is always recorded as an outward project.
        if (LinkDirection.OUTWARD == direction) {
            final String issueKey = issueKeyResolver.getIssueKeyForId(String.valueOf(testIssueId));
            if (testStepService.manualTestHasSteps(issueKey)) {
                entityTypes.addEntity(EntityType.TEST_RUN, testIssueId);
            }
            addOutwardProjectKey(entityTypes, testIssueId);
        } else {
            // INWARD means the execution is in a populated project, so the execution issue is
            // always queued and its project is recorded as an inward project.
            entityTypes.addEntity(EntityType.TEST_RUN, testExecIssueId);
            addInwardProjectKey(entityTypes, testExecIssueId);
        }
    }

    private void addInwardProjectKey(ImportEntityTypes entityTypes, long testExecIssueId) {
        String issueKeyForId = issueKeyResolver.getIssueKeyForId(String.valueOf(testExecIssueId));
        entityTypes.addInwardProject(IssueKey.from(issueKeyForId).getProjectKey());
    }

    private void addOutwardProjectKey(ImportEntityTypes entityTypes, long testIssueId) {
        String issueKeyForId = issueKeyResolver.getIssueKeyForId(String.valueOf(testIssueId));
        entityTypes.addOutwardProject(IssueKey.from(issueKeyForId).getProjectKey());
    }
}
