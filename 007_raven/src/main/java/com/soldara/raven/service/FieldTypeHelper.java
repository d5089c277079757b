package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.activity.helper.TestRunActivity;
import com.soldara.raven.appmigration.beans.test.MigrationCustomFieldValueBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunCFBean;
import com.soldara.raven.appmigration.beans.testrun.MigrationTestRunStepCFBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.ImportFieldValueBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.beans.customfields.UpdateRankBean;
import com.soldara.raven.beans.customfields.UpdateValueBean;
import com.soldara.raven.beans.customfields.ValueRenderBean;
import com.soldara.raven.beans.customfields.rest.TestRunCustomFieldBean;
import com.soldara.raven.beans.customfields.rest.TestStepCustomFieldBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.util.OperationResult;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Operations on Raven custom fields by field type.
 */
@RavenComponent
public interface FieldTypeHelper {
    /**
     * These generic field operations return a String payload or a failure. createDataField and
     * createOptionField return the created bean instead.
     */
    OperationResult<String> insertCustomField(CustomFieldBean customFieldBean);

    OperationResult<String> updateCustomField(CustomFieldBean customFieldBean);

    OperationResult<String> deleteCustomField(CustomFieldBean customFieldBean);

    OperationResult<CustomFieldBean> createDataField(CustomFieldBean customFieldBean);

    OperationResult<CustomFieldBean> createOptionField(CustomFieldBean customFieldBean);

    /**
     * The entity field operations from here to disableField each take the whole field bean.
     */
    OperationResult<String> createEntityField(CustomFieldBean fieldBean);

    OperationResult<String> updateEntityField(CustomFieldBean fieldBean);

    OperationResult<String> deleteFieldById(CustomFieldBean fieldBean);

    OperationResult<String> restoreFieldById(CustomFieldBean fieldBean);

    OperationResult<String> enableField(CustomFieldBean fieldBean);

    OperationResult<String> disableField(CustomFieldBean fieldBean);

    OperationResult<List<FieldOptionBean>> getFieldOptions(CustomFieldBean customFieldBean);

    /**
     * Lookups go by field id as a String, one per kind: data, option, native.
     */
    OperationResult<CustomFieldBean> findDataField(String fieldId);

    OperationResult<CustomFieldBean> findOptionField(String fieldId);

    OperationResult<CustomFieldBean> findNativeField(String fieldId);

    /**
     * Rank updates are split by field kind and share one UpdateRankBean.
     */
    OperationResult<String> updateDataFieldRank(UpdateRankBean updateRankBean);

    OperationResult<String> updateOptionFieldRank(UpdateRankBean updateRankBean);

    OperationResult<String> updateNativeFieldRank(UpdateRankBean updateRankBean);

    /**
     * Value updates are split by kind. The test run data value has its own method, separate from
     * the step one.
     */
    OperationResult<String> updateDataValue(UpdateValueBean updateBean);

    OperationResult<String> updateTestRunDataValue(UpdateValueBean updateBean);

    OperationResult<String> updateNativeValue(UpdateValueBean updateBean);

    /**
     * Optional integers: the caller must handle an empty level, column or offset.
     */
    Optional<Integer> getFieldLevel(CustomFieldBean customFieldBean);

    Optional<Integer> getFieldColumn(CustomFieldBean customFieldBean);

    Optional<Integer> getFieldOffset(CustomFieldBean customFieldBean);

    /**
     * Step fields come in two sets, plus the native and test run fields, each read per project.
     */
    ProjectFields getTestStepProjectFields(Project project);

    ProjectFields getTestStepAltProjectFields(Project project);

    ProjectFields getProjectNativeFields(Project project);

    ProjectFields getTestRunProjectFields(Project project);

    /**
     * Imports are split by field kind and share one ImportFieldValueBean.
     */
    OperationResult<String> importDataValue(ImportFieldValueBean importValue);

    OperationResult<String> importOptionValue(ImportFieldValueBean importValue);

    OperationResult<String> importNativeValue(ImportFieldValueBean importValue);

    /**
     * Step values map to TestStepCustomFieldBean. The escaped variants are separate methods from
     * the plain ones.
     */
    Optional<TestStepCustomFieldBean> toDataFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toOptionFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toWikiTextFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toEscapedWikiTextFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toEscapedDataFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toEscapedOptionFieldBean(CustomFieldValueBean value);

