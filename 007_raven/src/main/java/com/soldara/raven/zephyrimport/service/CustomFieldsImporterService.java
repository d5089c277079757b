package com.soldara.raven.zephyrimport.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.customfields.CustomFieldBean;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.zephyrimport.bean.CustomFieldOptionRow;
import com.soldara.raven.zephyrimport.bean.CustomFieldRow;
import com.soldara.raven.zephyrimport.bean.FieldValueSource;
import com.soldara.raven.zephyrimport.bean.ImportResult;

import java.util.List;

/**
 * Imports the custom fields of Zephyr test steps and executions of a project as Raven fields.
 */
@RavenComponent
public interface CustomFieldsImporterService {
    /**
     * Test step and execution fields are read separately. importCustomFields takes either list
     * with the FieldEntity it is imported for.
     */
    List<CustomFieldRow> getTestStepCustomFields(Project project);

    List<CustomFieldRow> getExecutionCustomFields(Project project);

    ImportResult importCustomFields(List<CustomFieldRow> customFieldRows, Project project, ProgressState progressState,
                                    FieldEntity entity);

    List<CustomFieldOptionRow> loadOptionRows(long id);

    /**
     * Returns Object, so the caller has to handle whatever type comes back.
     */
    Object getFieldValue(CustomFieldBean customFieldBean, FieldValueSource source);
}
