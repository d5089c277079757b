package com.soldara.raven.dao;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunPreConditionBean;
import com.soldara.raven.appmigration.model.CallStepInfo;
import com.soldara.raven.appmigration.model.ExampleRef;
import com.soldara.raven.appmigration.model.MigrationDatasetStats;
import com.soldara.raven.appmigration.model.MigrationDefect;
import com.soldara.raven.appmigration.model.MigrationIteration;
import com.soldara.raven.appmigration.model.MigrationTestExampleResult;
import com.soldara.raven.appmigration.model.MigrationTestRun;
import com.soldara.raven.appmigration.model.MigrationTestRunCustomField;
import com.soldara.raven.appmigration.model.MigrationTestRunResult;
import com.soldara.raven.appmigration.model.MigrationTestStepMemento;
import com.soldara.raven.appmigration.model.MigrationTestStepResult;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.model.customfields.TestRunCfValue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads test run data in bulk for the cloud migration.
 */
@RavenComponent
public interface TestRunMigrationDAO {

    /**
     * The ids of the runs of the project whose issues are not archived.
     */
    Set<Long> getUnarchivedTestRunIds(Set<Project> projects, long projectId);

    /**
     * The maps here are keyed by test run id, as the run ids they take.
     */
    Map<Integer, List<MigrationIteration>> getIterationsByTestRun(List<Integer> testRuns);

    Map<Integer, List<Long>> getDefectIdsByTestRun(List<Integer> testRunIds);

    /**
     * The attachments of the step results, read by issue id.
     */
    Map<Integer, List<AttachmentBean>> getStepResultAttachments(Collection<Long> stepResultsIssueIds);

    Map<Integer, List<MigrationTestStepMemento>> getStepMementosByTestRun(List<Integer> testRunIds);

    /**
     * The step results of each run, grouped under an outer Long key.
     */
    Map<Long, Map<Integer, MigrationTestStepResult>> getStepResultsGroupedByRun(List<Integer> testRunIds);

    Map<Integer, MigrationTestRun> getTestRuns(List<Integer> testRunIds);

    Map<Integer, CallStepInfo> getTimeTrackings(Set<Integer> testRunIds);

    Map<Integer, MigrationDatasetStats> getIterationStatistics(Set<Integer> testRunIds);

    /**
     * The attachments read by entity type, for both step result issues and test run issues.
     */
    Map<Integer, Map<Integer, List<AttachmentBean>>> getAttachmentsByEntityType(Collection<Long> stepResultsIssueIds, Collection<Long> testRunIssueIds);

    /**
     * One defect record for each defect of the given runs.
     */
    List<MigrationDefect> getDefects(Set<Integer> testRunIds);

    Map<Integer, List<MigrationTestStepMemento>> getStepMementosForRuns(Set<Integer> testRunIds);

    Map<Integer, MigrationTestStepResult> getStepResults(Set<Integer> testRunIds);

    Map<Integer, List<MigrationTestRunPreConditionBean>> getPreConditions(Set<Integer> testRunIds);

    Map<Integer, List<MigrationTestRunResult>> getTestRunResults(Set<Integer> testRunIds);

    Map<Integer, List<MigrationTestExampleResult>> getTestExampleResults(Set<Integer> testRunIds);

    /**
     * The custom field rows of the given runs.
     */
    List<MigrationTestRunCustomField> getTestRunCustomFields(Set<Integer> testRunIds);

    Map<Integer, List<ExampleRef>> getTestCallMementos(Set<Integer> testRunIds);

    /**
     * The custom field values of the given runs.
     */
    List<TestRunCfValue> getCustomFieldValues(Set<Integer> testRunIds);
}
