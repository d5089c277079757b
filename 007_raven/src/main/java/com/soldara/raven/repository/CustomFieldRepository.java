package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldMementoBean;
import com.soldara.raven.beans.customfields.DataCustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.MappedOptionBean;
import com.soldara.raven.beans.customfields.OptionsValueBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldConfig2;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.OptionFieldValue;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Optional;

/**
 * The step and test run custom fields of the projects: the fields, their per-project settings
 * (rank, enabled, required, deleted), their options, their values on test steps and the field
 * mementos of test step mementos.
 */
@RavenComponent
public interface CustomFieldRepository {

    /**
     * Creates the field described by the bean and reports its id.
     */
    OperationResult<String> insertCustomField(CustomFieldBean customFieldBean);

    /**
     * Writes the name, description, test types and settings of the bean to the stored field.
     */
    OperationResult<String> updateCustomField(CustomFieldBean customFieldBean);

    /**
     * Removes the field with its options, values, test types and settings.
     */
    OperationResult<String> deleteCustomField(CustomFieldBean customFieldBean);

    /**
     * Creates the field, its test types and its settings; without a rank it goes after the other
     * fields of its project and entity.
     */
    Optional<Field> createField(CustomFieldBean customFieldBean);

    /**
     * Marks the field deleted in its settings; it can be restored.
     */
    OperationResult<String> deleteField(long fieldId);

    /**
     * Undoes deleteField by clearing the deleted mark in the field's settings.
     */
    OperationResult<String> restoreField(long fieldId);

    /**
     * Sets the enabled flag in the field's settings.
     */
    OperationResult<String> enableField(long fieldId);

    /**
     * Clears the enabled flag in the field's settings.
     */
    OperationResult<String> disableField(long fieldId);

    /**
     * Looks up by id alone, whatever the field's project, entity or type.
     */
    Optional<Field> findField(long fieldId);

    /**
     * The field of the project and entity with exactly that name.
     */
    Optional<Field> findField(long projectId, FieldEntity entity, String name);

    /**
     * The field, when it is an option field.
     */
    Optional<Field> findOptionField(long fieldId);

    /**
     * The options of the field, by rank.
     */
    List<OptionFieldOpt> getFieldOptions(long fieldId);

    /**
     * Makes the options of the field those given: known ones are updated, new ones created and
     * the others removed with their values.
     */
    OperationResult<String> updateOptions(Field field, List<MappedOptionBean> options);

    /**
     * Merges each given option into the first other option of its field with the same value: the
     * values that chose it move to that option and it is removed. Gives the number merged.
     */
    int mergeOptions(List<FieldOptionBean> options);

    /**
     * The rank of the field in its project's settings.
     */
    int getFieldLevel(Field field);

    /**
     * The number of entities holding a value of the field.
     */
    int getFieldColumn(Field field);

    /**
     * The position of the field among the fields of its project and entity, by rank, from 0.
     */
    int getFieldOffset(Field field);

    /**
     * The settings row of a field by its encoded key; lookups are cached until clearCache.
     */
    Optional<FieldExtCfg> findExtraConfig(String encodedField);

    /**
     * The settings row of a native step field by its encoded key.
     */
    Optional<FieldExtCfg> findNativeFieldConfig(String fieldId);

    /**
     * The native step fields with their settings in the project; missing settings are created
     * with the defaults.
     */
    List<FieldConfig2> findNativeFieldConfigs(long projectId);

    /**
     * The settings rows of the project's test step fields. projectId is boxed here, unlike most
     * methods.
     */
    List<FieldExtCfg> findTestStepExtCfgs(Long projectId);

    /**
     * The settings rows of the project's test run fields.
     */
    List<FieldExtCfg> findTestRunExtCfgs(Long projectId);

    /**
     * The rank is kept in the project's settings, as getFieldLevel reads it.
     */
    OperationResult<String> updateDataFieldRank(Field field, long rank);

    /**
     * Same as updateDataFieldRank, for option fields.
     */
    OperationResult<String> updateOptionFieldRank(Field field, long rank);

    /**
     * Native fields have no Field row, so the rank goes straight on their settings row.
     */
    OperationResult<String> updateNativeFieldRank(FieldExtCfg fieldConfig, long rank);

    /**
     * Writes the value of the data field on the bean's entity.
     */
    Optional<DataFieldValue> updateDataValue(Field field, DataCustomFieldValueBean value);

    /**
     * Makes the selected options of the bean the values of the field on its entity; empty when an
     * option does not belong to the field.
     */
    Optional<List<OptionFieldValue>> updateMultiOptionValue(Field field, OptionsValueBean value);

    /**
     * As updateMultiOptionValue; empty also when more than one option is selected.
     */
    Optional<List<OptionFieldValue>> updateSingleOptionValue(Field field, OptionsValueBean value);

    /**
     * Takes entityId first and fieldId second, the reverse of insertDataFieldValue; swapping them
     * silently finds the wrong value.
     */
    Optional<DataFieldValue> findDataFieldValue(int entityId, int fieldId);

    /**
     * The options of the field chosen on the entity.
     */
    List<OptionFieldValue> findOptionValues(int entityId, int fieldId);

    /**
     * The step fields of the project: data fields, option fields and native fields.
     */
    ProjectFields getProjectFields(long projectId);

    /**
     * The step fields of the project, as getProjectFields.
     */
    ProjectFields getTestStepFields(long projectId);

    /**
     * Only the data fields among the project's step fields.
     */
    ProjectFields getProjectDataFields(long projectId);

    /**
     * Only the option fields among the project's step fields.
     */
    ProjectFields getProjectOptionFields(long projectId);

    /**
     * Only the native step fields of the project.
     */
    ProjectFields getProjectNativeFields(long projectId);

    /**
     * The test run fields of the project: data fields and option fields.
     */
    ProjectFields getProjectTestRunFields(long projectId);

    /**
     * Fields of the project and entity that are not deleted, of any test type when testType is
     * null.
     */
    int countFields(long projectId, FieldEntity entity, String testType);

    /**
     * Overload without a test type.
     */
    int countFields(long projectId, FieldEntity entity);

    /**
     * Counts the fields of the project and entity that carry the given test type.
     */
    int countFieldsByTestType(long projectId, FieldEntity entity, String testType);

    /**
     * All fields of the project and entity, deleted ones included.
     */
    int countCustomFields(long projectId, FieldEntity entity);

    /**
     * fieldId is an int here, while most other methods take a long field id.
     */
    void addTestType(int fieldId, String testType);

    /**
     * Removes every field of the project, with its options, values and test types, and the
     * project's field settings.
     */
    void deleteByProject(long projectId);

    /**
     * Gives the step an empty value for each step data field of the project it has none of.
     */
    void assignProject(TestStep step, long projectId);

    /**
     * Whether the step holds a value of a field of the project.
     */
    boolean hasStepFields(TestStep step, long projectId);

    /**
     * The field memento of the test step memento.
     */
    Optional<CustomFieldMemento> findMemento(int testStepMementoId);

    /**
     * Takes the test step memento id, as findMemento does.
     */
    Optional<CustomFieldMemento> findMementoByEntityId(int testStepMementoId);

    /**
     * Empty when no memento could be created from the bean.
     */
    Optional<CustomFieldMemento> createMemento(CustomFieldMementoBean memento);

    /**
     * Overwrites the value of the stored memento.
     */
    void updateMementoValue(CustomFieldMemento memento, String value);

    /**
     * Forgets the cached settings lookups.
     */
    void clearCache();
}
