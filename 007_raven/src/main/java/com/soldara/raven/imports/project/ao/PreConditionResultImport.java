/*
 * Imports pre-condition results attached to test runs. startDocument snapshots the ids held by the
 * project import's issue mapper, so it must run before handleEntity, which reads that snapshot.
 * For each row, the pre-condition issue is found by key in the current instance and the test run
 * is resolved through TestRunImport's mappings. The issue type is then checked, and a memento of
 * the issue's fields is stored on the run with the row's rank.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.imports.project.mapper.SimpleProjectImportIdMapper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.beans.PreConditionMementoBean;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TestType;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.ClassUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = PreCondResult.class)
@RavenComponent
public class PreConditionResultImport extends AbstractEntityImport {
    private static final Logger LOG = LoggerFactory.getLogger(PreConditionResultImport.class);

    private final TestRunRepository testRunRepository;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;

    /**
     * String ids of issues held by the issue mapper when the document starts; null until
     * startDocument runs.
     */
    private Set<String> existingIssueIds;

    public PreConditionResultImport(TestRunRepository testRunRepository,
                                    IssueManager issueManager,
                                    RavenIssueTypeService issueTypeService) {
        super(PreCondResult.class);
        this.testRunRepository = testRunRepository;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
    }

    @Override
    public void startDocument() {
        SimpleProjectImportIdMapper issueMapper = projectImportMapper.getIssueMapper();
        // The ids are copied into a HashSet so that each row's membership check is a constant-time
        // lookup.
        existingIssueIds = new HashSet<>(issueMapper.getAllMappedIds());
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues) {
        if (!handlesEntity(entityName)) {
            return;
        }

        String conditions = ClassUtil.safeCast(entityValues.get("CONDITIONS"), String.class).orElse(null);
        Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        String key = ClassUtil.safeCast(entityValues.get("KEY"), String.class).orElse(null);
        Long rank = ClassUtil.safeCast(entityValues.get("RANK"), Long.class).orElse(null);
        String summary = ClassUtil.safeCast(entityValues.get("SUMMARY"), String.class).orElse(null);
        Long testRunId = ClassUtil.safeCast(entityValues.get("TEST_RUN_ID"), Long.class).orElse(null);
        String type = ClassUtil.safeCast(entityValues.get("TYPE"), String.class).orElse(null);

        // Only these four fields are required; conditions, key and summary may be null and are
        // passed on as they are.
        if (id == null || rank == null || testRunId == null || type == null) {
            LOG.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}", conditions, id, key, rank, summary, testRunId, type);
            return;
        }

        // The issue is resolved by key in the current instance, and rows whose key does not
        // resolve are skipped without logging.
        MutableIssue issue = issueManager.getIssueObject(key);

        if (issue == null) {
            return;
        }

        // Both mappers are queried with the same backup test run id, but only the testRunMapperKey
        // result is used as the target run.
        Optional<Long> oldTestRunId = findMappedId(TestRunImport.testRunMapperKey, testRunId);
        Optional<Long> newTestRunId = findMappedId(TestRunImport.newTestRunMapperKey, testRunId);
        if (!oldTestRunId.isPresent()) {
            return;
        }

        // A row is skipped when the run has no new-test-run mapping and the issue was absent from
        // the issue-mapper snapshot. An issue present in the snapshot proceeds with the mapped
        // run.
        if (!newTestRunId.isPresent() && isNewIssue(issue)) {
            return;
        }

        if (!issueTypeService.isPreCondition(issue)) {
            LOG.error("Unexpected Pre-Condition issue type for issue {}. Skipping Pre-Condition Result import.", key);
            return;
        }

        // The backup type string is stored both raw and converted through
        // TestType.getKindByLegacyName.
        PreConditionMementoBean memento = new PreConditionMementoBean(key, summary, TestType.getKindByLegacyName(type), type, conditions);

        testRunRepository.addPreConditionResult(
                oldTestRunId.get().intValue(),
                memento,
                rank.intValue()
        );
    }

    /**
     * True when the issue's id, as a string, is not among the ids captured in startDocument.
     */
    private boolean isNewIssue(Issue issue) {
        return !existingIssueIds.contains(issue.getId().toString());
    }
}
