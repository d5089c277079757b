/*
 * Holds the Bamboo settings of a CI/CD configuration (plan key, project key and password) on top
 * of the shared CICDConfigurationDTO fields, with the tool type fixed to BAMBOO.
 * CICDConfigurationManagerImpl creates it from a stored entity when the tool name is BAMBOO.
 */
package com.soldara.raven.remotejobstrigger.dto;

import java.util.Date;
import java.util.Map;

public class BambooConfigurationDTO extends CICDConfigurationDTO {

  private String bambooPlanKey;
  private String password;
  private String bambooProjectKey;

  /**
   * bambooProjectKey sits after xrayProjectKey, far from bambooPlanKey. Both project keys are
   * Strings, so mixing them up compiles without complaint.
   */
  public BambooConfigurationDTO(String bambooPlanKey, String password, String configurationName,
                                String apiUrl, Map<String, String> parameters, String userName,
                                String xrayProjectKey, String bambooProjectKey, Boolean active,
                                Date date) {
    super(configurationName, apiUrl, parameters, userName, xrayProjectKey, CICDToolEnum.BAMBOO,
        active, date);
    this.bambooPlanKey = bambooPlanKey;
    this.password = password;
    this.bambooProjectKey = bambooProjectKey;
  }

  public String getBambooPlanKey() {
    return bambooPlanKey;
  }

  public void setBambooPlanKey(String bambooPlanKey) {
    this.bambooPlanKey = bambooPlanKey;
  }

  public String getBambooProjectKey() {
    return bambooProjectKey;
  }

  public void setBambooProjectKey(String bambooProjectKey) {
    this.bambooProjectKey = bambooProjectKey;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
