package com.soldara.raven.repository;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.beans.customfields.NativeUpdateBean;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.modulartests.TestCall;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The steps of manual test versions. A null version means the default version of the test.
 */
@RavenComponent
public interface TestStepRepository {

    Optional<TestStep> findById(int id);

    /**
     * Same as findById.
     */
    Optional<TestStep> findStep(int id);

    /**
     * The step, or null.
     */
    TestStep getStep(int id);

    /**
     * Null when no step of the issue's version has that index.
     */
    TestStep findStep(long issueId, int index, int versionId);

    List<TestStep> findAll();

    /**
     * The steps of the test's default version, by index.
     */
    List<TestStep> findByIssue(long issueId);

    List<TestStep> findByIssue(long issueId, Integer versionId);

    /**
     * Same as findByIssue(issueId, versionId).
     */
    List<TestStep> findByIssueAndVersion(long issueId, Integer versionId);

    List<TestStep> findSteps(long issueId, Integer versionId);

    List<TestStep> getTestSteps(long issueId, Integer versionId);

    /**
     * The step with the highest index, or null.
     */
    TestStep findLastByVersion(long issueId, Integer versionId);

    TestStep getLastStep(long issueId, Integer versionId);

    /**
     * Counts only the default version, whereas countByIssue counts the steps of all versions.
     */
    int countSteps(long issueId);

    int countSteps(long issueId, int versionId);

    int countByIssue(long issueId);

    /**
     * Counts the steps of the version that call no other test.
     */
    int countExcludingCallTests(Long issueId, int versionId);

    /**
     * Sums the default-version step counts of the tests. Gives 0 for a null or empty list.
     */
    int countOfTests(List<Long> issueIds);

    /**
     * An empty step after the last one.
     */
    Optional<TestStep> createStep(long issueId, Integer versionId);

    TestStep createStep(long issueId, String step, String data, String expectedResult, int versionId);

    /**
     * A step that calls the test with the given test call ID.
     */
    TestStep createTestCallStep(long issueId, String step, String data, String expectedResult, int testCallId,
            int versionId);

    Optional<TestStep> createTestCallStep(long issueId, int testCallId, Integer versionId);

    /**
     * A missing step is ignored. Other steps keep their indexes.
     */
    void updateIndex(int stepId, int index);

    /**
     * Same as updateStepIndex.
     */
    OperationResult<String> updateRank(int stepId, int rank);

    /**
     * Fails when no step has the ID. Sets only this step's index.
     */
    OperationResult<String> updateStepIndex(int stepId, int index);

    /**
     * Moves the step to the index, shifting the steps between.
     */
    OperationResult<String> moveStep(int stepId, int index);

    /**
     * Sets the index of each step of the issue's version, by step id.
     */
    OperationResult<String> updateRanks(Issue issue, Map<Integer, Long> ranksByStepId, Integer versionId);

    void updateNativeValue(NativeUpdateBean bean);

    void applyStepChanges(TestStep step, TestStepBean bean);

    void setTestCall(TestStep step, TestCall testCall);

    void clearTestCall(TestStep step);

    /**
     * Points the step at another test call and writes the note into its action.
     */
    void replaceTestCall(TestStep step, int testCallId, String note);

    /**
     * Moves the steps of the previous version to the new version.
     */
    void syncTestSteps(Integer previousVersionId, Integer newVersionId);

    void delete(TestStep step);
}