    /**
     * Run values map to TestRunCustomFieldBean, split into single and multiple values.
     */
    Optional<TestRunCustomFieldBean> toSingleValueFieldBean(CustomFieldValueBean value);

    Optional<TestRunCustomFieldBean> toMultipleValuesFieldBean(CustomFieldValueBean value);

    /**
     * Preparation and rendering are split by type. Rendering takes a ValueRenderBean, not the
     * value bean.
     */
    Optional<CustomFieldValueBean> prepareDefaultValue(CustomFieldValueBean value);

    Optional<CustomFieldValueBean> prepareNumberValue(CustomFieldValueBean value);

    Optional<CustomFieldValueBean> prepareUserValue(CustomFieldValueBean value);

    Optional<CustomFieldValueBean> renderDefaultValue(ValueRenderBean value);

    Optional<CustomFieldValueBean> renderMultiLineValue(ValueRenderBean value);

    Optional<CustomFieldValueBean> renderUserValue(ValueRenderBean value);

    Optional<CustomFieldValueBean> renderNumberValue(ValueRenderBean renderValue);

    /**
     * Option updates have three forms: multiple, single and memento.
     */
    OperationResult<String> updateOptionValue(UpdateValueBean updateBean);

    OperationResult<String> updateSingleOptionValue(UpdateValueBean updateBean);

    OperationResult<String> updateMementoOptionValue(UpdateValueBean updateBean);

    /**
     * Parsed and external values come back as Object, so callers must know the field type to use
     * them.
     */
    Optional<Object> parseNativeValue(CustomFieldValueBean value);

    Optional<Object> parseMultiLineValue(CustomFieldValueBean value);

    Optional<Object> parseUserValue(CustomFieldValueBean value);

    Optional<Object> parseOptionValue(CustomFieldValueBean value);

    Optional<Object> parsePlainValue(CustomFieldValueBean value);

    Optional<Object> toExternalPlainValue(CustomFieldValueBean value);

    Optional<Object> toExternalOptionValue(CustomFieldValueBean value);

    Optional<Object> toExternalNativeValue(CustomFieldValueBean value);

    Optional<Object> toExternalMultiLineValue(CustomFieldValueBean value);

    Optional<Object> toExternalUserValue(CustomFieldValueBean value);

    Optional<Object> toExternalToggleValue(CustomFieldValueBean value);

    Optional<Object> parseDateTimeValue(CustomFieldValueBean value);

    Optional<Object> parseDateValue(CustomFieldValueBean value);

    Optional<Object> toExternalDateTimeValue(CustomFieldValueBean value);

    Optional<Object> toExternalDateValue(CustomFieldValueBean value);

    /**
     * The formatters return plain strings, one per field type.
     */
    String formatToggleValue(CustomFieldValueBean value);

    String formatDateValue(CustomFieldValueBean value);

    String formatDateTimeValue(CustomFieldValueBean value);

    String formatNumberValue(CustomFieldValueBean value);

    String formatOptionValue(CustomFieldValueBean value);

    /**
     * Takes raw strings rather than a value bean.
     */
    String joinWithSemicolon(List<String> values);

    String formatMultiLineValue(CustomFieldValueBean value);

    String formatSingleLineValue(CustomFieldValueBean value);

    String formatUserValue(CustomFieldValueBean value);

    /**
     * Activities are built per run, with a default and a user form.
     */
    TestRunActivity buildDefaultActivity(TestRun testRun);

    TestRunActivity buildUserActivity(TestRun testRun);

    String formatUserSearchValue(CustomFieldValueBean value);

    String formatNativeValue(CustomFieldValueBean value);

    /**
     * The checks return a Jira ErrorCollection. The prepare and validate variants below return
     * OperationResult instead.
     */
    ErrorCollection checkTestStepCreate(CustomFieldBean customFieldBean);

    ErrorCollection checkTestStepUpdate(CustomFieldBean customFieldBean);

    ErrorCollection checkTestRunCreate(CustomFieldBean customFieldBean);

    ErrorCollection checkTestRunUpdate(CustomFieldBean customFieldBean);

    OperationResult<String> prepareTestStepUpdate(CustomFieldBean customFieldBean);

    OperationResult<String> prepareTestRunUpdate(CustomFieldBean customFieldBean);

