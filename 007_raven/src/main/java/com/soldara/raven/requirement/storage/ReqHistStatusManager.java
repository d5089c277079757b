package com.soldara.raven.requirement.storage;

import com.soldara.raven.RavenComponent;

import org.joda.time.DateTime;

/**
 * Keeps snapshots of requirement statuses over time, for historical coverage
 */
@RavenComponent
public interface ReqHistStatusManager {

  /**
   * Records the current stored statuses of the requirement as they were at the given time
   */
  void saveStatusSnapshot(DateTime time, Long requirementId);
}
