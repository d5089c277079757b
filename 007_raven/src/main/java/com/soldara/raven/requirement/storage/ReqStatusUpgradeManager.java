package com.soldara.raven.requirement.storage;

import com.soldara.raven.RavenComponent;

/**
 * Starts and stops the recalculation of the stored requirement statuses, and tells its progress
 */
@RavenComponent
public interface ReqStatusUpgradeManager {

  /**
   * Starts the recalculation in the background, unless it is running
   */
  void startUpgrade();

  /**
   * Asks the running recalculation to stop
   */
  void cancelUpgrade();

  /**
   * Asks the running recalculation to stop, for the given reason
   */
  void stopUpgrade(String reason);

  /**
   * Whether a recalculation is running now, not whether one was asked to stop; true from its start
   * until its job returns or throws.
   */
  boolean isInProgress();

  /**
   * The number of requirements processed by the running (or last) recalculation
   */
  int getProgress();

  /**
   * Whether the statuses were fully calculated
   */
  boolean isCalculated();

  /**
   * Whether the running (or last) recalculation was asked to stop
   */
  boolean isCancel();
}
