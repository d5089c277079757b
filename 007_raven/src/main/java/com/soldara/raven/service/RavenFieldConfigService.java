package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.ConfigResultBean;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.beans.customfields.FieldOptionBean;
import com.soldara.raven.beans.customfields.FieldOptionMappingBean;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.util.OperationResult;
import java.util.List;
import java.util.Optional;

/**
 * Configuration of test step and test run custom fields.
 */
@RavenComponent
public interface RavenFieldConfigService {
    /**
     * deleteField and removeField have the same parameter and result types, so nothing but the
     * name tells them apart.
     */
    OperationResult<String> deleteField(CustomFieldBean fieldBean);

    OperationResult<String> removeField(CustomFieldBean fieldBean);

    OperationResult<CustomFieldBean> syncField(CustomFieldBean field);

    OperationResult<CustomFieldBean> saveField(CustomFieldBean fieldBean);

    OperationResult<CustomFieldBean> activateField(CustomFieldBean field);

    /**
     * testEntityId is a long here, while entity ids elsewhere in these services are int.
     */
    OperationResult<CustomFieldBean> updateFieldRecord(CustomFieldBean field, long testEntityId);

    List<CustomFieldBean> findFieldsByEntity(Project project, FieldEntity entity);

    OperationResult<List<FieldOptionBean>> getFieldOptions(CustomFieldBean field);

    OperationResult<String> saveOptionMapping(FieldOptionMappingBean mapping);

    /**
     * The three index lookups return an Optional, so callers have to handle the case where there
     * is no index.
     */
    Optional<Integer> getTestStepIndex(CustomFieldBean customFieldBean);

    Optional<Integer> getTestRunIndex(CustomFieldBean customFieldBean);

    Optional<Integer> getEntityIndex(CustomFieldBean customFieldBean);

    OperationResult<Integer> saveFieldOptions(CustomFieldBean field, List<FieldOptionBean> options);

    ConfigResultBean getTestStepConfig(Project project);

    ConfigResultBean getTestRunConfig(Project project);
}
