/*
 * Imports test calls, each linking a parent test issue to a child test issue. Backup issue ids are
 * turned into keys through backupSystemInformation and then into current issues. A row is imported
 * when at least one side belongs to the backup project and both issues exist. Each created call is
 * recorded in testCallMapperName, and also in testCallStepMapperName when only the child belongs
 * to the backup project.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.repository.modulartests.TestCallRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestCall.class)
@RavenComponent
public class TestCallImport extends AbstractEntityImport {
    private static final Logger LOG = LoggerFactory.getLogger(TestCallImport.class);

    private final IssueManager issueManager;
    private final TestCallRepository testCallRepository;

    public TestCallImport(IssueManager issueManager, TestCallRepository testCallRepository) {
        super(TestCall.class);
        this.issueManager = issueManager;
        this.testCallRepository = testCallRepository;
    }

    /**
     * Both names are initialized once at class load from a fixed prefix plus the TestCall table
     * name.
     */
    static final String testCallMapperName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestCall.class) + "-new-test-call";
    static final String testCallStepMapperName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestCall.class) + "-new-test-call-step-mapper";

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues) {
        if (!handlesEntity(entityName)) {
            return;
        }

        Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        Long parentIssueId = ClassUtil.safeCast(entityValues.get("PARENT_TEST_ISSUE_ID"), Long.class).orElse(null);
        Long issueId = ClassUtil.safeCast(entityValues.get("CHILD_TEST_ISSUE_ID"), Long.class).orElse(null);

        if (id == null || parentIssueId == null || issueId == null) {
            LOG.error("Incorrect entry: {}, {}, {}", id, parentIssueId, issueId);
            return;
        }

        // A row is skipped only when neither issue is in the backup project; a parent outside the
        // project that calls a child inside it is still imported.
        if (!backupProject.containsIssue(parentIssueId.toString())
                && !backupProject.containsIssue(issueId.toString())) return;

        String parentIssueKey = backupSystemInformation.getIssueKeyForId(parentIssueId.toString());
        String childIssueKey = backupSystemInformation.getIssueKeyForId(issueId.toString());
        Issue parentIssue = issueManager.getIssueObject(parentIssueKey);
        Issue childIssue = issueManager.getIssueObject(childIssueKey);

        // Both issues must resolve by key in the current instance; otherwise the row is dropped
        // without logging.
        if (parentIssue == null || childIssue == null) return;

        Optional<TestCall> optionalTestCall = testCallRepository.create(parentIssue.getId().longValue(), childIssue.getId().longValue());

        if (!optionalTestCall.isPresent()) {
            LOG.error("Error creating test call. Old Id {}", id);
            return;
        }

        // True only when the parent is outside the backup project and the child is inside it.
        if (!backupProject.containsIssue(parentIssueId.toString())
                && backupProject.containsIssue(issueId.toString())) {
            addMapping(testCallStepMapperName, id, Integer.valueOf(optionalTestCall.get().getID()));
        }

        // Every created call is mapped from its backup id to the new call's id.
        addMapping(testCallMapperName, id, Integer.valueOf(optionalTestCall.get().getID()));
    }
}
