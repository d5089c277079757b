package com.soldara.raven.model.customfields;

import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.ImportFieldValueBean;
import com.soldara.raven.beans.customfields.UpdateRankBean;
import com.soldara.raven.beans.customfields.rest.TestRunCustomFieldBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.service.FieldTypeHelper;
import com.soldara.raven.util.OperationResult;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

/**
 * How a field type keeps its values: a single data value, options, or a native step column. Each
 * constant binds the helper calls for fields of that kind, so callers dispatch on the category.
 */
public enum CustomFieldCategory {
    /**
     * The constructor's arguments come in this order: creator, finder, rank updater, importer,
     * step converter, step result converter, run converter. The two step converters share a type,
     * so swapping them still compiles.
     */
    DATA(FieldTypeHelper::createDataField, FieldTypeHelper::findDataField, FieldTypeHelper::updateDataFieldRank,
            FieldTypeHelper::importDataValue, FieldTypeHelper::toDataFieldBean,
            FieldTypeHelper::toEscapedDataFieldBean, FieldTypeHelper::toSingleValueFieldBean),
    /**
     * The run converter of OPTION gives a multiple-value bean, while DATA and NATIVE give a
     * single-value bean.
     */
    OPTION(FieldTypeHelper::createOptionField, FieldTypeHelper::findOptionField,
            FieldTypeHelper::updateOptionFieldRank, FieldTypeHelper::importOptionValue,
            FieldTypeHelper::toOptionFieldBean, FieldTypeHelper::toEscapedOptionFieldBean,
            FieldTypeHelper::toMultipleValuesFieldBean),
    /**
     * Native step fields exist in every project and can't be created; they are configured only.
     */
    NATIVE((helper, field) -> OperationResult.fail("Native fields can not be created " + field.getName()),
            FieldTypeHelper::findNativeField, FieldTypeHelper::updateNativeFieldRank,
            FieldTypeHelper::importNativeValue, FieldTypeHelper::toWikiTextFieldBean,
            FieldTypeHelper::toEscapedWikiTextFieldBean, FieldTypeHelper::toSingleValueFieldBean);

    private final BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<CustomFieldBean>> creator;
    private final BiFunction<FieldTypeHelper, String, OperationResult<CustomFieldBean>> finder;
    private final BiFunction<FieldTypeHelper, UpdateRankBean, OperationResult<String>> rankUpdater;
    private final BiFunction<FieldTypeHelper, ImportFieldValueBean, OperationResult<String>> importer;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<TestStepCustomFieldBean>> stepBeanConverter;
    /**
     * Has the same type as stepBeanConverter. The constants pass the escaped variant here.
     */
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<TestStepCustomFieldBean>> stepResultBeanConverter;
    private final BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<TestRunCustomFieldBean>> runBeanConverter;

    CustomFieldCategory(BiFunction<FieldTypeHelper, CustomFieldBean, OperationResult<CustomFieldBean>> creator,
                        BiFunction<FieldTypeHelper, String, OperationResult<CustomFieldBean>> finder,
                        BiFunction<FieldTypeHelper, UpdateRankBean, OperationResult<String>> rankUpdater,
                        BiFunction<FieldTypeHelper, ImportFieldValueBean, OperationResult<String>> importer,
                        BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<TestStepCustomFieldBean>> stepBeanConverter,
                        BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<TestStepCustomFieldBean>> stepResultBeanConverter,
                        BiFunction<FieldTypeHelper, CustomFieldValueBean, Optional<TestRunCustomFieldBean>> runBeanConverter) {
        this.creator = creator;
        this.finder = finder;
        this.rankUpdater = rankUpdater;
        this.importer = importer;
        this.stepBeanConverter = stepBeanConverter;
        this.stepResultBeanConverter = stepResultBeanConverter;
        this.runBeanConverter = runBeanConverter;
    }

    public OperationResult<CustomFieldBean> createField(FieldTypeHelper helper, CustomFieldBean field) {
        return creator.apply(helper, field);
    }

    public OperationResult<CustomFieldBean> findField(FieldTypeHelper helper, String fieldId) {
        return finder.apply(helper, fieldId);
    }

    /**
     * Writes name, description, test types and settings, then reads the stored field back.
     */
    public OperationResult<CustomFieldBean> updateField(FieldTypeHelper helper, CustomFieldBean field) {
        // The same for every category. The id the update returns is ignored, and the field is read
        // back by field.getId() through this category's finder.
        return helper.updateCustomField(field)
                .flatMap(id -> findField(helper, field.getId()));
    }

    /**
     * Removes the field with its options and values.
     */
    public OperationResult<String> applyChange(FieldTypeHelper helper, CustomFieldBean field) {
        // Not dispatched per constant; every category deletes through the same helper call.
        return helper.deleteCustomField(field);
    }

    public OperationResult<String> updateRank(FieldTypeHelper helper, UpdateRankBean updateRankBean) {
        return rankUpdater.apply(helper, updateRankBean);
    }

    /**
     * The options of the field; data fields have none.
     */
    public OperationResult<List<FieldOptionBean>> listOptions(FieldTypeHelper helper, CustomFieldBean field) {
        // Not dispatched per constant; the helper decides what a field of each kind returns.
        return helper.getFieldOptions(field);
    }

    /**
     * The number of entities holding a value of the field.
     */
    public Optional<Integer> countUsage(FieldTypeHelper helper, CustomFieldBean field) {
        // Not dispatched per constant; all categories use the same helper call.
        return helper.getFieldColumn(field);
    }

    public Optional<Integer> countOptions(FieldTypeHelper helper, CustomFieldBean field) {
        // Counts the list that listOptions returns, so it depends on the same helper call and on
        // how its result maps to an Optional.
        return listOptions(helper, field).mapToOptional().map(List::size);
    }

    public OperationResult<String> importValue(FieldTypeHelper helper, ImportFieldValueBean importValue) {
        // Dispatched per constant: data, option and native values are each imported by their own
        // helper method.
        return importer.apply(helper, importValue);
    }

    public Optional<TestStepCustomFieldBean> toStepFieldBean(FieldTypeHelper helper, CustomFieldValueBean value) {
        return stepBeanConverter.apply(helper, value);
    }

    /**
     * As toStepFieldBean, with the values HTML-escaped.
     */
    public Optional<TestStepCustomFieldBean> toStepResultFieldBean(FieldTypeHelper helper, CustomFieldValueBean value) {
        return stepResultBeanConverter.apply(helper, value);
    }

    public Optional<TestRunCustomFieldBean> toRunFieldBean(FieldTypeHelper helper, CustomFieldValueBean value) {
        return runBeanConverter.apply(helper, value);
    }
}
