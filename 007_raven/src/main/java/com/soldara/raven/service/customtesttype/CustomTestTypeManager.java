package com.soldara.raven.service.customtesttype;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customtesttype.CustomTestTypeBean;
import com.soldara.raven.model.customtesttype.CustomTestType;
import com.soldara.raven.model.customtesttype.CustomTestTypeKind;
import com.soldara.raven.rest.internal.customtesttype.action.MoveAction;
import com.soldara.raven.util.OperationResult;
import com.soldara.raven.zephyrimport.bean.TestTypeBean;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Options of the custom test type field and their kinds.
 */
@RavenComponent
public interface CustomTestTypeManager {
    List<CustomTestTypeBean> listTypes(FieldConfig config, CustomField relatedCustomField);

    /**
     * Empty when no type was created. The kind is a raw string here, while findKind and
     * resolveKind give a CustomTestTypeKind.
     */
    Optional<CustomTestTypeBean> createType(FieldConfig config, String value, String kind);

    Optional<CustomTestTypeBean> copyOption(FieldConfig sourceFieldConfig, FieldConfig destinationFieldConfig, Option option, CustomTestType customTestType);

    OperationResult<String> setDefault(FieldConfig config, long optionId);

    OperationResult<String> toggleAvailability(FieldConfig config, long optionId);

    OperationResult<String> copyGlobalContext(FieldConfigScheme targetFieldConfigScheme, FieldConfigScheme originFieldConfigScheme);

    OperationResult<String> updateOption(FieldConfig config, long optionId, String expectedValue);

    Optional<CustomTestTypeKind> findKind(Long optionId);

    Optional<CustomTestTypeKind> resolveKind(Long optionId);

    /**
     * Takes the kind as a string, like createType.
     */
    Set<Long> findOptionIds(String kind, CustomField relevantCustomField);

    OperationResult<List<CustomTestTypeBean>> moveOption(FieldConfig config, long optionId, MoveAction action);

    Optional<Option> findOptionForIssue(Issue issue, CustomField customField, CustomTestTypeKind kind);

    /**
     * Takes only the option id, with no FieldConfig, so the option is found by id alone.
     */
    void deleteType(Long optionId);

    Optional<CustomTestType> getByOptionId(Long optionId);

    List<CustomTestType> getCustomTestTypes(FieldConfig config, CustomField customField);

    /**
     * The project's option of the test type field whose kind is the Manual test type's kind; empty when the
     * field, its config for the project or such an option is missing.
     */
    Optional<TestTypeBean> getManualTestType(Project project);
}
