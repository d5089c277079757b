/*
 * Applies exported requirement statuses to test runs that TestRunImport has already mapped, one
 * row per handleEntity call. The requirement issue ID is turned into a key through
 * issueKeyResolver, and the run ID is looked up in both TestRunImport mapping keys. The status is
 * then written with DefaultTestRunRequirementStatusService. Rows whose run has no mapping are
 * skipped, so the test run table must be handled before this one.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunRequirement;
import com.soldara.raven.requirement.RequirementStatus;
import com.soldara.raven.service.TestRunManager;
import com.soldara.raven.service.impl.DefaultTestRunRequirementStatusService;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestRunRequirement.class)
@RavenComponent
public class TestRunRequirementImport extends AbstractEntityImport {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunRequirementImport.class);

    private final TestRunManager testRunManager;
    private final DefaultTestRunRequirementStatusService requirementStatusService;
    private final IssueManager issueManager;

    public TestRunRequirementImport(TestRunManager testRunManager, DefaultTestRunRequirementStatusService requirementStatusService, IssueManager issueManager) {
        super(TestRunRequirement.class);
        this.testRunManager = testRunManager;
        this.requirementStatusService = requirementStatusService;
        this.issueManager = issueManager;
    }

    public void handleEntity(String entityName, Map<String, Object> values) {
        if (!this.handlesEntity(entityName)) return;

        Long id = ClassUtil.safeCast(values.get("ID"), Long.class).orElse(null);
        Long requirementIssueId = ClassUtil.safeCast(values.get("REQUIREMENT_ISSUE"), Long.class).orElse(null);
        Long statusId = ClassUtil.safeCast(values.get("STATUS"), Long.class).orElse(null);
        Long testRunId = ClassUtil.safeCast(values.get("TEST_RUN_ID"), Long.class).orElse(null);

        if(id == null || requirementIssueId == null || statusId == null || testRunId == null) {
            LOG.error("Incorrect entry: {}, {}, {}, {}", id, requirementIssueId, statusId, testRunId);
            return;
        }

        String requirementKey = issueKeyResolver.getIssueKeyForId(requirementIssueId.toString());
        MutableIssue requirement = issueManager.getIssueObject(requirementKey);
        // Rows whose requirement issue does not exist in the target are dropped without a log
        // entry.
        if(requirement == null) return;

        // testRunMapperKey holds both created and already existing runs, while newTestRunMapperKey
        // holds only created ones.
        Optional<Long> testRunMapping = findMapping(TestRunImport.testRunMapperKey, testRunId);
        Optional<Long> newTestRunMapping = findMapping(TestRunImport.newTestRunMapperKey, testRunId);

        if(!testRunMapping.isPresent()) return;
        // A run that already existed is updated only if the requirement issue has an issue mapper
        // entry. A run created in this import is updated in any case.
        if(!newTestRunMapping.isPresent() && isRequirementUnmapped(requirementIssueId)) return;

        TestRun testRun = testRunManager.getTestRunById(testRunMapping.get().intValue());
        // statusId is used as an ordinal into RequirementStatus, so 0 selects the first constant.
        requirementStatusService.updateStatus(testRun, requirement, RequirementStatus.values()[statusId.intValue()]);
    }

    private boolean isRequirementUnmapped(Long requirementIssueId) {
        return mapperProvider.getIssueMapper().getMappedId(requirementIssueId.toString()) == null;
    }

}
