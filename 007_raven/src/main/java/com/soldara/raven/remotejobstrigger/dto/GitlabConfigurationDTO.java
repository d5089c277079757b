/*
 * Holds the GitLab settings of a CI/CD configuration (project ID, branch, API token and a separate
 * authentication token) on top of the shared CICDConfigurationDTO fields, with the tool type fixed
 * to GITLAB. CICDConfigurationManagerImpl fills apiToken from the entity's apitoken column, the
 * same column that feeds the Jenkins API token, and authenticationToken from its own column.
 */
package com.soldara.raven.remotejobstrigger.dto;

import java.util.Date;
import java.util.Map;

public class GitlabConfigurationDTO extends CICDConfigurationDTO {

  private String gitLabProjectId;
  private String branchName;
  private String apiToken;
  private String authenticationToken;

  /**
   * apiToken is the second argument and authenticationToken the eighth. The two tokens are
   * distinct fields, so each must go in its own slot.
   */
  public GitlabConfigurationDTO(String gitLabProjectId, String apiToken, String branchName,
                                String configurationName, String apiUrl,
                                Map<String, String> parameters, String userName,
                                String authenticationToken, String xrayProjectKey, Boolean active,
                                Date date) {
    super(configurationName, apiUrl, parameters, userName, xrayProjectKey, CICDToolEnum.GITLAB,
        active, date);
    this.gitLabProjectId = gitLabProjectId;
    this.apiToken = apiToken;
    this.branchName = branchName;
    this.authenticationToken = authenticationToken;
  }

  public String getGitLabProjectId() {
    return gitLabProjectId;
  }

  public void setGitLabProjectId(String gitLabProjectId) {
    this.gitLabProjectId = gitLabProjectId;
  }

  public String getBranchName() {
    return branchName;
  }

  public void setBranchName(String branchName) {
    this.branchName = branchName;
  }

  public String getApiToken() {
    return apiToken;
  }

  public void setApiToken(String apiToken) {
    this.apiToken = apiToken;
  }

  public String getAuthenticationToken() {
    return authenticationToken;
  }

  public void setAuthenticationToken(String authenticationToken) {
    this.authenticationToken = authenticationToken;
  }
}
