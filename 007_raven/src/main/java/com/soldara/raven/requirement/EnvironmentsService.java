package com.soldara.raven.requirement;

import com.soldara.raven.RavenComponent;

/**
 * Answers questions about the test environments used by test executions
 */
@RavenComponent
public interface EnvironmentsService {

  /**
   * Whether some test execution uses the environment with the given name
   */
  boolean exists(String environment);
}
