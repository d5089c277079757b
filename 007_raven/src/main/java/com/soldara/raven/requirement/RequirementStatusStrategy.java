package com.soldara.raven.requirement;

/**
 * Which versions the requirement status custom field is calculated for
 */
public enum RequirementStatusStrategy {

  /**
   * All unreleased versions of the requirement's project
   */
  UNRELEASED,

  /**
   * The earliest unreleased version of the requirement's project
   */
  EARLIEST,

  /**
   * The fix versions assigned to the requirement
   */
  ASSIGNED
}
