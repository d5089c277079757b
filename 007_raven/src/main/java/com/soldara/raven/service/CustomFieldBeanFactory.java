package com.soldara.raven.service;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldMementoBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.dao.bean.FieldValueRecord;
import com.soldara.raven.dao.bean.StepFieldValue;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.customfields.CustomFieldMemento;
import com.soldara.raven.model.customfields.DataFieldValue;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.model.customfields.OptionFieldOpt;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.model.customfields.TestRunCfValue;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Builds the field beans and value beans of the step and test run custom fields from the stored
 * fields, settings, options, values and mementos.
 */
@RavenComponent
public interface CustomFieldBeanFactory {

    /**
     * The bean of a stored field, with the rank, enabled, required and deleted flags of its
     * project settings.
     */
    CustomFieldBean fromField(Field field);

    /**
     * As fromField.
     */
    CustomFieldBean createFieldBean(Field field);

    /**
     * As fromField.
     */
    CustomFieldBean create(Field field);

    /**
     * The bean of a native step field with its project settings; its id is the settings key.
     */
    CustomFieldBean fromNativeField(FieldExtCfg fieldConfig, NativeField nativeField);

    /**
     * The beans of the data, option and native fields, by rank.
     */
    List<CustomFieldBean> fromProjectFields(long projectId, ProjectFields projectFields);

    /**
     * As fromProjectFields.
     */
    List<CustomFieldBean> createFieldBeans(long projectId, ProjectFields projectFields);

    /**
     * The beans of the test run fields as they were copied into the run.
     */
    List<CustomFieldBean> createRunFieldBeans(List<TestRunCfMemento> mementos);

    /**
     * Maps the stored options of an option field to their beans.
     */
    List<FieldOptionBean> toFieldOptionBeans(List<OptionFieldOpt> options);

    /**
     * Values with no entity, as a blank form for the fields.
     */
    FieldValuesBean createFieldValuesBean(List<CustomFieldValueBean> values);

    /**
     * An empty value of the data field, on no entity.
     */
    CustomFieldValueBean createDataValue(Field field);

    /**
     * The options of the field, none selected, on no entity.
     */
    CustomFieldValueBean createOptionValue(Field field);

    /**
     * An empty value of the native field, on no entity.
     */
    CustomFieldValueBean createNativeValue(FieldExtCfg fieldConfig, NativeField nativeField);

    /**
     * The value of a native field as read from a step.
     */
    CustomFieldValueBean createNativeValue(StepFieldValue stepValue, CustomFieldBean customField);

    /**
     * The step's stored value arrives as a string, together with the field's project settings and
     * its native definition.
     */
    CustomFieldValueBean createNativeBean(TestStep step, String value, FieldExtCfg fieldConfig, NativeField nativeField);

    /**
     * The value bean of a stored data field value.
     */
    CustomFieldValueBean createDataBean(DataFieldValue value, Field field);

    /**
     * Unlike createDataValue, this empty value is tied to the given entity.
     */
    CustomFieldValueBean createEmptyDataBean(Field field, int entityId);

    /**
     * The options of the field with those the entity chose selected.
     */
    CustomFieldValueBean createOptionBean(Field field, int entityId);

    /**
     * One option value per entity of the records, with the options the entity chose selected.
     */
    List<CustomFieldValueBean> createOptionValues(CustomFieldBean customField, List<FieldValueRecord> optionValues,
            Map<Integer, String> options);

    /**
     * One stored value of a run field. It is built against the field memento copied into the run,
     * not the current field.
     */
    CustomFieldValueBean createRunDataValue(TestRunCfMemento memento, TestRunCfValue value);

    /**
     * An empty value of a run field, built from its memento alone.
     */
    CustomFieldValueBean createEmptyRunValue(TestRunCfMemento memento);

    /**
     * The options of the run field with the stored values selected; a stored value whose option
     * is gone is kept as a selected option without id.
     */
    CustomFieldValueBean createRunOptionValue(TestRunCfMemento memento, List<TestRunCfValue> values);

    /**
     * The values of a step memento that has no field memento: its action, data and expected
     * result as native fields.
     */
    FieldValuesBean createFromStepMemento(TestStepMemento memento, TestRun run);

    /**
     * The field memento of the values, stored under the given test step memento.
     */
    OperationResult<CustomFieldMementoBean> createMementoBean(FieldValuesBean values, int testStepMementoId);

    /**
     * Reads a stored field memento into its bean. createMementoBean goes the other way and stores
     * one.
     */
    CustomFieldMementoBean toMementoBean(CustomFieldMemento memento);

    /**
     * The values as JSON.
     */
    Optional<String> serializeValues(FieldValuesBean values);
}
