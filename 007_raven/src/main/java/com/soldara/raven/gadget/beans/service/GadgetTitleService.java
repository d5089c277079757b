package com.soldara.raven.gadget.beans.service;

import com.soldara.raven.RavenComponent;

import java.util.Optional;

/**
 * Finds the names shown in gadget titles. Each lookup is empty when its value is blank or unknown.
 */
@RavenComponent
public interface GadgetTitleService {

  /**
   * The name of the saved filter with the given id (optionally prefixed "filter-")
   */
  Optional<String> getSavedFilterTitle(String savedFilterId);

  /**
   * Gives the same result as getSavedFilterTitle.
   */
  Optional<String> getFilterTitle(String savedFilterId);

  Optional<String> getFilterName(String savedFilterId);

  /**
   * The name of the project with the given id (optionally prefixed "project-")
   */
  Optional<String> getProjectName(String projectId);

  /**
   * The version or test plan named by the execution scope ("version", "testPlan" or "testPlanKey")
   */
  Optional<String> getExecScopeTitle(String execScope, Long versionId, String testPlanKey);

  /**
   * An unknown scope name gives an empty result, not an error.
   */
  Optional<String> getScopeTitle(String execScope, Long versionId, String testPlanKey);

  Optional<String> getScopeTitle(String execScope, String versionId, String testPlanKey);

  /**
   * The environment text itself, trimmed; empty when null or blank.
   */
  Optional<String> getEnvironmentTitle(String environment);

  /**
   * Gives the same result as getEnvironmentTitle.
   */
  Optional<String> getEnvironmentName(String environment);

  /**
   * The name of the version with the given id
   */
  Optional<String> findVersionTitle(String versionId);

  /**
   * The key of the test plan with the given key or id
   */
  Optional<String> findTestPlanTitle(String testPlan);
}
