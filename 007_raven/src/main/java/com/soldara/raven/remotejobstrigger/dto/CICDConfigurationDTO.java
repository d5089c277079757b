package com.soldara.raven.remotejobstrigger.dto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Class responsible for handle the Data Transfer Object for the CICD configuration.
 */
public abstract class CICDConfigurationDTO {

  private String configurationName;
  private String apiUrl;
  private Map<String, String> parameters;
  private String userName;
  /**
   * The constructor does not set this, so it stays null until setProjectKey is called; lookups in
   * the manager use the Xray project key instead.
   */
  private String projectKey;
  private String xrayProjectKey;
  /**
   * Fixed at construction by each subclass, so a DTO never changes tool type; it is what the
   * manager reads to look the configuration up again.
   */
  private final CICDToolEnum cicdToolEnum;
  /**
   * One formatter per instance; SimpleDateFormat is not thread-safe, so sharing one formatter
   * across instances would need synchronization.
   */
  private final SimpleDateFormat simpleDateFormat;
  private Boolean active;
  private Date date;

  /**
   * This constructor, abstract one, used to instantiate a new configuration for CI/CD config in
   * Raven Addon.
   *
   * @param configurationName It is the name of the configuration.
   * @param apiUrl It is the URL API type we want to use on the remote CI/CD tool.
   * @param parameters It is the parameters used in remote job/steps to dispatch tests/xml/jsons.
   * @param userName It is the username used on the remote CI/CD tool.
   * @param xrayProjectKey It is the project key in Jira associated with the configuration.
   * @param cicdToolEnum It is the enumerator value of the CI/CD ["Jenkins", "Gitlab", "AzureDevops",
   *        "Bamboo", "Github"]
   * @param active It is a boolean that indicates if the configuration is current active. Only 6
   *        configurations can be active at the same time.
   * @param date This parameter indicates the date of the configuration.
   */
  public CICDConfigurationDTO(String configurationName, String apiUrl,
                              Map<String, String> parameters, String userName,
                              String xrayProjectKey, CICDToolEnum cicdToolEnum, Boolean active,
                              Date date) {
    this.configurationName = configurationName;
    this.apiUrl = apiUrl;
    this.parameters = parameters;
    this.userName = userName;
    this.cicdToolEnum = cicdToolEnum;
    this.xrayProjectKey = xrayProjectKey;
    this.active = active;
    this.date = date;
    // Gives output such as "05 March 2024"; the month name follows the default locale of the JVM.
    this.simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }


  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getProjectKey() {
    return projectKey;
  }

  public void setProjectKey(String projectKey) {
    this.projectKey = projectKey;
  }

  public String getConfigurationName() {
    return configurationName;
  }

  public void setConfigurationName(String configurationName) {
    this.configurationName = configurationName;
  }

  public String getApiUrl() {
    return apiUrl;
  }

  public void setApiUrl(String apiUrl) {
    this.apiUrl = apiUrl;
  }

  public CICDToolEnum getCICDConfigurationType() {
    return cicdToolEnum;
  }


  public String getXrayProjectKey() {
    return xrayProjectKey;
  }

  public void setXrayProjectKey(String xrayProjectKey) {
    this.xrayProjectKey = xrayProjectKey;
  }

  /**
   * Returns the boxed value, which may be null; unboxing it, as when counting active
   * configurations, would then throw.
   */
  public Boolean isActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Date getDate() {
    return date;
  }

  /**
   * Throws NullPointerException when no date was given or it was set to null.
   */
  public String getDateAsString() {
    return this.simpleDateFormat.format(date);
  }
}
