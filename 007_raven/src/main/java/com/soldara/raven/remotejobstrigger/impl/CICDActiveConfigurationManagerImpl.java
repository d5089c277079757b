/*
 * Implements CICDActiveConfigurationManager by forwarding each project-key call straight to
 * CICDActiveConfigurationRepository, with no checks or caching of its own. Only the read unwraps a
 * result: it fetches the stored CICDActiveConfig record and hands back just its configuration
 * string.
 */
package com.soldara.raven.remotejobstrigger.impl;

import com.soldara.raven.model.remotejobstrigger.CICDActiveConfig;
import com.soldara.raven.remotejobstrigger.CICDActiveConfigurationManager;
import com.soldara.raven.repository.remotejobstrigger.CICDActiveConfigurationRepository;

public class CICDActiveConfigurationManagerImpl implements CICDActiveConfigurationManager {

  private final CICDActiveConfigurationRepository cicdActiveConfigurationRepository;

  public CICDActiveConfigurationManagerImpl(CICDActiveConfigurationRepository activeConfigurationRepository) {
    this.cicdActiveConfigurationRepository = activeConfigurationRepository;
  }

  @Override
  public CICDActiveConfig createCICDActiveConfiguration(String projectKey) {
    return cicdActiveConfigurationRepository.createCICDActiveConfig(projectKey);
  }

  @Override
  public String getCICDActiveConfiguration(String projectKey) {
    // The result of getCICDActiveConfig is dereferenced at once, so a record for the project key
    // is expected to exist, made earlier through createCICDActiveConfiguration.
    return cicdActiveConfigurationRepository.getCICDActiveConfig(projectKey).getCicdActiveConfig();
  }

  @Override
  public void updateCICDActiveConfiguration(String projectKey, String configuration) {
    cicdActiveConfigurationRepository.updateCICDActiveConfig(projectKey, configuration);
  }

  @Override
  public void deleteCICDActiveConfiguration(String projectKey) {
    cicdActiveConfigurationRepository.deleteCICDActiveConfig(projectKey);
  }
}
