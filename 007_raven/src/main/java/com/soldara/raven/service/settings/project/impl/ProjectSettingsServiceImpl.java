package com.soldara.raven.service.settings.project.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.exception.PermissionException2;
import com.soldara.raven.model.document.generator.DocGenPRJSettings;
import com.soldara.raven.service.PermissionService;
import com.soldara.raven.service.settings.project.ProjectSettingsService;
import com.soldara.raven.settings.project.exception.ProjectSettingsException;

import java.util.Arrays;

public class ProjectSettingsServiceImpl implements ProjectSettingsService {
    private final ActiveObjects activeObjects;
    private final PermissionService permissionService;

    public ProjectSettingsServiceImpl(ActiveObjects activeObjects, PermissionService permissionService) {
        this.activeObjects = activeObjects;
        this.permissionService = permissionService;
    }

    @Override
    public boolean isDocGenEnabled(long projectId) {
        try {
            DocGenPRJSettings[] settings = activeObjects.find(DocGenPRJSettings.class,
                    DocGenPRJSettings.PROJECT_ID + " = ?", projectId);
            // allMatch over no rows is true, so a project without settings is enabled. With
            // several rows, a single false turns it off.
            return Arrays.stream(settings).allMatch(DocGenPRJSettings::getStatus);
        } catch (RuntimeException e) {
            throw new ProjectSettingsException("Could not read the document generator settings of project " + projectId, e);
        }
    }

    @Override
    public void deleteProject(long projectId) throws PermissionException2 {
        // Rows are deleted only after the project permission check passes.
        PermissionService.PermissionCheck check = permissionService.forProject(projectId);
        if (!check.isValid()) {
            throw check.getError().get();
        }
        activeObjects.deleteWithSQL(DocGenPRJSettings.class, DocGenPRJSettings.PROJECT_ID + " = ?", projectId);
    }
}