    OperationResult<String> validateTestStepCreate(CustomFieldBean customFieldBean);

    OperationResult<String> validateTestRunCreate(CustomFieldBean customFieldBean);

    OperationResult<String> prepareTestStepValue(CustomFieldBean customFieldBean);

    OperationResult<String> prepareTestRunValue(CustomFieldBean customFieldBean);

    /**
     * Each property map is keyed by String. The option and multi-line maps are declared further
     * down.
     */
    Map<String, Object> toNativePropertyMap(CustomFieldValueBean value);

    Map<String, Object> toDatePropertyMap(CustomFieldValueBean value);

    Map<String, Object> toPlainPropertyMap(CustomFieldValueBean value);

    Map<String, Object> toTogglePropertyMap(CustomFieldValueBean value);

    Map<String, Object> toUserPropertyMap(CustomFieldValueBean value);

    /**
     * Lists values from a field bean, not from a value, split by type.
     */
    List<CustomFieldValueBean> listDefaultValues(CustomFieldBean customField);

    List<CustomFieldValueBean> listOptionValues(CustomFieldBean customField);

    List<CustomFieldValueBean> listNativeValues(CustomFieldBean customField);

    List<CustomFieldValueBean> listToggleValues(CustomFieldBean customField);

    /**
     * Migration beans come in three targets: test values, test run values and test run step
     * values.
     */
    MigrationCustomFieldValueBean toToggleMigrationValue(CustomFieldValueBean value);

    MigrationCustomFieldValueBean toDefaultMigrationValue(CustomFieldValueBean value);

    MigrationCustomFieldValueBean toNativeMigrationValue(CustomFieldValueBean value);

    MigrationTestRunCFBean toNativeMigrationTestRunValue(CustomFieldValueBean value);

    MigrationCustomFieldValueBean toSingleOptionMigrationValue(CustomFieldValueBean value);

    MigrationCustomFieldValueBean toMultiOptionMigrationValue(CustomFieldValueBean value);

    MigrationTestRunCFBean toToggleMigrationTestRunValue(CustomFieldValueBean value);

    MigrationTestRunCFBean toDefaultMigrationTestRunValue(CustomFieldValueBean value);

    MigrationTestRunCFBean toSingleOptionMigrationTestRunValue(CustomFieldValueBean value);

    MigrationTestRunCFBean toMultiOptionMigrationTestRunValue(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toToggleMigrationStepValue(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toDefaultMigrationStepValue(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toSingleOptionMigrationStepValue(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toMultiOptionMigrationStepValue(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toNativeMigrationStepValue(CustomFieldValueBean value);

    /**
     * These three take a field bean, not a value bean.
     */
    MigrationTestRunCFBean toToggleMigrationFieldValue(CustomFieldBean value);

    MigrationTestRunCFBean toDefaultMigrationFieldValue(CustomFieldBean value);

    MigrationTestRunCFBean toMultiOptionMigrationFieldValue(CustomFieldBean value);

    Map<String, Object> toOptionPropertyMap(CustomFieldValueBean value);

    Map<String, Object> toMultiLinePropertyMap(CustomFieldValueBean value);

    /**
     * The extract and Optional string accessors below are split by type. An empty result must be
     * handled.
     */
    Optional<Object> extractPlainValue(CustomFieldValueBean value);

    Optional<String> toOptionalDateString(CustomFieldValueBean value);

    Optional<String> toOptionalDateTimeString(CustomFieldValueBean value);

    Optional<String> toOptionalMultiLineString(CustomFieldValueBean value);

    Optional<String> toOptionalOptionString(CustomFieldValueBean value);

    Optional<String> toOptionalNativeString(CustomFieldValueBean value);

    Optional<String> toOptionalPlainString(CustomFieldValueBean value);

    Optional<String> toOptionalToggleString(CustomFieldValueBean value);

    Optional<Object> extractNativeValue(CustomFieldValueBean value);

    Optional<Object> parseToggleValue(CustomFieldValueBean value);

    Optional<Object> extractMultiLineValue(CustomFieldValueBean value);

    Optional<Object> extractUserValue(CustomFieldValueBean value);

    Optional<String> toOptionalUserString(CustomFieldValueBean value);

    Optional<Object> extractOptionValue(CustomFieldValueBean value);
}
