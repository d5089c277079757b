package com.soldara.raven.model.customfields;

import com.soldara.raven.beans.customfields.NativeUpdateBean;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.repository.TestStepRepository;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The three built-in fields of a manual test step, each stored in its own column of the step.
 */
public enum NativeField {
    STEP("STEP", "Action", 1, TestStep::getStep, TestStep::setStep),
    DATA("DATA", "Data", 2, TestStep::getData, TestStep::setData),
    RESULT("EXPECTED_RESULT", "Expected Result", 3, TestStep::getExpectedResult, TestStep::setExpectedResult);

    /**
     * The column name differs from the constant name only for RESULT, which is stored as
     * EXPECTED_RESULT.
     */
    private final String columnName;
    private final String fieldName;
    /**
     * The rank orders the three fields: Action 1, Data 2, Expected Result 3.
     */
    private final long rank;
    private final Function<TestStep, String> getter;
    private final BiConsumer<TestStep, String> setter;

    NativeField(String columnName, String fieldName, long rank, Function<TestStep, String> getter,
                BiConsumer<TestStep, String> setter) {
        this.columnName = columnName;
        this.fieldName = fieldName;
        this.rank = rank;
        this.getter = getter;
        this.setter = setter;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * The untranslated name, such as "Action".
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * The display name and the value key are the untranslated name too; translated text comes from
     * getNameKey.
     */
    public String getDisplayName() {
        return fieldName;
    }

    public String getValueKey() {
        return fieldName;
    }

    public String getFieldKey() {
        return name();
    }

    public String getNameKey() {
        // The key comes from the lower-case constant name: RESULT gives
        // raven-step-field.native.result.name.
        return "raven-step-field.native." + name().toLowerCase() + ".name";
    }

    public String getDescriptionKey() {
        return "raven-step-field.native." + name().toLowerCase() + ".description";
    }

    public long getRank() {
        return rank;
    }

    public String getValue(TestStep step) {
        return getter.apply(step);
    }

    /**
     * Writes the raw value into this field's column of the step; an unknown step id changes nothing.
     */
    public void updateValue(TestStepRepository testStepRepository, NativeUpdateBean bean) {
        testStepRepository.findById(bean.getEntityId()).ifPresent(step -> {
            // The raw value is written as given, with no number formatting, and the step is saved
            // at once.
            setter.accept(step, bean.getRaw());
            step.save();
        });
    }
}
