/*
 * For each test call row of the backup, looks up the projects of the parent and child test issues
 * and passes both to storeEmptyProjects under TestCallValidation.TEST_CALL_VALIDATION_KEY. It also
 * has the entity tracker record the parent when only the child is part of the backup project. Rows
 * missing either ID, or whose issues have no resolvable project, are skipped.
 */
package com.soldara.raven.imports.project.validation;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.project.ImportEntityTypes;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

@RavenComponent
public class TestCallPreImport extends AbstractProjectPreImport {
    public TestCallPreImport(ProjectManager projectManager, IssueManager issueManager) {
        super(TestCall.class, projectManager, issueManager);
    }

    @Override
    public void handleEntity(final String entityName, final Map<String, Object> partitionEntry) {
        final Long parentTestIssueId = ClassUtil.safeCast(partitionEntry.get("PARENT_TEST_ISSUE_ID"), Long.class).orElse(null);
        final Long childTestIssueId = ClassUtil.safeCast(partitionEntry.get("CHILD_TEST_ISSUE_ID"), Long.class).orElse(null);

        if(parentTestIssueId == null || childTestIssueId == null) {
            return;
        }

        Optional<String> childProjectKey = getProjectKeyForIssueId(childTestIssueId);
        Optional<String> parentProjectKey = getProjectKeyForIssueId(parentTestIssueId);

        if(!childProjectKey.isPresent() || !parentProjectKey.isPresent()) {
            return;
        }

        String[] projectKeys = {
                childProjectKey.get(),
                parentProjectKey.get()
        };
        // Both keys are passed; the base class decides which of them go into the set that
        // TestCallValidation lists.
        storeEmptyProjects(TestCallValidation.TEST_CALL_VALIDATION_KEY, projectKeys);

        // For example, with child 20 in the backup and parent 10 not, parent 10 is tracked. If
        // both or neither are in the backup, nothing is tracked.
        if(!backupProject.containsIssue(parentTestIssueId.toString()) && backupProject.containsIssue(childTestIssueId.toString())) {
            getEntityTracker()
                    .trackEntity(ImportEntityTypes.EntityType.TEST_CALL, parentTestIssueId);
        }
    }
}
