/*
 * Lists the CI/CD tools a configuration can target. Each getName value equals its constant's
 * identifier, so valueOf accepts it back.
 */
package com.soldara.raven.remotejobstrigger.dto;

public enum CICDToolEnum {
  JENKINS("JENKINS"),
  GITHUB("GITHUB"),
  GITLAB("GITLAB"),
  BAMBOO("BAMBOO"),
  AZUREDEVOPS("AZUREDEVOPS");

  String name;

  CICDToolEnum(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
