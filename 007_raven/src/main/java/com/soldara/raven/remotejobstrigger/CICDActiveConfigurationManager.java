package com.soldara.raven.remotejobstrigger;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.remotejobstrigger.CICDActiveConfig;

import org.springframework.context.annotation.Scope;

/**
 * <p>
 *     It provides methods to manage CI/CD active configurations across projects.
 * </p>
 */

@RavenComponent
@Scope(value = "singleton")
public interface CICDActiveConfigurationManager {

  /**
   * Creates a CI/CD active configuration for a given project key.
   * @param projectKey The project key.
   * @return The created CI/CD active configuration.
   */
  CICDActiveConfig createCICDActiveConfiguration(String projectKey);

  /**
   * Retrieves the active CI/CD configuration for a given project key.
   * @param projectKey The project key.
   * @return The active CI/CD configuration string for the project.
   */
  String getCICDActiveConfiguration(String projectKey);

  /**
   * Updates the active CI/CD configuration for a given project key.
   * @param projectKey The project key.
   * @param configuration The configuration string to update the active configuration.
   */
  void updateCICDActiveConfiguration(String projectKey, String configuration);

  /**
   * Deletes the active CI/CD configuration of a given project key .
   * @param projectKey The project key configuration to delete.
   */
  void deleteCICDActiveConfiguration(String projectKey);
}
