package com.soldara.raven.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.export.ManifestStorage;

import java.util.Set;

/**
 * Migrates one kind of Raven data of the given projects to the cloud export.
 */
public interface CloudMigrationService {
    /**
     * Takes the storage, export id and session from the caller instead of holding them, so one
     * export can be shared.
     */
    void migrate(ManifestStorage manifestStorage, String exportId, ManifestSession manifestSession, Set<Project> projects);
}
