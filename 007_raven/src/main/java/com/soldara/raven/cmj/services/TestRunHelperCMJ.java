package com.soldara.raven.cmj.services;

import com.botronsoft.cmj.spi.issue.IssueExportContext;
import com.botronsoft.cmj.spi.issue.IssueImportContext;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.attachment.AttachmentEntityType;
import com.soldara.raven.beans.TestRunCfMementoBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.cmj.beans.testrun.CustomFieldCMJ;
import com.soldara.raven.cmj.beans.testrun.PreCondCMJ;
import com.soldara.raven.cmj.beans.testrun.TestCallMemCMJ;
import com.soldara.raven.cmj.beans.testrun.TestMementoCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunActivityCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunDefectCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunEvidenceCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunExamplesCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunIterationCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunRequirementsCMJ;
import com.soldara.raven.cmj.beans.testrun.TestRunResultCMJ;
import com.soldara.raven.cmj.beans.testrun.TestStepMementoCMJ;
import com.soldara.raven.cmj.beans.testrun.TestStepResultCMJ;
import com.soldara.raven.cmj.beans.testrun.TimeTrackingCMJ;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestRunResult;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads the test runs of issues for the Configuration Manager export, and creates them again on
 * import.
 */
@RavenComponent
public interface TestRunHelperCMJ {

    Set<TestRun> getTestRunsForIssues(Set<Long> issueIds);

    TestVersion getTestVersion(TestRun testRun);

    List<TestRunRequirementsCMJ> getRequirementsForTestRun(int testRunId);

    List<TestRunActivityCMJ> getActivities(TestRun testRun, IssueExportContext context);

    List<TestRunExamplesCMJ> getExamples(TestRun testRun);

    List<TestStepMementoCMJ> getTestSteps(TestRun testRun);

    List<TestRunResultCMJ> getResults(TestRun testRun);

    List<TestRunIterationCMJ> getIterations(int id);

    List<CustomFieldCMJ> getCustomFieldMementos(int testRunId, IssueExportContext context);

    /**
     * The beans are keyed by String; importCustomFieldMemento takes one bean from this map per
     * field.
     */
    Map<String, TestRunCfMementoBean> createCustomFieldMementoBeans(List<CustomFieldBean> cfBeans, TestRun testRun);

    void importCustomFieldMemento(TestRunCfMementoBean mementoBean, CustomFieldCMJ customField, CustomFieldBean fieldBean, IssueImportContext context);

    List<TestRunDefectCMJ> getDefects(int testRunID);

    List<PreCondCMJ> getPreConditions(int testRunId, IssueExportContext context);

    TimeTrackingCMJ getTimeTracking(TestRun testRun);

    List<TestCallMemCMJ> getTestCalls(int testRunId);

    DatasetRestBean getDataset(int id, DatasetService datasetService);

    List<TestStepResultCMJ> getStepResults(TestRun testRun);

    /**
     * Returns the run together with a Boolean that tells a found run from a newly created one.
     */
    Pair<TestRun, Boolean> findOrCreateTestRun(long testExecutionIssueId, long testIssueId, int testVersionId, String revisionHash);

    void importActivities(TestRun testRun, List<TestRunActivityCMJ> activities, IssueImportContext context);

    void importDataset(TestRun testRun, DatasetRestBean datasetRest, DatasetService datasetService, IssueImportContext issueContext);

    /**
     * May return empty, so callers must handle a test run for which no memento is created.
     */
    Optional<TestMemento> createTestMemento(TestRun testRun, TestMementoCMJ testMemento);

    void importPreConditions(TestRun testRun, List<PreCondCMJ> preConditions, IssueImportContext context);

    void importRequirements(TestRun testRun, List<TestRunRequirementsCMJ> requirements, IssueImportContext context);

    void importTimeTracking(TestRun newTestRun, TimeTrackingCMJ timeTracking, IssueImportContext context);

    /**
     * Returns a map from old result id to new result. Run this before importExamples, which needs
     * that map to attach examples to the new results.
     */
    Map<Integer, TestRunResult> importResults(TestRun newTestRun, List<TestRunResultCMJ> results, IssueImportContext context);

    void importExamples(TestRun newTestRun, List<TestRunExamplesCMJ> examples, Map<Integer, TestRunResult> oldResultIdToNewResultMap, IssueImportContext context);

    List<TestRunEvidenceCMJ> getEvidence(TestRun testRun, Map<AttachmentEntityType, Set<Integer>> entityIdsPerType, IssueExportContext context);

    void importEvidence(TestRun testRun, List<TestRunEvidenceCMJ> evidence, IssueImportContext context);

    /**
     * Single-record imports take one exported record per call, so the caller loops over the
     * exported list.
     */
    void importTestStep(TestRun testRun, TestStepMementoCMJ oldTestStepMemento, IssueImportContext context);

    void importTestCallMemento(TestCallMemCMJ testCallMem, int testRunId, IssueImportContext context);

    void importIteration(TestRun newTestRun, TestRunIterationCMJ oldIteration, IssueImportContext context);

    void importStepResult(TestRun newTestRun, TestStepResultCMJ resultCMJ, IssueImportContext context);

    void importDefect(TestRun newTestRun, TestRunDefectCMJ oldDefect, IssueImportContext context);
}
