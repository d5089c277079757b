/*
 * Holds the Azure DevOps settings of a CI/CD configuration (repository, branch, pipeline ID and
 * authentication token) on top of the shared CICDConfigurationDTO fields. The constructor passes
 * the common values up and fixes the tool type to AZUREDEVOPS, so getCICDConfigurationType always
 * reports that value. CICDConfigurationManagerImpl builds instances from stored entities when the
 * requested tool name is AZUREDEVOPS.
 */
package com.soldara.raven.remotejobstrigger.dto;

import java.util.Date;
import java.util.Map;

public class AzureDevopsConfigurationDTO extends CICDConfigurationDTO {

  private String repoName;
  private String branchName;
  private String azurePipelineID;
  private String authenticationToken;

  /**
   * Arguments do not follow field order: the pipeline ID comes second and the branch name third.
   * All are Strings, so a swapped call still compiles and silently mixes the values.
   */
  public AzureDevopsConfigurationDTO(String repoName, String azurePipelineID, String branchName,
                                     String configurationName, String apiUrl,
                                     Map<String, String> parameters, String userName,
                                     String authenticationToken, String xrayProjectKey,
                                     Boolean active, Date date) {
    super(configurationName, apiUrl, parameters, userName, xrayProjectKey,
        CICDToolEnum.AZUREDEVOPS, active, date);
    this.repoName = repoName;
    this.azurePipelineID = azurePipelineID;
    this.branchName = branchName;
    this.authenticationToken = authenticationToken;
  }

  public String getRepoName() {
    return repoName;
  }

  public void setRepoName(String repoName) {
    this.repoName = repoName;
  }

  public String getBranchName() {
    return branchName;
  }

  public void setBranchName(String branchName) {
    this.branchName = branchName;
  }

  public String getAzurePipelineID() {
    return azurePipelineID;
  }

  public void setAzurePipelineID(String azurePipelineID) {
    this.azurePipelineID = azurePipelineID;
  }

  public String getAuthenticationToken() {
    return authenticationToken;
  }

  public void setAuthenticationToken(String authenticationToken) {
    this.authenticationToken = authenticationToken;
  }
}
