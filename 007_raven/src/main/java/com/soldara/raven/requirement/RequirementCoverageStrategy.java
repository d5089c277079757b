package com.soldara.raven.requirement;

/**
 * How tests are counted as covering a requirement
 */
public enum RequirementCoverageStrategy {

  /**
   * Tests of the test sets that cover the requirement count as covering it too
   */
  TESTSETS,

  /**
   * Only the tests linked to the requirement, run in test executions
   */
  TESTEXECS
}
