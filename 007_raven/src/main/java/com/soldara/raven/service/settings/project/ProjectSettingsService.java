package com.soldara.raven.service.settings.project;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.exception.PermissionException2;

/**
 * Document generator settings of each project.
 */
@RavenComponent
public interface ProjectSettingsService {
    /**
     * Whether project templates may be used in the project; on unless the project turned it off.
     *
     * @throws com.soldara.raven.settings.project.exception.ProjectSettingsException when the setting cannot be read
     */
    boolean isDocGenEnabled(long projectId);

    /**
     * Removes the settings of a deleted project.
     */
    void deleteProject(long projectId) throws PermissionException2;
}
