package com.soldara.raven.requirement;

import com.soldara.raven.RavenComponent;

/**
 * Creates the services that calculate past requirement statuses
 */
@RavenComponent
public interface HistoricRequirementCoverageServiceFactory {

  /**
   * A new service; close it when done
   */
  HistoricRequirementCoverageService create();
}
