package com.soldara.raven.repository.remotejobstrigger;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.remotejobstrigger.CICDActiveConfig;

/**
 * The active CI/CD configuration of each project.
 */
@RavenComponent
public interface CICDActiveConfigurationRepository {

    /**
     * This always adds a new record. getCICDActiveConfig reuses an existing one.
     */
    CICDActiveConfig createCICDActiveConfig(String projectKey);

    /**
     * The project's record, created empty when it has none.
     */
    CICDActiveConfig getCICDActiveConfig(String projectKey);

    void updateCICDActiveConfig(String projectKey, String configuration);

    /**
     * Removes every record of the project.
     */
    void deleteCICDActiveConfig(String projectKey);
}
