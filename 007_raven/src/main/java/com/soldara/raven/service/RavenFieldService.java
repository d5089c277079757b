package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.ImportStepBean;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestStepBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.ImportStepsTableBean;
import com.soldara.raven.beans.customfields.rest.ProjectCustomFieldBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.CustomFieldConstants;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.rest.api.v2.teststep.beans.UpdateTestStepBean;
import com.soldara.raven.util.OperationResult;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Custom field values of tests, test steps and test runs.
 */
@RavenComponent
public interface RavenFieldService {
    List<CustomFieldBean> getRunCustomFields(TestRun run);

    OperationResult<FieldValuesBean> getStepFieldValues(int stepId);

    OperationResult<Integer> saveFieldValues(FieldValuesBean bean, Issue issue);

    /**
     * entityId is an int and testVersionId a boxed Integer, which may therefore be null.
     */
    void onFieldValuesSaved(Issue issue, int entityId, Integer testVersionId);

    OperationResult<String> createTestSteps(TestStepFieldValuesBean bean, Issue issue);

    OperationResult<String> saveStepValues(Issue issue, List<InternalTestStepValueBean> transport, CustomFieldConstants fieldConstants);

    /**
     * Same as saveStepValues with a version id; the Integer type allows a null version.
     */
    OperationResult<String> saveStepValuesForVersion(Issue issue, List<InternalTestStepValueBean> transport, CustomFieldConstants fieldConstants, Integer testVersionId);

    OperationResult<FieldValuesBean> getProjectFieldValues(Project project, FieldEntity entity);

    OperationResult<FieldValuesBean> getRunFieldValues(TestRun testRun);

    void refreshRunFields(TestRun testRun);

    OperationResult<String> saveRunFields(TestRun testRun, Collection<CustomFieldValueBean> fieldValues);

    /**
     * This method and loadStepValues share a signature, as do their ForVersion variants; only the
     * name tells them apart.
     */
    OperationResult<TestStepFieldValuesBean> getStepValuesForIssue(Issue issue, List<TestStep> stepObjects);

    OperationResult<TestStepFieldValuesBean> getStepValuesForVersion(Issue issue, List<TestStep> stepObjects, Integer stepVersionId);

    OperationResult<TestStepFieldValuesBean> getStepValuesOfIssue(Issue issue, Integer testStepVersionId);

    OperationResult<TestStepFieldValuesBean> getCurrentStepValues(Issue issue);

    OperationResult<TestStepFieldValuesBean> loadStepValues(Issue issue, List<TestStep> steps);

    OperationResult<TestStepFieldValuesBean> loadStepValuesForVersion(Issue issue, List<TestStep> steps, Integer stepVersionId);

    OperationResult<String> saveStepChanges(FieldValuesBean newValuesBean);

    OperationResult<String> deleteStep(Issue issue, TestStep step);

    OperationResult<FieldValuesBean> getViewableRunFieldValues(TestRun testRun);

    OperationResult<TestStep> addStep(TestStep step, Issue issue);

    OperationResult<String> moveStep(Issue issue, int stepId, int index);

    /**
     * Returns an Optional, while validateFieldValues returns an OperationResult for the same input
     * type.
     */
    Optional<FieldValuesBean> parseFieldValues(FieldValuesBean fieldValues);

    OperationResult<FieldValuesBean> validateFieldValues(FieldValuesBean fieldValues);

    /**
     * The only method here that returns a ServiceResultBean rather than an OperationResult.
     */
    ServiceResultBean<List<ProjectCustomFieldBean>> getProjectCustomFields(Project project, FieldEntity entity);

    /**
     * testVersionId is a primitive int here, unlike the boxed version ids of the other step value
     * methods, so a version must always be given.
     */
    List<InternalTestStepValueBean> getInternalStepValues(Issue issue, int testVersionId);

    OperationResult<String> saveTestSteps(Issue issue, TestStepFieldValuesBean newValuesBean);

    OperationResult<String> saveStepFieldValues(Issue issue, TestStepFieldValuesBean newValuesBean);

    List<TestStep> createStepsFromBeans(Issue issue, List<TestStepBean> stepsToImport);

    /**
     * Both versions are primitive int ids, so neither can be left out.
     */
    OperationResult<String> copyStepsFromVersion(Issue issue, int importFromVersion, int importToVersion);

    OperationResult<String> importSteps(ImportStepBean importStepBean);

    OperationResult<String> importStepsTable(ImportStepsTableBean importStepsTableBean);

    OperationResult<String> updateTestStep(TestStep step, UpdateTestStepBean stepBean);

    OperationResult<Integer> addStepValue(Issue issue, InternalTestStepValueBean newValue);

    OperationResult<TestStep> updateStepById(int testStepId, TestStepBean beanToUpdate);

    void refreshStepValues(Issue issue);

    void refreshStepValuesForVersion(Issue issue, Integer stepVersionId);

    /**
     * The run's values of required fields that are empty.
     */
    Collection<CustomFieldValueBean> getEmptyRequiredFields(TestRun testRun);

    /**
     * Empties the given field values of the run (the fields stay on the run) and logs the change
     * in the run's activity.
     */
    OperationResult<String> clearTestRunValues(TestRun testRun, Collection<CustomFieldValueBean> fieldValues);
}
