package com.soldara.raven.model.customfields;

import com.soldara.raven.beans.customfields.UpdateValueBean;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.util.OperationResult;

import java.util.function.BiFunction;

/**
 * The value kind of a field type: a data value, one option, several options, or a native column.
 * Each constant binds the helper calls that write a value of that kind on a test step and on a
 * test run.
 */
public enum CustomFieldGroup {
    DATA(FieldTypeHelper::updateDataValue, FieldTypeHelper::updateTestRunDataValue),
    /**
     * SINGLE and MULTI differ only on the step; on a test run both write through the memento
     * option call.
     */
    SINGLE(FieldTypeHelper::updateSingleOptionValue, FieldTypeHelper::updateMementoOptionValue),
    MULTI(FieldTypeHelper::updateOptionValue, FieldTypeHelper::updateMementoOptionValue),
    /**
     * Native columns belong to test steps only, so both writes go to the step.
     */
    NATIVE(FieldTypeHelper::updateNativeValue, FieldTypeHelper::updateNativeValue);

    /**
     * The helper is passed in on each call, so the constants hold no service state.
     */
    private final BiFunction<FieldTypeHelper, UpdateValueBean, OperationResult<String>> stepUpdater;
    private final BiFunction<FieldTypeHelper, UpdateValueBean, OperationResult<String>> runUpdater;

    CustomFieldGroup(BiFunction<FieldTypeHelper, UpdateValueBean, OperationResult<String>> stepUpdater,
                     BiFunction<FieldTypeHelper, UpdateValueBean, OperationResult<String>> runUpdater) {
        this.stepUpdater = stepUpdater;
        this.runUpdater = runUpdater;
    }

    /**
     * Writes the value on the test step whose id the bean carries.
     */
    public OperationResult<String> update(FieldTypeHelper helper, UpdateValueBean updateValue) {
        return stepUpdater.apply(helper, updateValue);
    }

    /**
     * Writes the value on the entity of its field: the test run's memento for test run fields,
     * the test step otherwise.
     */
    public OperationResult<String> updateValue(FieldTypeHelper helper, UpdateValueBean updateValue) {
        // The entity is read through the bean's value and its custom field; a null at either step
        // throws NullPointerException.
        if (updateValue.getValue().getCustomField().getEntity() == FieldEntity.TEST_RUN) {
            return runUpdater.apply(helper, updateValue);
        }
        return stepUpdater.apply(helper, updateValue);
    }
}
