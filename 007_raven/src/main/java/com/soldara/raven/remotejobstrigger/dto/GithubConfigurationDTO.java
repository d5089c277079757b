/*
 * Holds the GitHub settings of a CI/CD configuration (repository, work ID, branch and
 * authentication token) on top of the shared CICDConfigurationDTO fields, with the tool type fixed
 * to GITHUB. CICDConfigurationManagerImpl fills it from a stored entity's reponame, workid and
 * branchname columns when the tool name is GITHUB.
 */
package com.soldara.raven.remotejobstrigger.dto;

import java.util.Date;
import java.util.Map;

public class GithubConfigurationDTO extends CICDConfigurationDTO {

  private String repoName;
  private String workId;
  private String branchName;
  private String authenticationToken;

  /**
   * repoName, workId and branchName come first in that order, while authenticationToken follows
   * userName. All are Strings, so a misordered call is not caught by the compiler.
   */
  public GithubConfigurationDTO(String repoName, String workId, String branchName,
                                String configurationName, String apiUrl,
                                Map<String, String> parameters, String userName,
                                String authenticationToken, String xrayProjectKey, Boolean active,
                                Date date) {
    super(configurationName, apiUrl, parameters, userName, xrayProjectKey, CICDToolEnum.GITHUB,
        active, date);
    this.repoName = repoName;
    this.workId = workId;
    this.branchName = branchName;
    this.authenticationToken = authenticationToken;
  }

  public String getRepoName() {
    return repoName;
  }

  public void setRepoName(String repoName) {
    this.repoName = repoName;
  }

  public String getWorkId() {
    return workId;
  }

  public void setWorkId(String workId) {
    this.workId = workId;
  }

  public String getBranchName() {
    return branchName;
  }

  public void setBranchName(String branchName) {
    this.branchName = branchName;
  }

  public String getAuthenticationToken() {
    return authenticationToken;
  }

  public void setAuthenticationToken(String authenticationToken) {
    this.authenticationToken = authenticationToken;
  }
}
