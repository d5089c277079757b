package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.testruninitalisation.TestRunValidationResults;
import com.soldara.raven.model.PreCondResult;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetBean;
import com.soldara.raven.service.impl.validation.ValidationMode;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps the snapshots (mementos) of test definitions taken by test runs.
 */
@RavenComponent
public interface MementoManager {
    void syncTestRunMemento(TestRun testRun, TestVersion testVersion, ValidationMode isNew);

    void refreshMemento(TestRun testRun);

    TestRunValidationResults validateTestRun(TestRun testRun, ValidationMode isNew);

    void syncPreConditionLinks(TestRun testExecIssue, Issue testExecutionIssue);

    void syncPreConditionsFor(Issue testExecIssue, TestRun testRun);

    /**
     * Compares the run's memento with the given test version; syncTestRunMemento takes the same
     * pair.
     */
    boolean hasChanges(TestRun testRun, TestVersion testVersion);

    void resetMemento(TestRun testRun);

    void deleteMemento(TestRun testRun);

    TestRunValidationResults syncFromIssue(Issue testIssue, TestRun testRun, DatasetBean datasetBean);

    List<TestStepMemento> getStepMementos(TestRun testRun);

    int countStepMementos(TestRun testRun);

    /**
     * Takes the run id, not the run, so the count needs no TestRun object.
     */
    int countStepResults(int testRunId);

    /**
     * Counts only the results of the one step definition with the id in that run.
     */
    int countStepResultsFor(int testRunId, long stepDefId);

    /**
     * Empty when the run holds no memento for the step definition.
     */
    Optional<TestStepMemento> findStepMemento(TestRun testRun, TestStep stepDef);

    List<PreCondResult> getPreConditions(TestRun testRun);

    void clearFieldValues(TestRun testRun);

    Map<Integer, FieldValuesBean> getFieldValuesByStep(TestRun testRun);

    /**
     * Takes the test's current definition (summary, description, type, definition) and preconditions into the
     * run's memento, at the run's test version.
     */
    void mergeMemento(Issue testIssue, TestRun testRun);

    /**
     * Brings the run's custom field mementos in line with the fields configured for its project.
     */
    void mergeCustomFieldMemento(TestRun testRun, Issue testIssue);

    /**
     * The number of step results the run has in one iteration of its dataset.
     */
    int countIterationMementos(int testRunId, Long iterationId);

    /**
     * The id of the precondition type option, in the precondition's field configuration, whose value is the
     * type stored in the result; empty when the field, its configuration or the option is not found.
     */
    Optional<Long> getPreConditionOptionId(Issue issue, PreCondResult result);
}
