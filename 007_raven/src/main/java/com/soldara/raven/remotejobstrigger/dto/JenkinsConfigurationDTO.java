/*
 * Holds the Jenkins settings of a CI/CD configuration (job name, API token and password) on top of
 * the shared CICDConfigurationDTO fields, with the tool type fixed to JENKINS.
 */
package com.soldara.raven.remotejobstrigger.dto;

import java.util.Date;
import java.util.Map;

public class JenkinsConfigurationDTO extends CICDConfigurationDTO {
  private String jobName;
  private String jenkinsApiToken;
  private String password;


  /**
   * jenkinsUrl is stored as the shared apiUrl, so getApiUrl returns it. The password comes after
   * userName, not next to the API token.
   */
  public JenkinsConfigurationDTO(String jobName, String jenkinsApiToken, String configurationName,
                                 String jenkinsUrl, Map<String, String> parameters, String userName,
                                 String password, String xrayProjectKey, Boolean active, Date date) {
    super(configurationName, jenkinsUrl, parameters, userName, xrayProjectKey, CICDToolEnum.JENKINS,
        active, date);
    this.jobName = jobName;
    this.jenkinsApiToken = jenkinsApiToken;
    this.password = password;
  }

  public String getJobName() {
    return jobName;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public String getJenkinsApiToken() {
    return jenkinsApiToken;
  }

  public void setJenkinsApiToken(String jenkinsApiToken) {
    this.jenkinsApiToken = jenkinsApiToken;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
