package com.soldara.raven.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.FieldMappingBean;
import com.soldara.raven.beans.FieldMatchBean;
import com.soldara.raven.beans.ImportStepBean;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.TestRunCfMementoBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldMementoBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionMappingBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.rest.TestRunCustomFieldBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.customfield.bean.CustomFieldValue2;
import com.soldara.raven.customfield.converter.FieldValueConverter;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.TestStepResult;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.FieldConfig2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customfields.StepFieldDefinition;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.util.OperationResult;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

/**
 * Test step and test run custom fields and their values.
 */
@RavenComponent
public interface RavenFieldManager {
    /**
     * The listing methods all take a project and an entity type and all return CustomFieldBean
     * lists, so a mixed-up call still compiles.
     */
    List<CustomFieldBean> listProjectFields(Project project, FieldEntity entityType);

    List<CustomFieldBean> listRequiredProjectFields(Project project, FieldEntity entityType);

    List<CustomFieldBean> listScreenFields(Project project, FieldEntity entityType);

    List<CustomFieldBean> listRequiredScreenFields(Project project, FieldEntity entityType);

    List<CustomFieldBean> listEnabledFields(Project project, FieldEntity entityType);

    boolean hasRequiredFields(Project project);

    List<FieldConfig2> listFieldConfigs(Project project);

    FieldValuesBean getFieldValues(Project project, FieldEntity entityType);

    /**
     * This overload copies from a source step; the later overload of the same name takes field
     * values and a step instead.
     */
    OperationResult<String> cloneStepValues(TestStep step, TestStep targetStep);

    OperationResult<String> updateRunFieldValue(TestRun testRun, CustomFieldValueBean field);

    OperationResult<String> deleteField(CustomFieldBean field);

    OperationResult<CustomFieldBean> createField(CustomFieldBean field);

    OperationResult<List<FieldOptionBean>> listFieldOptions(CustomFieldBean field);

    OperationResult<CustomFieldBean> updateField(CustomFieldBean field);

    void deleteFieldsByProject(long projectId);

    OperationResult<TestStepFieldValuesBean> getStepValues(Issue testIssue, List<TestStep> steps);

    /**
     * The version is a boxed Integer here, so null can be passed; findStepValues takes a primitive
     * int.
     */
    OperationResult<TestStepFieldValuesBean> getStepValuesForVersion(Issue testIssue, List<TestStep> steps, Integer version);

    OperationResult<TestStepFieldValuesBean> getIssueStepValues(Issue testIssue);

    OperationResult<TestStepFieldValuesBean> getStepValuesByVersion(Issue testIssue, Integer version);

    /**
     * Returns an Optional, not an OperationResult like its siblings, and its version can't be
     * null.
     */
    Optional<TestStepFieldValuesBean> findStepValues(Issue testIssue, int version);

    OperationResult<List<InternalTestStepValueBean>> mapFieldValues(TestStepFieldValuesBean stepFieldValuesBean, FieldValueConverter converter);

    OperationResult<CustomFieldBean> updateFieldRank(CustomFieldBean field, long newRank);

    OperationResult<String> saveStepValues(FieldValuesBean stepValues);

    OperationResult<FieldValuesBean> getStepValuesById(int stepId);

    OperationResult<FieldValuesBean> getStepFieldValues(TestStep step);

    Optional<CustomFieldMemento> findMemento(TestStepMemento memento);

    Optional<FieldValuesBean> findResultFieldValues(TestStepResult result);

    /**
     * The caller supplies both date formats and the time zone; getFormattedResultFieldBeans takes
     * the same parameters.
     */
    List<TestStepCustomFieldBean> getResultFieldBeans(TestStepResult result, String dateFormat, String dateTimeFormat, TimeZone tz);

    List<TestStepCustomFieldBean> getFormattedResultFieldBeans(TestStepResult result, String dateFormat, String dateTimeFormat, TimeZone timeZone);

    Optional<FieldValuesBean> findFieldValuesForRun(TestStepMemento memento, TestRun run);

    /**
     * issueId is a long, while step and run ids in this interface are int.
     */
    OperationResult<Integer> createTestStep(FieldValuesBean fieldValues, long issueId);

    Optional<TestStep> updateTestCall(TestStep originStep, FieldValuesBean fieldValuesBean);

    Optional<CustomFieldMementoBean> saveStepMemento(TestStep originStep, TestStepMemento targetMemento);

    OperationResult<String> saveMemento(TestStepMemento memento);

    OperationResult<String> updateFieldOptions(FieldOptionMappingBean fieldOptionBean);

    Optional<Integer> countFieldUsage(CustomFieldBean field);

    Optional<Integer> countFieldOptions(CustomFieldBean field);

