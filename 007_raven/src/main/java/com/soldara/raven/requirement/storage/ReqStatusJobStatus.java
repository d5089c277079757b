package com.soldara.raven.requirement.storage;

import com.soldara.raven.RavenComponent;

/**
 * The state of the job that recalculates the stored requirement statuses
 */
@RavenComponent
public interface ReqStatusJobStatus {

  /**
   * Marks the job running, with nothing processed yet
   */
  void start();

  /**
   * Counts one more requirement as processed.
   */
  void incrementProgress();

  /**
   * The number of requirements processed so far
   */
  int getProgress();

  /**
   * Whether the job has started and not yet finished.
   */
  boolean isRunning();

  /**
   * Asks the running job to stop
   */
  void cancel();

  /**
   * Whether a cancel has been asked for.
   */
  boolean isCancelled();

  /**
   * Whether the job stopped because it was cancelled
   */
  boolean isAborted();

  /**
   * Marks the job not running
   */
  void finish();

  /**
   * Marks the statuses as fully calculated
   */
  void markCompleted();

  /**
   * Whether the statuses are marked as fully calculated.
   */
  boolean isCompleted();
}
