/*
 * Imports a Zephyr project's custom fields into Raven in two passes against the same Jira project:
 * test step fields first, tagged as TEST_STEP, then execution fields, tagged as TEST_RUN. The
 * project is looked up by the key of the source's external project, and both passes report to the
 * same ProgressState. The first pass's ImportResult is the object returned, and the second pass's
 * results are appended to it, so the caller gets one combined result.
 */
package com.soldara.raven.zephyrimport.converter.impl;

import com.atlassian.jira.plugins.importer.external.beans.ExternalProject;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.model.customfields.FieldEntity;
import com.soldara.raven.zephyrimport.ZephyrProjectSource;
import com.soldara.raven.zephyrimport.exception.ZephyrImportException;
import com.soldara.raven.zephyrimport.bean.ImportResult;
import com.soldara.raven.zephyrimport.converter.ZephyrBackofficeCFConverter;
import com.soldara.raven.zephyrimport.service.CustomFieldsImporterService;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class ZephyrBackofficeCFConverterImpl implements ZephyrBackofficeCFConverter
{
    private final ProjectManager projectManager;
    private final CustomFieldsImporterService customFieldService;


    public ZephyrBackofficeCFConverterImpl(ProjectManager projectManager,
                                           CustomFieldsImporterService customFieldService)
    {
        this.projectManager = projectManager;
        this.customFieldService = customFieldService;
    }


    @Override
    @Nonnull
    public ImportResult convert(@Nonnull ZephyrProjectSource zephyrProjectSource, ProgressState progressState)
    {
        Project project = getProject(zephyrProjectSource);
        List zephyrTestStepCF = customFieldService.getTestStepCustomFields(project);
        ImportResult result = customFieldService.importCustomFields(zephyrTestStepCF, project, progressState, FieldEntity.TEST_STEP);
        List zephyrTestRunCF = customFieldService.getExecutionCustomFields(project);
        // Only the results list of the second import is merged, so anything else held on that
        // second ImportResult is dropped.
        result.addResults(customFieldService.importCustomFields(zephyrTestRunCF, project, progressState, FieldEntity.TEST_RUN).getResults());
        return result;
    }


    @Nonnull
    private  Project getProject(@Nonnull ZephyrProjectSource zephyrProjectSource)
    {
        // Optional.of throws NullPointerException if there is no external project. A null key or a
        // key with no matching project leaves the Optional empty, which ends in
        // ZephyrImportException.
        return Optional.of(zephyrProjectSource.getExternalProject())
                .map(ExternalProject::getKey)
                .map(projectManager::getProjectByCurrentKey)
                .orElseThrow(() -> new ZephyrImportException("Project not found"));
    }

}
