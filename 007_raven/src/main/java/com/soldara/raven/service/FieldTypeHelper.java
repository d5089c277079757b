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
    OperationResult<String> insertCustomField(CustomFieldBean customFieldBean);

    OperationResult<String> updateCustomField(CustomFieldBean customFieldBean);

    OperationResult<String> deleteCustomField(CustomFieldBean customFieldBean);

    OperationResult<CustomFieldBean> createDataField(CustomFieldBean customFieldBean);

    OperationResult<CustomFieldBean> createOptionField(CustomFieldBean customFieldBean);

    OperationResult<String> createEntityField(CustomFieldBean fieldBean);

    OperationResult<String> updateEntityField(CustomFieldBean fieldBean);

    OperationResult<String> deleteFieldById(CustomFieldBean fieldBean);

    OperationResult<String> restoreFieldById(CustomFieldBean fieldBean);

    OperationResult<String> enableField(CustomFieldBean fieldBean);

    OperationResult<String> disableField(CustomFieldBean fieldBean);

    OperationResult<List<FieldOptionBean>> getFieldOptions(CustomFieldBean customFieldBean);

    OperationResult<CustomFieldBean> findDataField(String fieldId);

    OperationResult<CustomFieldBean> findOptionField(String fieldId);

    OperationResult<CustomFieldBean> findNativeField(String fieldId);

    OperationResult<String> updateDataFieldRank(UpdateRankBean updateRankBean);

    OperationResult<String> updateOptionFieldRank(UpdateRankBean updateRankBean);

    OperationResult<String> updateNativeFieldRank(UpdateRankBean updateRankBean);

    OperationResult<String> updateDataValue(UpdateValueBean updateBean);

    OperationResult<String> updateTestRunDataValue(UpdateValueBean updateBean);

    OperationResult<String> updateNativeValue(UpdateValueBean updateBean);

    Optional<Integer> getFieldLevel(CustomFieldBean customFieldBean);

    Optional<Integer> getFieldColumn(CustomFieldBean customFieldBean);

    Optional<Integer> getFieldOffset(CustomFieldBean customFieldBean);

    ProjectFields getProjectDataFields(Project project);

    ProjectFields getProjectOptionFields(Project project);

    ProjectFields getProjectNativeFields(Project project);

    ProjectFields getProjectTestRunFields(Project project);

    OperationResult<String> importDataValue(ImportFieldValueBean importValue);

    OperationResult<String> importOptionValue(ImportFieldValueBean importValue);

    OperationResult<String> importNativeValue(ImportFieldValueBean importValue);

    Optional<TestStepCustomFieldBean> toDataFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toOptionFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toWikiTextFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toEscapedWikiTextFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toEscapedDataFieldBean(CustomFieldValueBean value);

    Optional<TestStepCustomFieldBean> toEscapedOptionFieldBean(CustomFieldValueBean value);

    Optional<TestRunCustomFieldBean> toSingleValueFieldBean(CustomFieldValueBean value);

    Optional<TestRunCustomFieldBean> toMultipleValuesFieldBean(CustomFieldValueBean value);

    Optional<CustomFieldValueBean> reformatDataField(CustomFieldValueBean value);

    Optional<CustomFieldValueBean> resolveDataUserValue(CustomFieldValueBean value);

    Optional<CustomFieldValueBean> toRenderedValue(ValueRenderBean value);

    Optional<CustomFieldValueBean> buildRenderedUserValue(ValueRenderBean value);

    Optional<CustomFieldValueBean> extractDataValue(ValueRenderBean renderValue);

    OperationResult<String> updateOptionValue(UpdateValueBean updateBean);

    OperationResult<String> updateSingleOptionValue(UpdateValueBean updateBean);

    OperationResult<String> updateMementoOptionValue(UpdateValueBean updateBean);

    Optional<Object> getNativeRendered(CustomFieldValueBean value);

    Optional<Object> getJsonRendered(CustomFieldValueBean value);

    Optional<Object> getEscapedName(CustomFieldValueBean value);

    Optional<Object> getEscapedListValue(CustomFieldValueBean value);

    Optional<Object> getEscapedStringValue(CustomFieldValueBean value);

    Optional<Object> getCdataStringValue(CustomFieldValueBean value);

    Optional<Object> getCdataListValue(CustomFieldValueBean value);

    Optional<Object> getCdataNativeRaw(CustomFieldValueBean value);

    Optional<Object> getCdataRawValue(CustomFieldValueBean value);

    Optional<Object> getCdataId(CustomFieldValueBean value);

    Optional<Object> getCdataFormattedString(CustomFieldValueBean value);

    Optional<Object> getFormattedDateTime(CustomFieldValueBean value);

    Optional<Object> getUtcDate(CustomFieldValueBean value);

    Optional<Object> getCdataDateTime(CustomFieldValueBean value);

    Optional<Object> getCdataUtcDate(CustomFieldValueBean value);

    String getBooleanText(CustomFieldValueBean value);

    String getUtcDateText(CustomFieldValueBean value);

    String getDateTimeText(CustomFieldValueBean value);

    String getRawValue(CustomFieldValueBean value);

    String getSelectedOptionsText(CustomFieldValueBean value);

    String joinWithSemicolon(List<String> values);

    String getValueText(CustomFieldValueBean value);

    String getValueString(CustomFieldValueBean value);

    String getDisplayNameOfUser(CustomFieldValueBean value);

    TestRunActivity createUpdateCustomFieldActivity(TestRun testRun);

    TestRunActivity createUserPickerActivity(TestRun testRun);

    String getStoredValue(CustomFieldValueBean value);

    String getNativeRawValue(CustomFieldValueBean value);

    ErrorCollection validateFieldLimit(CustomFieldBean customFieldBean);

    ErrorCollection validateFieldLimitInclusive(CustomFieldBean customFieldBean);

    ErrorCollection validateTestRunFieldTypes(CustomFieldBean customFieldBean);

    ErrorCollection validateTestRunNames(CustomFieldBean customFieldBean);

    OperationResult<String> validateProjectField(CustomFieldBean customFieldBean);

    OperationResult<String> validateUniqueName(CustomFieldBean customFieldBean);

    OperationResult<String> validateUniqueTestRunName(CustomFieldBean customFieldBean);

    OperationResult<String> validateFieldNameUnique(CustomFieldBean customFieldBean);

    Map<String, Object> getWikiMapping(CustomFieldValueBean value);

    Map<String, Object> getDateMapping(CustomFieldValueBean value);

    Map<String, Object> getSimpleMapping(CustomFieldValueBean value);

    Map<String, Object> getBooleanMapping(CustomFieldValueBean value);

    Map<String, Object> getUserMapping(CustomFieldValueBean value);

    List<CustomFieldValueBean> getDataFieldValues(CustomFieldBean customField);

    List<CustomFieldValueBean> getOptionFieldValues(CustomFieldBean customField);

    List<CustomFieldValueBean> getNativeFieldValues(CustomFieldBean customField);

    List<CustomFieldValueBean> getTestRunDataValues(CustomFieldBean customField);

    MigrationCustomFieldValueBean toMigrationDataValue(CustomFieldValueBean value);

    MigrationCustomFieldValueBean toMigrationDataValueOrRaw(CustomFieldValueBean value);

    MigrationCustomFieldValueBean toMigrationNativeValue(CustomFieldValueBean value);

    MigrationTestRunCFBean toMigrationTestRunNative(CustomFieldValueBean value);

    MigrationCustomFieldValueBean toMigrationOptionValue(CustomFieldValueBean value);

    MigrationCustomFieldValueBean toMigrationOptionList(CustomFieldValueBean value);

    MigrationTestRunCFBean toMigrationTestRunData(CustomFieldValueBean value);

    MigrationTestRunCFBean toMigrationTestRunValue(CustomFieldValueBean value);

    MigrationTestRunCFBean toMigrationTestRunOption(CustomFieldValueBean value);

    MigrationTestRunCFBean toMigrationTestRunOptionList(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toMigrationStepData(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toMigrationStepValue(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toMigrationStepOption(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toMigrationStepOptionList(CustomFieldValueBean value);

    MigrationTestRunStepCFBean toMigrationStepNative(CustomFieldValueBean value);

    MigrationTestRunCFBean toMigrationDefaultFalse(CustomFieldBean value);

    MigrationTestRunCFBean toMigrationEmptyTestRun(CustomFieldBean value);

    MigrationTestRunCFBean toMigrationEmptyListTestRun(CustomFieldBean value);

    Map<String, Object> getListMapping(CustomFieldValueBean value);

    Map<String, Object> getJsonValueMapping(CustomFieldValueBean value);

    Optional<Object> getRawDataValue(CustomFieldValueBean value);

    Optional<String> findUtcDate(CustomFieldValueBean value);

    Optional<String> findUserDateTime(CustomFieldValueBean value);

    Optional<String> parseMultiLineText(CustomFieldValueBean value);

    Optional<String> joinOptionValues(CustomFieldValueBean value);

    Optional<String> getNativeRawText(CustomFieldValueBean value);

    Optional<String> getDataText(CustomFieldValueBean value);

    Optional<String> getFallbackText(CustomFieldValueBean value);

    Optional<Object> getNativeRawObject(CustomFieldValueBean value);

    Optional<Object> getStringOrFalse(CustomFieldValueBean value);

    Optional<Object> getRawValueObject(CustomFieldValueBean value);

    Optional<Object> getIdObject(CustomFieldValueBean value);

    Optional<String> getNameString(CustomFieldValueBean value);

    Optional<Object> getOptionValues(CustomFieldValueBean value);
}