    OperationResult<Integer> mergeFieldOptions(CustomFieldBean sourceField, List<FieldOptionBean> mergeCandidates);

    void linkStepToProject(TestStep vstep);

    OperationResult<String> importStepFields(TestStep sourceStep, TestStep targetStep, FieldMappingBean fieldMap);

    OperationResult<String> applyFieldsToStep(List<CustomFieldValueBean> fieldValues, TestStep step);

    OperationResult<String> cloneStepValues(FieldValuesBean fieldValues, TestStep step);

    OperationResult<List<FieldMatchBean>> validateFieldMatches(ImportStepBean stepsBean);

    OperationResult<List<TestStepCustomFieldBean>> getStepCustomFields(TestStep step);

    List<TestStepCustomFieldBean> renderFieldBeans(List<CustomFieldValueBean> fields);

    OperationResult<List<TestRunCustomFieldBean>> getRunCustomFields(TestRun run);

    OperationResult<TestStepFieldValuesBean> getStepValuesWithVersion(Issue testIssue, List<TestStep> steps);

    OperationResult<List<TestStepCustomFieldBean>> getStepCustomFieldsFormatted(TestStep step, String defaultDateFormat, String defaultDateTimeFormat, TimeZone userTimeZone);

    OperationResult<FieldValuesBean> renderStepValues(TestStep step, Issue testIssue);

    OperationResult<FieldValuesBean> getRunFieldValues(TestRun testRun);

    boolean stepHasFieldInProject(TestStep step);

    OperationResult<TestStepFieldValuesBean> getStepValuesForIssue(Issue issue, List<TestStep> steps, Integer version);

    OperationResult<TestStepFieldValuesBean> getIssueStepValuesDefault(Issue issue);

    OperationResult<TestStepFieldValuesBean> getStepValuesOrEmpty(Issue issue, Integer version);

    boolean isEmptyAndRequired(CustomFieldValueBean customFieldValue);

    /**
     * Needs the project along with the run; getRunCustomFields returns a different bean type in an
     * OperationResult.
     */
    List<CustomFieldBean> getRunFields(TestRun run, Project project);

    Optional<FieldValuesBean> preprocessFieldValues(FieldValuesBean fieldValuesBean);

    OperationResult<FieldValuesBean> getRunValuesBean(TestRun run);

    List<TestRunCfMemento> findRunMementos(int runId);

    OperationResult<FieldValuesBean> preRenderFields(FieldValuesBean fieldValues);

    Optional<TestRunCfMemento> saveRunMemento(TestRunCfMementoBean memento);

    void updateRunFieldValueCf(TestRun testRun, CustomFieldValueBean fieldValue);

    void clearRunFields(TestRun testRun);

    void deleteRunMementos(TestRun testRun);

    /**
     * These three comparisons are all boolean and have no failure result; the first two take the
     * same bean type, so their names are all that tells them apart.
     */
    boolean isSameFieldValues(FieldValuesBean first, FieldValuesBean second);

    boolean isEquivalentFieldValues(FieldValuesBean first, FieldValuesBean second);

    boolean isSameStepValues(TestStepFieldValuesBean fields, TestStepFieldValuesBean extraFields);

    CustomFieldBean findNativeFieldBean(NativeField nativeField, Project project);

    Map<Long, CustomFieldValue2> groupValuesByStep(CustomFieldBean field);

    boolean hasFieldsForEntity(long projectId, FieldEntity entity);

    List<CustomFieldBean> listAllFields(Project project, FieldEntity entityType);

    String getNativeFieldValue(List<CustomFieldValueBean> fieldValues, NativeField nativeField);

    Optional<FieldValuesBean> findFieldValuesForMemento(TestStepMemento memento, TestRun run);

    OperationResult<FieldValuesBean> getStepFieldValuesFresh(TestStep step);

    /**
     * Makes sure the project has the settings of its native step fields, creating the missing ones
     * with the defaults.
     */
    void ensureCustomFieldsForProject(long projectId);

    /**
     * Reads the field settings of the project, for both entities, into the settings cache; the
     * missing native step field settings are created.
     */
    void loadProjectFields(long projectId);

    /**
     * Whether the project holds fields of the entity whose type can't be handled (no type, or a
     * type that is not a custom one); false when no project is given.
     */
    boolean hasUnsupportedFields(Long projectId, FieldEntity entity);

    /**
     * The step custom fields of the project that are not deleted, each with its settings, by rank.
     */
    List<StepFieldDefinition> getStepFieldDefinitions(Project project);

    /**
     * Whether one of the native step fields (action, data, expected result) is disabled in the
     * project.
     */
    boolean hasDeactivatedStepFields(Project project);
}
