package com.soldara.raven.service;

import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.execution.EvidenceBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStepResult;
import java.util.List;
import java.util.Optional;

/**
 * Test step result operations of the REST resources.
 */
@RavenComponent
public interface TestStepResultService {
    Optional<TestStepResult> findById(int id);

    /**
     * The step status id is a long and the run status id an int.
     */
    List<TestStepResult> findByRunAndStatusId(TestRun testRun, long statusId, int runStatusId);

    List<TestStepResult> findByRunStatus(TestRun testRun);

    List<TestStepResult> findByRunAndLatest(TestRun testRun, Long parentId);

    List<TestStepResult> findResultsForRun(TestRun testRun);

    List<TestStepResult> findResultsByMementos(TestRun testRun, Long parentId, int statusId);

    ErrorCollection addEvidence(TestRun testRun, TestStepResult testStepResult, EvidenceBean evidenceBean);

    /**
     * Removes by attachment id. removeAttachmentsByName matches by file name instead, so it may
     * hit several. Both report problems in an ErrorCollection.
     */
    ErrorCollection removeAttachment(TestRun testRun, TestStepResult testStepResult, int attachmentId);

    ErrorCollection removeAttachmentsByName(TestRun testRun, TestStepResult testStepResult, String fileName);
}
