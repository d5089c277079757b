package com.soldara.raven.repository.remotejobstrigger;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.remotejobstrigger.CICDEntity;
import com.soldara.raven.remotejobstrigger.dto.CICDConfigurationDTO;

import java.util.List;
import java.util.Optional;

/**
 * The CI/CD tool configurations of the projects, by Xray project key, tool and configuration name.
 */
@RavenComponent
public interface CICDConfigurationRepository {

    CICDEntity createCICDConfiguration(CICDConfigurationDTO configuration);

    /**
     * Empty when no configuration matches all three values. If several match, the first one found
     * is returned.
     */
    Optional<CICDEntity> getCICDConfiguration(String projectKey, String cicdToolName, String configurationName);

    /**
     * The project's configurations of the tool; empty when it has none.
     */
    Optional<List<CICDEntity>> getCICDConfigurationList(String projectKey, String cicdToolName);

    /**
     * Writes the configuration into the record that has the given configuration name.
     */
    void updateCICDConfiguration(CICDConfigurationDTO configuration, String configurationName);

    /**
     * The record is found by the DTO's project key, tool name and configuration name. Nothing
     * happens when none matches.
     */
    void deleteCICDConfiguration(CICDConfigurationDTO configuration);
}
