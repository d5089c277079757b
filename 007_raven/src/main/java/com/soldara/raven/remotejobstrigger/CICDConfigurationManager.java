package com.soldara.raven.remotejobstrigger;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.remotejobstrigger.CICDEntity;
import com.soldara.raven.remotejobstrigger.dto.CICDConfigurationDTO;

import java.util.List;

import org.springframework.context.annotation.Scope;

/**
 * Provides methods to manage CI/CD configurations.
 */
@RavenComponent
@Scope(value = "singleton")
public interface CICDConfigurationManager {

  /**
   * Creates a CI/CD configuration entity.
   *
   * @param cicdConfigurationDTO The CI/CD configuration DTO with the configuration details.
   *
   * @return The created CI/CD entity configuration.
   */
  CICDEntity createCICDConfiguration(CICDConfigurationDTO cicdConfigurationDTO);

  /**
   * Retrieves a list of CI/CD configurations for a given project key and CI/CD tool name.
   *
   * @param projectKey The project key.
   * @param cicdToolName The CI/CD tool name.
   *
   * @return A list of CI/CD configurations DTO.
   */
  List<CICDConfigurationDTO> getCICDConfigurationList(String projectKey, String cicdToolName);

  /**
   * Retrieves a specific CI/CD configuration based on the given project key, CI/CD tool name, and
   * configuration name.
   *
   * @param projectKey The project key.
   * @param cicdToolName The CI/CD tool name.
   * @param configurationName The configuration name.
   *
   * @return The CI/CD configuration DTO, or null if not found.
   */
  CICDConfigurationDTO getCICDConfiguration(String projectKey, String cicdToolName,
      String configurationName);

  /**
   * Deletes a CI/CD configuration.
   *
   * @param cicdConfigurationDTO The CI/CD configuration DTO to delete.
   */
  void deleteCICDConfiguration(CICDConfigurationDTO cicdConfigurationDTO);

  /**
   * Updates a CI/CD configuration.
   *
   * @param cicdConfigurationDTO The CI/CD configuration DTO with the updated configuration details.
   * @param confName The name of the configuration to be updated.
   */
  void updateCICDConfiguration(CICDConfigurationDTO cicdConfigurationDTO, String confName);

  /**
   * Updates the active status of a CI/CD configuration based on the given project key, CI/CD tool
   * name, configuration name, and active status.
   *
   * @param projectKey The project key.
   * @param cicdToolName The CI/CD tool name.
   * @param configurationName The configuration name.
   * @param active The active status to set.
   *
   * @return False if activating would exceed the limit of active configurations, True otherwise.
   */
  Boolean updateCICDConfigurationStatus(String projectKey, String cicdToolName,
      String configurationName, Boolean active);
}
