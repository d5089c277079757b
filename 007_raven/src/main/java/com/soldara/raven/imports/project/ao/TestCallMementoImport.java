/*
 * Recreates test call memento rows from a project backup, one row per handleEntity call, and
 * records each old memento id against its new id under tableName. A row is rebuilt only when its
 * test run and its called issue already exist in this import. When an ancestor memento is named,
 * it must already have been mapped, so ancestors have to be handled before their descendants. The
 * mapping written at the end is what TestCallParamMementoImport and later rows of this importer
 * read to resolve their references.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.repository.modulartests.TestCallMementoRepository;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.OperationResult;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestCallMemento.class)
@RavenComponent
public class TestCallMementoImport extends AbstractAoEntityImport
{
    private static final Logger log = LoggerFactory.getLogger(TestCallMementoImport.class);

    // Key under which old to new test call memento ids are mapped
    static final String tableName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(TestCallMemento.class) + "-new-test-call-memento";

    private final IssueManager issueManager;
    private final TestCallMementoRepository testCallMementoRepository;

    public TestCallMementoImport(IssueManager issueManager, TestCallMementoRepository testCallMementoRepository)
    {
        super(TestCallMemento.class);
        this.issueManager = issueManager;
        this.testCallMementoRepository = testCallMementoRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues)
    {
        if (!handlesEntity(entityName)) return;

        // All five columns are read as Long; a missing column or a value of another type becomes
        // null instead of throwing.
        Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        Long TEST_RUN_ID = ClassUtil.safeCast(entityValues.get("TEST_RUN_ID"), Long.class).orElse(null);
        Long CALLED_ISSUE_ID = ClassUtil.safeCast(entityValues.get("CALLED_ISSUE_ID"), Long.class).orElse(null);
        Long ANCESTOR_TEST_CALL_MEM_ID = ClassUtil.safeCast(entityValues.get("ANCESTOR_TEST_CALL_MEM_ID"), Long.class).orElse(null);
        Long TEST_CALL_ID = ClassUtil.safeCast(entityValues.get("TEST_CALL_ID"), Long.class).orElse(null);

        // ANCESTOR_TEST_CALL_MEM_ID and TEST_CALL_ID may be null; only these three columns are
        // required.
        if (id == null || TEST_RUN_ID == null || CALLED_ISSUE_ID == null)
        {
            log.error("Incorrect entry: {}, {}, {}, {}, {}", id, TEST_RUN_ID, CALLED_ISSUE_ID, ANCESTOR_TEST_CALL_MEM_ID, TEST_CALL_ID);
            return;
        }

        // A test run with no mapping from TestRunImport is outside this import, so the row is
        // skipped at debug level rather than as an error.
        Optional<Long> newTestRunId = findNewId(TestRunImport.testRunMapperKey, TEST_RUN_ID);
        if (!newTestRunId.isPresent())
        {
            log.debug("TestRun {} was not created in the current project import", TEST_RUN_ID);
            return;
        }

        // The called issue is resolved in two steps: the old numeric id gives the issue key from
        // the backup, and that key gives the issue now in Jira.
        String calledIssueKey = backupSystemInformation.getIssueKeyForId(CALLED_ISSUE_ID.toString());
        Issue calledIssue = issueManager.getIssueObject(calledIssueKey);
        if (calledIssue == null)
        {
            log.debug("CalledIssueKey {} was not created in the current project import", calledIssueKey);
            return;
        }

        // A failed result means an ancestor was named but not yet mapped. A success may still
        // carry null, which means there is no ancestor.
        OperationResult<TestCallMemento> ancestorMemento = loadAncestorMemento(ANCESTOR_TEST_CALL_MEM_ID);
        if (ancestorMemento.failed()) {
            return; // no need to log, already done
        }

        // An unmapped test call does not stop the row; the memento is then created with a null
        // test call id.
        Optional<Long> testCallId = findNewId(TestCallImport.testCallMapperName, TEST_CALL_ID);

        Optional<TestCallMemento> testCall = testCallMementoRepository.createTestCallMemento(
                newTestRunId.get(),
                calledIssue.getId(),
                testCallId.orElse(null),
                ancestorMemento.get()
        );

        if (!testCall.isPresent()) {
            log.error("Error creating test call memento. Old Id {}", id);
            return;
        }

        // This mapping lets descendant mementos and parameter memento links find the new row.
        mapNewId(tableName, id, Long.valueOf(testCall.get().getID()));
    }

    /**
     * Returns success(null) for a row with no ancestor and fail when the ancestor's old id has no
     * mapping yet. Otherwise it returns success with the stored memento, or with null if the
     * repository does not find it.
     */
    private OperationResult<TestCallMemento> loadAncestorMemento(Long ANCESTOR_TEST_CALL_MEM_ID) {
        if (ANCESTOR_TEST_CALL_MEM_ID == null) {
            return OperationResult.success(null);
        }

        Optional<Long> newAncestorTestCallId = findNewId(tableName, ANCESTOR_TEST_CALL_MEM_ID);
        if (!newAncestorTestCallId.isPresent()) {
            log.debug("AncestorTestCallMemento {} was not created in the current project import", ANCESTOR_TEST_CALL_MEM_ID);
            return OperationResult.fail("New ancestor test call memento is not present.");
        }

        return OperationResult.success(testCallMementoRepository.getTestCallMemento(newAncestorTestCallId.get()).orElse(null));
    }
}
